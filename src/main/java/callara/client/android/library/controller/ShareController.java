/*
 * Runs share operations for a signed-in account: publishing a share, deleting shares and reviews,
 * liking and unliking, and reading paged feeds, share details, reviews, likes and rank lists. Most
 * request methods build a Controller that holds the listener and call arguments, call callStart,
 * and do the work on a background thread, ending in callComplete or callFail. Read methods may
 * first answer from the account's local store through callCacheComplete or callCacheFail, then
 * fetch from the remote store and save the first page locally. Publishing depends on
 * UploadController: addShare checks the image upload (and, for type 3, the attachment upload) and,
 * while one is still running, parks its Controller in a map keyed by upload key. The
 * UploadFileEvent handler takes it out of the map and either restarts addShare or fails it.
 */
package callara.client.android.library.controller;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.IdBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.ShareReviewBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.UploadController.UploadStatus;
import callara.client.android.library.controller.UploadController.UploadTask;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.LocationChangeEvent;
import callara.client.android.library.events.ShareDelReviewEvent;
import callara.client.android.library.events.ShareDeleteEvent;
import callara.client.android.library.events.ShareLikeEvent;
import callara.client.android.library.events.SharePublicEvent;
import callara.client.android.library.events.ShareReviewEvent;
import callara.client.android.library.events.ShareUnLikeEvent;
import callara.client.android.library.events.UploadFileEvent;
import callara.client.android.library.exception.DBException;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.AddShareBean;
import callara.client.android.library.http.bean.AttentionSharesBean;
import callara.client.android.library.http.bean.ChoiceSharesBean;
import callara.client.android.library.http.bean.DayRankListBean;
import callara.client.android.library.http.bean.GetLikeUsersBean;
import callara.client.android.library.http.bean.GetNewSharesBean;
import callara.client.android.library.http.bean.GetPetSharesBean;
import callara.client.android.library.http.bean.GetShareLikesBean;
import callara.client.android.library.http.bean.GetShareReviewsBean;
import callara.client.android.library.http.bean.GetUserShareReviewsBean;
import callara.client.android.library.http.bean.GetUserSharesBean;
import callara.client.android.library.http.bean.HistoryRankListBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.store.db.model.ShareModel;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.executor.AsyncQueueExecutor;

import java.util.HashMap;
import java.util.List;

/**
 * Extends BaseControllers, which supplies callStart, callComplete, callFail, callCacheComplete,
 * callCacheFail, runToAsyncThread and setMobclickAgentEvent, all used below without being defined
 * here.
 */
public class ShareController extends BaseControllers {
    private AsyncQueueExecutor mAsyncQueueExecutor;

    /**
     * Parked addShare controllers keyed by the upload key they wait on. onEventMainThread reads
     * and removes entries while holding the map's own monitor, and the same map is handed to
     * UploadController.parkIfUploading when a controller is parked.
     */
    private final HashMap<Long, Controller> mWaittingUploadMaps = new HashMap<Long, Controller>();

