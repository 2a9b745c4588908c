/*
 * Runs the expert-help requests against each account's local and remote help stores. Every request
 * method builds a Controller from its arguments, calls callStart on the caller's thread, queues a
 * Runnable with runToAsyncThread and returns the Controller at once. Read methods may report a
 * cached result through callCacheComplete or callCacheFail before asking the network, and check
 * isCancel once in between. Network results go to callComplete and, where allowed, are saved back
 * to the cache. In the methods with a try block, an HttpException reaches callFail unchanged, and
 * any other exception becomes a ClientException with a fixed message.
 */
package callara.client.android.library.controller;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ExpertBean;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.ExpertHelpKeywordsBean;
import callara.client.android.library.bean.IdBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.DeleteExpertHelpEvent;
import callara.client.android.library.events.ExpertHelpPublicCompleteEvent;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.ExpertListBean;
import callara.client.android.library.http.bean.GetExpertHelpListBean;
import callara.client.android.library.http.bean.GetExpertHelpReviewListBean;
import callara.client.android.library.http.bean.GetExpertHelpReviewReptyListBean;
import callara.client.android.library.http.bean.GetExpertHelpSearchSuggestListBean;
import callara.client.android.library.http.bean.GetHelpReviewInfoBean;
import callara.client.android.library.http.bean.ReviewHelpBean;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton for the expert-help (question and answer) screens. Like FindController, each method
 * returns its Controller at once and does the work on a background thread; first pages (time 0)
 * are read from the cache when the caller asks and written back after a good answer.
 */
public class FindHelpController extends BaseControllers {
    /**
     * Created on the first getInstance call; class initialisation makes the single instance only
     * once, even with concurrent callers.
     */
    private static class SingletonHolder {
        public static final FindHelpController INSTANCE = new FindHelpController();
    }

    public static FindHelpController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private FindHelpController() {
    }

