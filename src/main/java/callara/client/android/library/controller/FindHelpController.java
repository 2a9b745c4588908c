package callara.client.android.library.controller;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.DeleteExpertHelpEvent;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.ExpertListBean;
import callara.client.android.library.http.bean.GetExpertHelpListBean;
import callara.client.android.library.http.bean.GetExpertHelpReviewListBean;
import callara.client.android.library.http.bean.ReviewHelpBean;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;

/**
 * Singleton for the expert-help (question and answer) screens. Like FindController, each method
 * returns its Controller at once and does the work on a background thread; first pages (time 0)
 * are read from the cache when the caller asks and written back after a good answer.
 */
public class FindHelpController extends BaseControllers {
    private static class SingletonHolder {
        public static final FindHelpController INSTANCE = new FindHelpController();
    }

    public static FindHelpController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private FindHelpController() {
    }

    public Controller getAllHelpList(final Account account, final boolean needCache, final int type, final long time, final int pageSize, Listener<GetExpertHelpListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, type, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        GetExpertHelpListBean localBean = account.getLocalFindHelpStore().getAllHelpList(type, time, pageSize);
                        if (localBean != null) {
                            callCacheComplete(controller, localBean);
                        } else {
                            callCacheFail(controller);
                        }
                    }
                    if (!controller.isCancel()) {
                        GetExpertHelpListBean remoteBean = account.getRemoteFindHelpStore().getAllHelpList(controller.getTag(), type, time, pageSize);
                        if (remoteBean != null && remoteBean.helps != null) {
                            callComplete(controller, remoteBean);
                            if (time == 0) {
                                account.getLocalFindHelpStore().saveAllHelpList(remoteBean, type, time, pageSize);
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
                        ExpertListBean remoteBean = account.getRemoteFindHelpStore().getExpertList(type);
                        if (remoteBean != null && remoteBean.expertList != null) {
                            callComplete(controller, remoteBean);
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
                    ExpertHelpBean localBean = account.getLocalFindHelpStore().getHelpDetail(helpId);
                    if (localBean != null) {
                        callCacheComplete(controller, localBean);
                    } else {
                        callCacheFail(controller);
                    }
                    if (!controller.isCancel()) {
                        ExpertHelpBean remoteBean = account.getRemoteFindHelpStore().getHelpDetail(helpId);
                        if (remoteBean != null) {
                            callComplete(controller, remoteBean);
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
                        GetExpertHelpReviewListBean remoteBean = account.getRemoteFindHelpStore().getHelpReviewList(helpId, time, pageSize);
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
                    EventBusUtil.getInstance().getCommonEventBus().post(new DeleteExpertHelpEvent(helpId));
                    account.getRemoteFindHelpStore().deleteHelp(helpId);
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
}