    /**
     * The holder class is initialized only on the first call, so the single instance and its
     * event-bus registration are created lazily and only once.
     */
    public static ShareController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Registering here is what makes onEventMainThread receive UploadFileEvent posts on the common
     * bus. Without it, a parked addShare would never be resumed or failed.
     */
    private ShareController() {
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    /**
     * Receives upload progress posts and resolves any addShare controller that was parked on that
     * upload key. A key with no parked controller does nothing.
     */
    public void onEventMainThread(UploadFileEvent event) {
        Controller controller;
        synchronized (mWaittingUploadMaps) {
            // Removing before looking at the status means each parked controller is handled at
            // most once per event, even if the same key is posted again.
            controller = mWaittingUploadMaps.remove(event.uploadKey);
        }
        // A cancelled controller is dropped here with no callback at all, and its listener hears
        // nothing more.
        if (controller != null && !controller.isCancel()) {
            if (event.task.status == UploadStatus.UploadComplete) {// 上传图片成功
                Object[] params = controller.getParams();
                // Only controllers built by addShare carry eight params, in this order: location,
                // pet id, image path, image key, attachment, attachment key, content and type. The
                // casts below depend on that order, so changing the Controller arguments in
                // addShare means changing these indexes too.
                if (params != null && params.length == 8) {
                    // This starts a new addShare with a new Controller and a new local record
                    // (the parked call dropped its own), reusing the old listener. The upload
                    // that just finished is found as complete on the next lookup.
                    addShare(controller.getAccount(), (ClientLocation) params[0], (Long) params[1], ((String) params[2]), ((Long) params[3]), (String) params[4], ((Long) params[5]), (String) params[6], ((Integer) params[7]), (Listener<AddShareBean>) controller.getListener());
                } else {
                    // Any other param count cannot be replayed, so the parked request ends as an
                    // image-upload failure.
                    callFail(controller, ClientException.getImageUploadFailException());
                }
            } else if (event.task.status == UploadStatus.UploadFail) {
                // A failed upload on either key ends the parked share with the same image-upload
                // failure that addShare uses.
                callFail(controller, ClientException.getImageUploadFailException());
            }
        }
    }

    /**
     * Publishes a share after its uploads finish, and returns the Controller at once. On the
     * background thread it saves a local pending record, checks the image upload (and the
     * attachment upload for type 3), resolves a location, then calls the remote store. On success
     * the local record is deleted and SharePublicEvent is posted. On failure the record is marked
     * -1 and the listener gets callFail. If an upload is still running, the call parks and stops,
     * and onEventMainThread later replays it.
     */
    public Controller addShare(Account account, ClientLocation clientLocation, long petId, String urlFilePath, long urlUploadKey, String attachment, long attachmentUploadKey, String content, int type, Listener<AddShareBean> listener) {
        // The eight values after the listener are the ones onEventMainThread reads back by index
        // to replay this call.
        final Controller controller = new Controller(account, listener, clientLocation, petId, urlFilePath, urlUploadKey, attachment, attachmentUploadKey, content, type);
        // callStart runs on the caller's thread before any background work is queued.
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the local save throws. The catch blocks check shareModelId >= 0
                // before trying to mark a record as failed.
                int shareModelId = -1;
                try {
                    ShareModel share = new ShareModel();
                    share.petId = petId;
                    share.url = urlFilePath;
                    share.attachment = attachment;
                    share.content = content;
                    share.type = type;
                    // New local records start at status 0. The failure paths below set -1.
                    share.status = 0;
                    // Saved before any upload check, so the share stays in the local store even
                    // when this call fails; a parked call leaves it to the resumed one.
                    shareModelId = account.getLocalShareStore().savePublicShare(share);
                } catch (DBException e) {
                }
                try {
                    String url = null;
                    // The image upload task is looked up by key. A key of 0 or below means no
                    // upload was started.
                    UploadTask picUploadTask = UploadController.getInstance().getUploadTask(urlUploadKey);
                    // A missing key or an unknown task fails straight away. This return happens
                    // before any status update, so the local record keeps status 0.
                    if (urlUploadKey <= 0 || picUploadTask == null) {
                        callFail(controller, ClientException.getImageUploadFailException());
                        return;
                    } else if (UploadController.parkIfUploading(mWaittingUploadMaps, urlUploadKey, picUploadTask, controller)) {// 上传图片中
                        // Parks this controller and stops. The resumed call saves the share
                        // again, so the local record saved above goes.
                        account.getLocalShareStore().deletePublicShare(shareModelId);
                        return;
                    } else if (picUploadTask.status == UploadStatus.UploadFail) {// 上传图片失败
                        callFail(controller, ClientException.getImageUploadFailException());
                        return;
                    } else if (picUploadTask.status == UploadStatus.UploadComplete) {// 上传图片成功
                        // The server receives the uploaded URL, not the local file path that was
                        // saved in the local record.
                        url = picUploadTask.url;
                    }

                    String newAttachment = null;
                    // Only type 3 shares upload an attachment. Other types send the attachment
                    // string unchanged.
                    if (type == 3) {
                        UploadTask attachmentUploadTask = UploadController.getInstance().getUploadTask(attachmentUploadKey);
                        // This uses the same checks as the image branch: a key of 0 or below, or
                        // no task, fails with the image-upload error.
                        if (attachmentUploadKey <= 0 || attachmentUploadTask == null) {
                            callFail(controller, ClientException.getImageUploadFailException());
                            return;
                        } else if (UploadController.parkIfUploading(mWaittingUploadMaps, attachmentUploadKey, attachmentUploadTask, controller)) {// 上传图片中
                            // Parked under the attachment key. When that upload completes, the
                            // whole flow runs again, saves the share again and checks the image
                            // upload first.
                            account.getLocalShareStore().deletePublicShare(shareModelId);
                            return;
                        } else if (attachmentUploadTask.status == UploadStatus.UploadFail) {// 上传图片失败
                            // A failed attachment upload is reported with the same exception as a
                            // failed image.
                            callFail(controller, ClientException.getImageUploadFailException());
                            return;
                        } else if (attachmentUploadTask.status == UploadStatus.UploadComplete) {// 上传图片成功
                            // The uploaded attachment URL replaces the local attachment path in
                            // the request.
                            newAttachment = attachmentUploadTask.url;
                        }
                    } else {
                        // For types 1 and 2, attachmentUploadKey is ignored and the caller's
                        // attachment value goes to the server as is.
                        newAttachment = attachment;
                    }

                    // A null location falls back to the latest sticky LocationChangeEvent on the
                    // common bus. publicPendingShare always passes null, so it always takes this
                    // path.
                    ClientLocation nClientLocation = clientLocation;
                    if(nClientLocation == null){
                        LocationChangeEvent locationChangeEvent = EventBusUtil.getInstance().getCommonEventBus().getStickyEvent(LocationChangeEvent.class);
                        if(locationChangeEvent != null){
                            nClientLocation = locationChangeEvent.clientLocation;
                        }
                    }
                    // Coordinates are sent as integer micro-degrees, and the cast truncates toward
                    // zero. For example, latitude 31.2304 becomes 31230400 and longitude -121.4737
                    // becomes -121473700. With no location at all, both are 0 and the address is
                    // empty.
                    long lat = nClientLocation == null ? 0 : (long) (nClientLocation.latitude * 1E6);
                    long lng = nClientLocation == null ? 0 : (long) (nClientLocation.longitude * 1E6);
                    String addr = nClientLocation == null ? "" : nClientLocation.toString();
                    // A controller cancelled during the upload checks skips the remote call and
                    // every callback, and the local record is left as saved.
                    if (!controller.isCancel()) {
                        // The controller tag goes with the request, as in every other remote call
                        // here.
                        AddShareBean result = account.getRemoteShareStore().addShare(controller.getTag(), petId, url, content, lat, lng, addr, type, newAttachment);
                        if (result == null) {
                            // A null reply marks the local record -1, and the thrown
                            // ClientException is then caught below and reported through callFail.
                            account.getLocalShareStore().updatePublicShareStatus(shareModelId, -1);
                            throw new ClientException();
                        } else {
                            // Once the server holds the share, the pending local record is no
                            // longer needed and is deleted.
                            account.getLocalShareStore().deletePublicShare(shareModelId);
                            // Publishing bumps the shop task counter 6. liking uses 9 and
                            // reviewing uses 7.
                            account.getLocalShopStore().incremenTaskFinishCount(6);
                            // The returned share gets fresh user and pet beans holding only the
                            // account uid and the pet id, so event subscribers can match the share
                            // to its owner and pet.
                            result.shareInfo.user = new UserBean();
                            result.shareInfo.user.uid = account.getUid();
                            result.shareInfo.pet = new PetBean();
                            result.shareInfo.pet.id = petId;
                            // The event is posted before callComplete, so other subscribers see
                            // the new share before this request's listener does.
                            EventBusUtil.getInstance().getCommonEventBus().post(new SharePublicEvent(result.shareInfo));
                            // Besides the result, the listener receives the uploaded image URL and
                            // attachment URL.
                            callComplete(controller, result, url, newAttachment);
                        }
                    }
                } catch (HttpException e) {
                    // The record is marked failed only if the earlier local save succeeded. A DB
                    // error here is swallowed so that callFail still runs.
                    if(shareModelId >= 0){
                        try {
                            account.getLocalShareStore().updatePublicShareStatus(shareModelId, -1);
                        } catch (DBException e2) {
                        }
                    }
                    // HTTP errors reach the listener unchanged. Other exceptions below are
                    // replaced by a ClientException with a fixed message.
                    callFail(controller, e);
                } catch (Exception e) {
                    if(shareModelId >= 0){
                        try {
                            account.getLocalShareStore().updatePublicShareStatus(shareModelId, -1);
                        } catch (DBException e2) {
                        }
                    }
                    callFail(controller, new ClientException("发布分享失败"));
                }
            }
        });
        // The controller is returned before the background work runs, so the caller can cancel it
        // while the upload checks are still pending.
        return controller;
    }

    /**
     * Re-publishes a share held in the local store. It starts a fresh upload for its file(s) and
     * hands the new keys to addShare with a null location. A share type other than 1, 2 or 3
     * starts nothing, returns null and never calls the listener.
     */
    public Controller publicPendingShare(Account account, final ShareModel shareModel, Listener<AddShareBean> listener) {
        long uploadKey;
        long uploadKey1;
        Controller controller = null;
        // Types 1 and 2 take the same path: one upload under the share's own type, and no
        // attachment key (0), which addShare does not read for these types.
        if (shareModel.type == 1) {
            uploadKey = UploadController.getInstance().uploadFile(account, shareModel.type, shareModel.url, 0);
            controller = addShare(account, null, shareModel.petId, shareModel.url, uploadKey, shareModel.attachment, 0, shareModel.content, shareModel.type, listener);// 发布分享
        } else if (shareModel.type == 2) {
            uploadKey = UploadController.getInstance().uploadFile(account, shareModel.type, shareModel.url, 0);
            controller = addShare(account, null, shareModel.petId, shareModel.url, uploadKey, shareModel.attachment, 0, shareModel.content, shareModel.type, listener);// 发布分享
        } else if (shareModel.type == 3) {
            // Type 3 needs two uploads. addShare checks the image key first and then the
            // attachment key.
            uploadKey = UploadController.getInstance().uploadFile(account, shareModel.type, shareModel.url, 0);
            // The attachment is uploaded with type 1 whatever the share type is.
            // Its own key: with 0 both uploads would take the same millisecond as key.
            uploadKey1 = UploadController.getInstance().uploadFile(account, 1, shareModel.attachment, uploadKey + 1);// 附件上传
            // The stored attachment path is passed along as well. For type 3, addShare replaces it
            // with the upload's URL once that upload completes.
            controller = addShare(account, null, shareModel.petId, shareModel.url, uploadKey, shareModel.attachment, uploadKey1, shareModel.content, shareModel.type, listener);// 发布分享
        }
        // Returns null when shareModel.type is not 1, 2 or 3.
        return controller;
    }

    /**
     * Deletes one pending local share by its local id. It runs on AsyncQueueExecutor rather than
     * runToAsyncThread and returns no Controller, so the caller cannot cancel it.
     */
    public void delPublicShare(Account account, int shareModelId, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, shareModelId);
        callStart(controller);
        AsyncQueueExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    account.getLocalShareStore().deletePublicShare(shareModelId);
                    // The listener always receives true on success. Any exception, including DB
                    // errors, is wrapped into a ClientException.
                    callComplete(controller, true);
                } catch (Exception e) {
                    callFail(controller, new ClientException(e));
                }
            }
        });
    }

    /**
     * Returns the local store's pending public shares, the records that addShare saves and marks.
     * Only the local store is read, and there is no remote call.
     */
    public Controller getPublicShares(Account account, int type, Listener<List<ShareModel>> listener) {
        final Controller controller = new Controller(account, listener, type);
        callStart(controller);
        AsyncQueueExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ShareModel> result = account.getLocalShareStore().getPublicShares();
                    callComplete(controller, result);
                } catch (Exception e) {
                    callFail(controller, new ClientException(e));
                }
            }
        });
        return controller;
    }

    /**
     * Loads the choice feed, paged by a time cursor where 0 means the first page. For a first page
     * with needCache set, the local copy is sent first through callCacheComplete (or callCacheFail
     * if there is none), then the remote page replaces it through callComplete. Only a first page
     * is written back, so the cache never holds later pages.
     */
    public Controller getChoiceShares(Account account, final boolean needCache, final long time, final int pageSize, final Listener<ChoiceSharesBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Later pages skip the cache entirely and go straight to the remote store.
                    if (time == 0 && needCache) {
                        ChoiceSharesBean cache = account.getLocalShareStore().getChoiceShares(time, pageSize);
                        if (cache != null) {
                            callCacheComplete(controller, cache);
                        } else {
                            // callCacheFail tells the listener there is no cached copy, and the
                            // remote fetch still goes ahead.
                            callCacheFail(controller);
                        }
                    }

                    // Checking cancel after the cache step lets a caller that is happy with the
                    // cached copy cancel and avoid the network call.
                    if (!controller.isCancel()) {
                        ChoiceSharesBean result = account.getRemoteShareStore().getChoiceShares(controller.getTag(), time, pageSize);
                        // A reply without a shares list counts as a failure, the same as a null
                        // reply.
                        if (result == null || result.shares == null) {
                            throw new ClientException();
                        } else {
                            // The listener is called before the local save, so it is not held up
                            // by the DB write.
                            callComplete(controller, result);
                            if (time == 0)
                                account.getLocalShareStore().saveChoiceShares(result, time, pageSize);
                        }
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
     * Uses the same first-page cache and remote pattern as getChoiceShares, with its own
     * attention-feed cache in the local store.
     */
    public Controller getAttentionShares(Account account, final boolean needCache, final long time, final int pageSize, final Listener<AttentionSharesBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        AttentionSharesBean cache = account.getLocalShareStore().getAttentionShares(time, pageSize);
                        if (cache != null) {
                            callCacheComplete(controller, cache);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    if (!controller.isCancel()) {
                        AttentionSharesBean result = account.getRemoteShareStore().getAttentionShares(controller.getTag(), time, pageSize);
                        // As with the choice feed, a reply whose shares list is null counts as a
                        // failure.
                        if (result == null || result.shares == null) {
                            throw new ClientException();
                        } else {
                            callComplete(controller, result);
                            if (time == 0)
                                account.getLocalShareStore().saveAttentionShares(result, time, pageSize);
                        }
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
     * Uses the same first-page cache pattern. Here validity is judged by the latest field rather
     * than a shares list.
     */
    public Controller getNewShares(Account account, final boolean needCache, final long time, final int pageSize, final Listener<GetNewSharesBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        GetNewSharesBean cache = account.getLocalShareStore().getNewShares(time, pageSize);
                        if (cache != null) {
                            callCacheComplete(controller, cache);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    if (!controller.isCancel()) {
                        GetNewSharesBean result = account.getRemoteShareStore().getNewShares(controller.getTag(), time, pageSize);
                        // A reply with a null latest list is reported as a failure.
                        if (result == null || result.latest == null) {
                            throw new ClientException();
                        } else {
                            callComplete(controller, result);
                            if (time == 0)
                                account.getLocalShareStore().saveNewShares(result, time, pageSize);
                        }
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
     * Uses the same first-page cache pattern, but the cache and remote call are keyed by uid, so
     * each user's first page is stored separately.
     */
    public Controller getUserShares(Account account, final boolean needCache, final long uid, final long time, final int pageSize, final Listener<GetUserSharesBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, uid, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        GetUserSharesBean cache = account.getLocalShareStore().getUserShares(uid, time, pageSize);
                        if (cache != null) {
                            callCacheComplete(controller, cache);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    if (!controller.isCancel()) {
                        GetUserSharesBean result = account.getRemoteShareStore().getUserShares(controller.getTag(), uid, time, pageSize);
                        // Only a null reply fails here. The inner lists of the bean are not
                        // checked.
                        if (result == null) {
                            throw new ClientException();
                        } else {
                            callComplete(controller, result);
                            if (time == 0)
                                account.getLocalShareStore().saveUserShares(result, uid, time, pageSize);
                        }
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
     * Uses the same first-page cache pattern, keyed by petId, so each pet's share list is cached
     * on its own.
     */
    public Controller getPetShares(Account account, final boolean needCache, final long petId, final long time, final int pageSize, final Listener<GetPetSharesBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, petId, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        GetPetSharesBean cache = account.getLocalShareStore().getPetShares(petId, time, pageSize);
                        if (cache != null) {
                            callCacheComplete(controller, cache);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    if (!controller.isCancel()) {
                        GetPetSharesBean result = account.getRemoteShareStore().getPetShares(controller.getTag(), petId, time, pageSize);
                        if (result == null) {
                            throw new ClientException();
                        } else {
                            callComplete(controller, result);
                            if (time == 0)
                                account.getLocalShareStore().savePetShares(result, petId, time, pageSize);
                        }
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
     * Fetches one share. There is no needCache flag and no paging: the local copy is always tried
     * first, and every successful remote reply is saved under shareId.
     */
    public Controller getShareDetail(Account account, final long shareId, Listener<ShareBean> listener) {
        final Controller controller = new Controller(account, listener, shareId);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ShareBean cache = account.getLocalShareStore().getShareDetail(shareId);
                    if (cache != null) {
                        callCacheComplete(controller, cache);
                    } else {
                        callCacheFail(controller);
                    }

                    if (!controller.isCancel()) {
                        ShareBean result = account.getRemoteShareStore().getShareDetail(controller.getTag(), shareId);
                        if (result == null) {
                            throw new ClientException();
                        } else {
                            callComplete(controller, result);
                            // The save follows callComplete, so the next call for this shareId
                            // answers from the cache with this reply.
                            account.getLocalShareStore().saveShareDetail(result, shareId);
                        }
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
     * Loads a share's reviews by page number, not by time cursor. Page 1 plays the part that time
     * 0 plays elsewhere, for both the cache read and the save.
     */
    public Controller getShareReviews(Account account, final boolean needCache, final long shareId, final int pageNo, final int pageSize, Listener<GetShareReviewsBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, shareId, pageNo, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pageNo == 1 && needCache) {
                        GetShareReviewsBean cache = account.getLocalShareStore().getShareReviews(shareId, pageNo, pageSize);
                        if (cache != null) {
                            callCacheComplete(controller, cache);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    if (!controller.isCancel()) {
                        GetShareReviewsBean result = account.getRemoteShareStore().getShareReviews(controller.getTag(), shareId, pageNo, pageSize);
                        if (result == null) {
                            throw new ClientException();
                        } else {
                            callComplete(controller, result);
                            // Only page 1 is stored. Page 2 and later always come from the remote
                            // store.
                            if (pageNo == 1)
                                account.getLocalShareStore().saveShareReviews(result, shareId, pageNo, pageSize);
                        }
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
     * Loads the users who liked a share. It uses the time-cursor first-page cache pattern, keyed
     * by shareId.
     */
    public Controller getShareLikes(Account account, final boolean needCache, final long shareId, final long time, final int pageSize, final Listener<GetShareLikesBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, shareId, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        GetShareLikesBean cache = account.getLocalShareStore().getShareLikes(shareId, time, pageSize);
                        if (cache != null) {
                            callCacheComplete(controller, cache);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    if (!controller.isCancel()) {
                        GetShareLikesBean result = account.getRemoteShareStore().getShareLikes(controller.getTag(), shareId, time, pageSize);
                        if (result == null) {
                            throw new ClientException();
                        } else {
                            callComplete(controller, result);
                            if (time == 0)
                                account.getLocalShareStore().saveShareLikes(result, shareId, time, pageSize);
                        }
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
     * Posts ShareLikeEvent before the server call, so the screen shows the like at once. If the
     * server call fails, only this listener's callFail reports it.
     */
    public Controller likeShare(Account account, final ShareBean share, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, share);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBusUtil.getInstance().getCommonEventBus().post(new ShareLikeEvent(share));
                    // The like is sent by share.id, and the rest of the ShareBean is used only for
                    // the event.
                    account.getRemoteShareStore().likeShare(controller.getTag(), share.id);
                    // The task counter and the analytics event that follows happen only after the
                    // server accepts the like.
                    account.getLocalShopStore().incremenTaskFinishCount(9);
                    callComplete(controller, true);
                    setMobclickAgentEvent("like_success");
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("称赞失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Mirrors likeShare: ShareUnLikeEvent goes out first, then the server call. Unlike likeShare,
     * it bumps no task counter and logs no analytics event.
     */
    public Controller unlikeShare(Account account, final ShareBean share, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, share);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBusUtil.getInstance().getCommonEventBus().post(new ShareUnLikeEvent(share));
                    account.getRemoteShareStore().unlikeShare(controller.getTag(), share.id);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("取消称赞失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Posts a review, or a reply to atUser, and returns the server's new id. Unlike the like and
     * delete calls, the bus event is posted only after the server succeeds, because it needs that
     * id.
     */
    public Controller reviewShare(Account account, final ShareBean share, final int type, final UserBean atUser, final String content, Listener<IdBean> listener) {
        final Controller controller = new Controller(account, listener, share);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null atUser is sent as uid 0.
                    IdBean result = account.getRemoteShareStore().reviewShare(controller.getTag(), share.id, type, atUser == null ? 0 : atUser.uid, content);
                    account.getLocalShopStore().incremenTaskFinishCount(7);
                    // The listener gets the id before the event is built. Building it uses
                    // result.id, so the event cannot exist before the server replies.
                    callComplete(controller, result);
                    // The event carries a review built locally rather than read back from the
                    // server. Its type is always 2, the author is the current account, and
                    // createTime is the device clock in milliseconds.
                    ShareReviewBean bean = new ShareReviewBean();
                    bean.id = result.id;
                    bean.type = 2;
                    bean.user = account.makeUserBean();
                    bean.atUser = atUser;
                    bean.content = content;
                    bean.createTime = System.currentTimeMillis();
                    EventBusUtil.getInstance().getCommonEventBus().post(new ShareReviewEvent(share, bean));
                    setMobclickAgentEvent("reply_success");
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
     * Posts ShareDelReviewEvent before asking the server to delete review.id. The share bean goes
     * only into the event, so subscribers know which share lost the review.
     */
    public Controller deleteShareReview(Account account, final ShareBean shareBean, final ShareReviewBean review, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, shareBean, review);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBusUtil.getInstance().getCommonEventBus().post(new ShareDelReviewEvent(shareBean, review));
                    account.getRemoteShareStore().deleteShareReview(controller.getTag(), review.id);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("删除回复失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Posts ShareDeleteEvent first, then deletes share.id on the server. A server failure reaches
     * only this listener.
     */
    public Controller deleteShare(Account account, final ShareBean share, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, share);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBusUtil.getInstance().getCommonEventBus().post(new ShareDeleteEvent(share));
                    account.getRemoteShareStore().deleteShare(controller.getTag(), share.id);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("删除分享失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Loads the day rank list for time. The cache is read whenever needCache is set, for any time
     * value, and every successful reply is saved under that time, so each requested time has its
     * own cached copy.
     */
    public Controller getDayRankList(Account account, final boolean needCache, final long time, Listener<DayRankListBean> listener) {
        final Controller controller = new Controller(account, listener, time);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (needCache) {
                        DayRankListBean cache = account.getLocalShareStore().getDayRankList(time);
                        if (cache != null) {
                            callCacheComplete(controller, cache);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    if (!controller.isCancel()) {
                        DayRankListBean result = account.getRemoteShareStore().getDayRankList(controller.getTag(), time);
                        // A reply with a null shares list is treated as a failure.
                        if (result == null || result.shares == null) {
                            throw new ClientException();
                        } else {
                            callComplete(controller, result);
                            account.getLocalShareStore().saveDayRankList(result, time);
                        }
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
     * Its parameters come in a different order from the other list methods: time and pageSize
     * first, needCache last. Callers must pass them in this order. It uses the same first-page
     * cache as the time-cursor feeds.
     */
    public Controller getHistoryRankList(Account account, final long time, final int pageSize, final boolean needCache, Listener<HistoryRankListBean> listener) {
        final Controller controller = new Controller(account, listener, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        HistoryRankListBean cache = account.getLocalShareStore().getHistoryRankList(time, pageSize);
                        if (cache != null) {
                            callCacheComplete(controller, cache);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    if (!controller.isCancel()) {
                        HistoryRankListBean result = account.getRemoteShareStore().getHistoryRankList(controller.getTag(), time, pageSize);
                        // Validity is judged by ranks, not shares.
                        if (result == null || result.ranks == null) {
                            throw new ClientException();
                        } else {
                            callComplete(controller, result);
                            if (time == 0)
                                account.getLocalShareStore().saveHistoryRankList(result, time, pageSize);
                        }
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
     * Loads reviews for the current account, so neither the cache nor the remote call takes a uid.
     * It uses the same time-cursor first-page cache pattern.
     */
    public Controller getUserShareReviews(Account account, final boolean needCache, final long time, final int pageSize, Listener<GetUserShareReviewsBean> listener) {
        final Controller controller = new Controller(account, listener, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        GetUserShareReviewsBean cache = account.getLocalShareStore().getUserShareReviews(time, pageSize);
                        if (cache != null) {
                            callCacheComplete(controller, cache);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    if (!controller.isCancel()) {
                        GetUserShareReviewsBean result = account.getRemoteShareStore().getUserShareReviews(controller.getTag(), time, pageSize);
                        if (result == null) {
                            throw new ClientException();
                        } else {
                            callComplete(controller, result);
                            if (time == 0)
                                account.getLocalShareStore().saveUserShareReviews(result, time, pageSize);
                        }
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
     * Loads liked users for uid with the time-cursor first-page cache pattern. Both the cache and
     * the save are keyed by uid.
     */
    public Controller getLikeUsers(Account account, final boolean needCache, final long uid, final long time, final int pageSize, Listener<GetLikeUsersBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, uid, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        GetLikeUsersBean cache = account.getLocalShareStore().getLikeUsers(uid, time, pageSize);
                        if (cache != null) {
                            callCacheComplete(controller, cache);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    GetLikeUsersBean result = account.getRemoteShareStore().getLikeUsers(controller.getTag(), uid, time, pageSize);
                    if (result == null) {
                        throw new ClientException();
                    } else {
                        callComplete(controller, result);
                        if (time == 0)
                            account.getLocalShareStore().saveLikeUsers(result, uid, time, pageSize);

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
     * Returns the same bean type as getLikeUsers but reads and saves through separate
     * userLikesMessage methods in both stores, so the two caches do not overlap. It uses the same
     * first-page cache pattern.
     */
    public Controller userLikesMessage(Account account, final boolean needCache, final long time, final int pageSize, Listener<GetLikeUsersBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        GetLikeUsersBean cache = account.getLocalShareStore().getUserLikesMessage(time, pageSize);
                        if (cache != null) {
                            callCacheComplete(controller, cache);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    if (!controller.isCancel()) {
                        GetLikeUsersBean result = account.getRemoteShareStore().getUserLikesMessage(controller.getTag(), time, pageSize);
                        if (result == null) {
                            throw new ClientException();
                        } else {
                            callComplete(controller, result);
                            if (time == 0)
                                account.getLocalShareStore().saveUserLikesMessage(result, time, pageSize);

                        }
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
     * The nested holder holds the only instance. Java initializes it once, the first time
     * getInstance touches it.
     */
    private static class SingletonHolder {
        public static final ShareController INSTANCE = new ShareController();
    }
}