    /**
     * Paging and cache rules shared by the help lists: time 0 is the first page, and any other
     * time goes to the stores unchanged. Traced with pageSize 20: time 0 with needCache reads the
     * cache, asks the network, then saves; time 0 without needCache skips the read but still
     * saves; any nonzero time uses the network only and saves nothing.
     */
    public Controller getAllHelpList(final Account account, final boolean needCache, final int type, final long time, final int pageSize, Listener<GetExpertHelpListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, type, time, pageSize);
        // Runs on the calling thread, before the background work starts.
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        // An exception from this cache read lands in the catch blocks below, so
                        // the network is then never asked.
                        GetExpertHelpListBean localBean = account.getLocalFindHelpStore().getAllHelpList(type, time, pageSize);
                        if (localBean != null) {
                            // Cached data goes out before the network answer, so a listener may
                            // get two results: the cache first, then the fresh list.
                            callCacheComplete(controller, localBean);
                        } else {
                            // The listener hears about the cache either way: a result or a cache
                            // miss.
                            callCacheFail(controller);
                        }
                    }
                    // Checked only once, between cache and network; a cancel after this point does
                    // not stop the request in this method.
                    if (!controller.isCancel()) {
                        // The remote call gets the controller's tag along with the paging
                        // arguments.
                        GetExpertHelpListBean remoteBean = account.getRemoteFindHelpStore().getAllHelpList(controller.getTag(), type, time, pageSize);
                        // A bean whose helps list is null counts as a failure; an empty list is
                        // still a success.
                        if (remoteBean != null && remoteBean.helps != null) {
                            callComplete(controller, remoteBean);
                            // Only the first page is written back, so the cache holds the first
                            // page for this type and page size.
                            if (time == 0) {
                                account.getLocalFindHelpStore().saveAllHelpList(remoteBean, type, time, pageSize);
                            }
                            // Returning skips the throw below, and that throw is how a null answer
                            // becomes a failure.
                            return;
                        }
                        throw new ClientException();
                    }
                } catch (HttpException e) {
                    // An HttpException reaches the listener unchanged.
                    callFail(controller, e);
                } catch (Exception e) {
                    // Any other exception is reported as a new ClientException with a fixed
                    // message, so its own message is dropped.
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * The same cache and paging flow as getAllHelpList, using the essence-list calls of both
     * stores.
     */
    public Controller getEssenceHelpList(final Account account, final boolean needCache, final int type, final long time, final int pageSize, Listener<GetExpertHelpListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, type, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        GetExpertHelpListBean localBean = account.getLocalFindHelpStore().getEssenceHelpList(type, time, pageSize);
                        if (localBean != null) {
                            callCacheComplete(controller, localBean);
                        } else {
                            callCacheFail(controller);
                        }
                    }
                    if (!controller.isCancel()) {
                        GetExpertHelpListBean remoteBean = account.getRemoteFindHelpStore().getEssenceHelpList(controller.getTag(), type, time, pageSize);
                        if (remoteBean != null && remoteBean.helps != null) {
                            callComplete(controller, remoteBean);
                            if (time == 0) {
                                account.getLocalFindHelpStore().saveEssenceHelpList(remoteBean, type, time, pageSize);
                            }
                            return;
                        }
                        throw new ClientException();
                    }
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * The same flow again, using the new-list calls of both stores.
     */
    public Controller getNewHelpList(final Account account, final boolean needCache, final int type, final long time, final int pageSize, Listener<GetExpertHelpListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, type, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        GetExpertHelpListBean localBean = account.getLocalFindHelpStore().getNewHelpList(type, time, pageSize);
                        if (localBean != null) {
                            callCacheComplete(controller, localBean);
                        } else {
                            callCacheFail(controller);
                        }
                    }
                    if (!controller.isCancel()) {
                        GetExpertHelpListBean remoteBean = account.getRemoteFindHelpStore().getNewHelpList(controller.getTag(), type, time, pageSize);
                        if (remoteBean != null && remoteBean.helps != null) {
                            callComplete(controller, remoteBean);
                            if (time == 0) {
                                account.getLocalFindHelpStore().saveNewHelpList(remoteBean, type, time, pageSize);
                            }
                            return;
                        }
                        throw new ClientException();
                    }
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Unlike the help lists, the cache is read whenever needCache is set and there is no paging;
     * type comes before needCache in this signature.
     */
    public Controller getExpertList(final Account account, final int type, final boolean needCache, Listener<ExpertListBean> listener) {
        final Controller controller = new Controller(account, listener, type, needCache);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (needCache) {
                        ExpertListBean localBean = account.getLocalFindHelpStore().getExpertList(type);
                        if (localBean != null) {
                            callCacheComplete(controller, localBean);
                        } else {
                            callCacheFail(controller);
                        }
                    }
                    if (!controller.isCancel()) {
                        // No controller tag goes with this request, unlike the help-list calls.
                        ExpertListBean remoteBean = account.getRemoteFindHelpStore().getExpertList(type);
                        // Success needs a non-null expertList.
                        if (remoteBean != null && remoteBean.expertList != null) {
                            callComplete(controller, remoteBean);
                            // Saved on every success, keyed only by type.
                            account.getLocalFindHelpStore().saveExpertList(remoteBean, type);
                            return;
                        }
                        throw new ClientException();
                    }
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * The cache is always read first, and a fresh network copy then replaces it.
     */
    public Controller getHelpDetail(final Account account, final long helpId, Listener<ExpertHelpBean> listener) {
        final Controller controller = new Controller(account, listener, helpId);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If this cache read throws, the catch blocks fail the whole request and the
                    // network copy is never fetched.
                    ExpertHelpBean localBean = account.getLocalFindHelpStore().getHelpDetail(helpId);
                    if (localBean != null) {
                        callCacheComplete(controller, localBean);
                    } else {
                        callCacheFail(controller);
                    }
                    if (!controller.isCancel()) {
                        ExpertHelpBean remoteBean = account.getRemoteFindHelpStore().getHelpDetail(helpId);
                        // Any non-null bean is a success; no inner field is checked.
                        if (remoteBean != null) {
                            callComplete(controller, remoteBean);
                            // The network copy overwrites the cached one under the same helpId.
                            account.getLocalFindHelpStore().saveHelpDetail(remoteBean, helpId);
                            return;
                        }
                        throw new ClientException();
                    }
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * The same first-page caching as getAllHelpList, keyed by helpId instead of type.
     */
    public Controller getHelpReviewList(final Account account, final boolean needCache, final long helpId, final long time, final int pageSize, Listener<GetExpertHelpReviewListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, helpId, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        GetExpertHelpReviewListBean localBean = account.getLocalFindHelpStore().getHelpReviewList(helpId, time, pageSize);
                        if (localBean != null) {
                            callCacheComplete(controller, localBean);
                        } else {
                            callCacheFail(controller);
                        }
                    }
                    if (!controller.isCancel()) {
                        // This remote call takes no controller tag.
                        GetExpertHelpReviewListBean remoteBean = account.getRemoteFindHelpStore().getHelpReviewList(helpId, time, pageSize);
                        // Success needs a non-null reviewList.
                        if (remoteBean != null && remoteBean.reviewList != null) {
                            callComplete(controller, remoteBean);
                            if (time == 0) {
                                account.getLocalFindHelpStore().saveHelpReviewList(remoteBean, helpId, time, pageSize);
                            }
                            return;
                        }
                        throw new ClientException();
                    }
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * The delete event is posted before the request, as ShareController.deleteShare does.
     */
    public Controller deleteHelp(final Account account, final long helpId, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, helpId);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Subscribers see the delete even when the request below then fails.
                    EventBusUtil.getInstance().getCommonEventBus().post(new DeleteExpertHelpEvent(helpId));
                    account.getRemoteFindHelpStore().deleteHelp(helpId);
                    // The Boolean is always true; a failed delete comes through callFail instead.
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("删除失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Makes only the remote delete: no event is posted and no cache entry is touched.
     */
    public Controller deleteHelpReview(final Account account, final long reviewId, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, reviewId);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    account.getRemoteFindHelpStore().deleteHelpReview(reviewId);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("删除失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Same as deleteHelpReview, for a reply id.
     */
    public Controller deleteHelpReply(final Account account, final long replyId, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, replyId);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    account.getRemoteFindHelpStore().deleteHelpReply(replyId);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("删除失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Not cached; a null answer becomes a failure with this method's own fixed message.
     */
    public Controller reviewHelp(final Account account, final long helpId, final String content, Listener<ReviewHelpBean> listener) {
        final Controller controller = new Controller(account, listener, helpId, content);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ReviewHelpBean result = account.getRemoteFindHelpStore().reviewHelp(helpId, content);
                    if (result != null) {
                        callComplete(controller, result);
                        return;
                    }
                    throw new ClientException();
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("评论失败"));
                }
            }
        });
        return controller;
    }

    /**
     * All ids, type and content go to the remote store unchanged; a null answer is a failure.
     */
    public Controller replyHelp(final Account account, final long helpId, final long reviewId, final int type, final long atUid, final long replyId, final String content, Listener<ReviewHelpBean> listener) {
        final Controller controller = new Controller(account, listener, helpId, reviewId, type, atUid, replyId, content);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ReviewHelpBean result = account.getRemoteFindHelpStore().replyHelp(helpId, reviewId, type, atUid, replyId, content);
                    if (result != null) {
                        callComplete(controller, result);
                        return;
                    }
                    throw new ClientException();
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("回复失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Publishes a help post whose pictures are already uploaded (images are their URLs). On
     * success the new post is built locally and posted as an ExpertHelpPublicCompleteEvent, so the
     * open help lists can show it at once.
     */
    public Controller publicHelp(final Account account, final int type, final String title, final String content, final List<String> images, Listener<IdBean> listener) {
        final Controller controller = new Controller(account, listener, type, title, content, images);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // images must be non-null, because it is read below with toArray and isEmpty.
                    IdBean result = account.getRemoteFindHelpStore().publicHelp(type, title, content, images);
                    if (result != null) {
                        // The event carries a bean built from the request arguments; only its id
                        // comes from the server answer.
                        ExpertHelpBean bean = new ExpertHelpBean();
                        bean.id = result.id;
                        bean.type = type;
                        bean.title = title;
                        bean.content = content;
                        // createTime uses the local clock, without the server offset kept in
                        // BaseApplication.sysTimeDifference.
                        bean.createTime = System.currentTimeMillis();
                        bean.imageUrls = images.toArray(new String[images.size()]);
                        // hasImage is 1 when any URL was given: two images give an imageUrls array
                        // of length 2 and hasImage 1, while an empty list gives 0.
                        bean.hasImage = images.isEmpty() ? 0 : 1;
                        // The author shown on the new post is built from the publishing account.
                        bean.user = account.makeUserBean();
                        // Posted before callComplete, so open lists can insert the post before the
                        // publishing screen hears back.
                        EventBusUtil.getInstance().getCommonEventBus().post(new ExpertHelpPublicCompleteEvent(bean));
                        callComplete(controller, result);
                        return;
                    }
                    throw new ClientException();
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("发布求助失败"));
                }
            }
        });
        return controller;
    }

    /**
     * One page (1-based pageNum) of the posts matching keyword. Search results are not cached.
     */
    public Controller getHelpSearch(final Account account, final int type, final String keyword, final int pageNum, final int pageSize, Listener<GetExpertHelpListBean> listener) {
        final Controller controller = new Controller(account, listener, type, keyword, pageNum, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The controller tag goes with the request; nothing is read from or written to
                    // the cache.
                    GetExpertHelpListBean remoteBean = account.getRemoteFindHelpStore().getHelpSearch(controller.getTag(), type, keyword, pageNum, pageSize);
                    // A non-null helps list is required, as for the cached lists.
                    if (remoteBean != null && remoteBean.helps != null) {
                        callComplete(controller, remoteBean);
                        return;
                    }
                    throw new ClientException();
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("搜索失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Suggestions come from the network only, with no cache; a null suggests list is a failure.
     */
    public Controller getHelpSearchSuggest(final Account account, final int type, final String keyword, Listener<GetExpertHelpSearchSuggestListBean> listener) {
        final Controller controller = new Controller(account, listener, type, keyword);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GetExpertHelpSearchSuggestListBean remoteBean = account.getRemoteFindHelpStore().getHelpSearchSuggest(controller.getTag(), type, keyword);
                    if (remoteBean != null && remoteBean.suggests != null) {
                        callComplete(controller, remoteBean);
                        return;
                    }
                    throw new ClientException();
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * The recent search keywords kept on this device; an empty bean when none are kept.
     */
    public Controller getExpertHelpKeywords(final Account account, Listener<ExpertHelpKeywordsBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                ExpertHelpKeywordsBean bean = account.getLocalFindHelpStore().getExpertHelpKeywordsBean();
                // The listener never gets a null bean or a null keyword list; either one is
                // replaced by an empty one.
                if (bean == null || bean.keywords == null) {
                    bean = new ExpertHelpKeywordsBean();
                    bean.keywords = new ArrayList<String>();
                }
                callComplete(controller, bean);
            }
        });
        return controller;
    }

    /**
     * Stores the bean in the local store and reports true; there is no network call and no failure
     * callback.
     */
    public Controller saveExpertHelpKeywords(final Account account, final ExpertHelpKeywordsBean keywords, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, keywords);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                account.getLocalFindHelpStore().saveExpertHelpKeywordsBean(keywords);
                callComplete(controller, true);
            }
        });
        return controller;
    }

    /**
     * Clears the saved keywords locally and reports true.
     */
    public Controller deleteExpertHelpKeywords(final Account account, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                account.getLocalFindHelpStore().deleteExpertHelpKeywordsBean();
                callComplete(controller, true);
            }
        });
        return controller;
    }

    /**
     * Like getHelpDetail: the cached expert first, then the network copy, which replaces it.
     */
    public Controller getExpertDetail(final Account account, final long uid, Listener<ExpertBean> listener) {
        final Controller controller = new Controller(account, listener, uid);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ExpertBean localBean = account.getLocalFindHelpStore().getExpertDetail(uid);
                    if (localBean != null) {
                        callCacheComplete(controller, localBean);
                    } else {
                        callCacheFail(controller);
                    }
                    if (!controller.isCancel()) {
                        ExpertBean remoteBean = account.getRemoteFindHelpStore().getExpertDetail(uid);
                        if (remoteBean != null) {
                            callComplete(controller, remoteBean);
                            // Saved under uid, so the next call shows this copy first.
                            account.getLocalFindHelpStore().saveExpertDetail(remoteBean, uid);
                            return;
                        }
                        throw new ClientException();
                    }
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * One answer with its help post. The cached copy comes first, then the network copy.
     */
    public Controller getHelpReviewInfo(final Account account, final long reviewId, final long helpId, Listener<GetHelpReviewInfoBean> listener) {
        // Both reviewId and helpId key the cache entry and the request.
        final Controller controller = new Controller(account, listener, reviewId, helpId);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GetHelpReviewInfoBean localBean = account.getLocalFindHelpStore().getHelpReviewInfo(reviewId, helpId);
                    if (localBean != null) {
                        callCacheComplete(controller, localBean);
                    } else {
                        callCacheFail(controller);
                    }
                    if (!controller.isCancel()) {
                        GetHelpReviewInfoBean remoteBean = account.getRemoteFindHelpStore().getHelpReviewInfo(reviewId, helpId);
                        // Success needs the review itself to be present.
                        if (remoteBean != null && remoteBean.review != null) {
                            callComplete(controller, remoteBean);
                            account.getLocalFindHelpStore().saveHelpReviewInfo(remoteBean, reviewId, helpId);
                            return;
                        }
                        throw new ClientException();
                    }
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * The same first-page caching as the other lists, keyed by reviewId.
     */
    public Controller getHelpReviewReplyList(final Account account, final boolean needCache, final long reviewId, final long time, final int pageSize, Listener<GetExpertHelpReviewReptyListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, reviewId, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        // Here both stores take pageSize before time, the reverse of the other
                        // list calls.
                        GetExpertHelpReviewReptyListBean localBean = account.getLocalFindHelpStore().getHelpReviewReptyList(reviewId, pageSize, time);
                        if (localBean != null) {
                            callCacheComplete(controller, localBean);
                        } else {
                            callCacheFail(controller);
                        }
                    }
                    if (!controller.isCancel()) {
                        GetExpertHelpReviewReptyListBean remoteBean = account.getRemoteFindHelpStore().getHelpReviewReptyList(reviewId, pageSize, time);
                        // Success needs a non-null replyList.
                        if (remoteBean != null && remoteBean.replyList != null) {
                            callComplete(controller, remoteBean);
                            if (time == 0) {
                                account.getLocalFindHelpStore().saveHelpReviewReptyList(remoteBean, reviewId, pageSize, time);
                            }
                            return;
                        }
                        throw new ClientException();
                    }
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }
}
