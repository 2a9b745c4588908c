/*
 * Serves pet introductions, disease lists, weight and age calculations, app and game lists, and
 * nearby pets and users from the account's remote and local find stores. Each public method builds
 * a Controller from the account, listener and request arguments, reports the start through
 * callStart, and returns that Controller at once while runToAsyncThread does the work. The worker
 * answers through the inherited callCacheComplete, callCacheFail, callComplete and callFail. Some
 * methods may first answer from the local store and then save fresh results there, and the nearby
 * searches take coordinates from the last sticky location event.
 */
package callara.client.android.library.controller;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.AgeConvertBean;
import callara.client.android.library.bean.PetIntroduceBean;
import callara.client.android.library.bean.WeightTestBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.LocationChangeEvent;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.GetAppsBean;
import callara.client.android.library.http.bean.GetDiseasesBean;
import callara.client.android.library.http.bean.GetGamesBean;
import callara.client.android.library.http.bean.NearPetsListBean;
import callara.client.android.library.http.bean.NearUserListBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;

public class FindController extends BaseControllers {
    private static class SingletonHolder {
        public static final FindController INSTANCE = new FindController();
    }

    public static FindController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private FindController() {
    }

    /**
     * Network-only lookup: a result counts as a success only when it carries an introduceUrl,
     * otherwise the failure path runs.
     */
    public Controller getPetIntroduce(final Account account, long breedId, Listener<PetIntroduceBean> listener) {
        final Controller controller = new Controller(account, listener, breedId);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PetIntroduceBean remotePetIntroduceBean = account.getRemoteFindStore().getPetIntroduce(controller.getTag(), breedId);
                    if (remotePetIntroduceBean != null && remotePetIntroduceBean.introduceUrl != null) {
                        FindController.this.callComplete(controller, remotePetIntroduceBean);
                        return;
                    }
                    // Throwing here lets the catch blocks below report a null or incomplete result
                    // as a failure instead of ending silently.
                    throw new ClientException();
                } catch (HttpException e) {
                    FindController.this.callFail(controller, e);
                } catch (Exception e) {
                    FindController.this.callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Cache then network: the local copy for raceId is always read first, with no needCache
     * switch, and callCacheComplete or callCacheFail fires before the remote request starts.
     */
    public Controller getDiseaseList(final Account account,  final long raceId,Listener<GetDiseasesBean> listener){
        final Controller controller = new Controller(account, listener, raceId);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GetDiseasesBean localGetDiseasesBean = account.getLocalFindStore().getDiseaseList(raceId);
                    if(localGetDiseasesBean != null){
                        FindController.this.callCacheComplete(controller,localGetDiseasesBean);
                    }else{
                        // A missing cache entry is reported through callCacheFail, not as an
                        // error, and the remote fetch still follows.
                        FindController.this.callCacheFail(controller);
                    }
                    // If the caller has cancelled by now, the runnable ends with no complete or
                    // fail callback after the cache answer.
                    if(!controller.isCancel()){
                        GetDiseasesBean remoteGetDiseasesBean = account.getRemoteFindStore().getDiseaseList(controller.getTag(),raceId);
                        if (remoteGetDiseasesBean != null && remoteGetDiseasesBean.diseases != null) {
                            FindController.this.callComplete(controller, remoteGetDiseasesBean);
                            // The listener gets the remote list before it is written locally,
                            // under the same raceId the cache read uses.
                            account.getLocalFindStore().saveDiseaseList(remoteGetDiseasesBean,raceId);
                            return;
                        }
                        throw new ClientException();
                    }
                } catch (HttpException e) {
                    FindController.this.callFail(controller, e);
                } catch (Exception e) {
                    FindController.this.callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Network-only calculation from pet type, breed, gender and month. Any non-null bean is
     * accepted, since no field of it is checked.
     */
    public Controller weightTest(final Account account, final int petType, final long breedId, final int gender, final int month, Listener<WeightTestBean> listener) {
        final Controller controller = new Controller(account, listener, petType, breedId, gender, month);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    WeightTestBean remoteWeightTestBean = account.getRemoteFindStore().weightTest(controller.getTag(), petType, breedId, gender, month);
                    if (remoteWeightTestBean != null) {
                        FindController.this.callComplete(controller, remoteWeightTestBean);
                        return;
                    }
                    throw new ClientException();
                } catch (HttpException e) {
                    FindController.this.callFail(controller, e);
                } catch (Exception e) {
                    FindController.this.callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Same single-request pattern as weightTest, with no cache step.
     */
    public Controller ageConvert(final Account account, final int petType, final int bodySize, final int petAge,Listener<AgeConvertBean> listener){
        final Controller controller = new Controller(account,listener,petType,bodySize,petAge);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try{
                    AgeConvertBean remoteAgeConvertBean = account.getRemoteFindStore().ageConvert(controller.getTag(), petType, bodySize, petAge);
                    if(remoteAgeConvertBean != null){
                        FindController.this.callComplete(controller,remoteAgeConvertBean);
                    }else{
                        throw new ClientException();
                    }
                }catch (HttpException e){
                    FindController.this.callFail(controller,e);
                }catch (Exception e){
                    FindController.this.callFail(controller,new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * time 0 marks the first page: only that page may be answered from the cache, and only when
     * needCache is set.
     */
    public Controller getAppList(final Account account, final boolean needCache, final long time, final int pageSize, Listener<GetAppsBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Example: time 0 with needCache false skips the cache read, but a successful
                    // remote result is still saved below, while time 1500 never touches the cache.
                    if (time == 0 && needCache) {
                        //查询本地缓存
                        GetAppsBean localGetAppsBean = account.getLocalFindStore().getAppList(time, pageSize);
                        if (localGetAppsBean != null) {
                            callCacheComplete(controller, localGetAppsBean);
                        } else {
                            callCacheFail(controller);
                        }
                    }
                    // Cancellation is checked once, after any cache callback and before the
                    // network call.
                    if (!controller.isCancel()) {
                        GetAppsBean remoteGetAppsBean = account.getRemoteFindStore().getAppList(controller.getTag(), time, pageSize);
                        if (remoteGetAppsBean != null && remoteGetAppsBean.apps != null) {
                            // Success needs a non-null bean whose apps field is also non-null;
                            // otherwise the failure path runs.
                            callComplete(controller, remoteGetAppsBean);
                            //第一页数据保存到缓存
                            if (time == 0) {
                                account.getLocalFindStore().saveAppList(remoteGetAppsBean, time, pageSize);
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
     * Mirrors getAppList for games: the same cache gate on time 0 and needCache, and the same
     * first-page save.
     */
    public Controller getGameList(final Account account, final boolean needCache, final long time, final int pageSize, Listener<GetGamesBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        //查询本地缓存
                        GetGamesBean localGetGamesBean = account.getLocalFindStore().getGameList(time, pageSize);
                        if (localGetGamesBean != null) {
                            callCacheComplete(controller, localGetGamesBean);
                        } else {
                            callCacheFail(controller);
                        }
                    }
                    if (!controller.isCancel()) {
                        GetGamesBean remoteGetGamesBean = account.getRemoteFindStore().getGameList(controller.getTag(), time, pageSize);
                        if (remoteGetGamesBean != null && remoteGetGamesBean.games != null) {
                            callComplete(controller, remoteGetGamesBean);
                            //第一页数据保存到缓存
                            if (time == 0) {
                                account.getLocalFindStore().saveGameList(remoteGetGamesBean, time, pageSize);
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
     * Pages start at 1 here: pageNum 1 is the only page read from or saved to the cache, and the
     * gender and breedId filters go with both the read and the save.
     */
    public Controller getNearPets(final Account account, final boolean needCache, final int pageNum, final int pageSize, final int gender, final long breedId, Listener<NearPetsListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, pageNum, pageSize, gender, breedId);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pageNum == 1 && needCache) {
                        NearPetsListBean localNearPetsListBean = account.getLocalFindStore().getNearPets(pageNum, pageSize, gender, breedId);
                        if (localNearPetsListBean != null) {
                            callCacheComplete(controller, localNearPetsListBean);
                        } else {
                            callCacheFail(controller);
                        }
                    }
                    // getStickyEvent returns the last LocationChangeEvent posted as sticky on the
                    // common bus. Without one, or without a location inside it, both coordinates
                    // fall back to 0.
                    LocationChangeEvent locationChangeEvent = EventBusUtil.getInstance().getCommonEventBus().getStickyEvent(LocationChangeEvent.class);
                    ClientLocation clientLocation = locationChangeEvent == null ? null : locationChangeEvent.clientLocation;
                    // coordinates are sent as degrees * 10^6
                    long lat = clientLocation == null ? 0 : (long) (clientLocation.latitude * 1000000);
                    // For both values the cast truncates toward zero: 31.5 degrees becomes
                    // 31500000, and -0.0000015 becomes -1 rather than -2.
                    long lng = clientLocation == null ? 0 : (long) (clientLocation.longitude * 1000000);

                    if (!controller.isCancel()) {
                        // When no location is known, (0, 0) is sent as it is; nothing here waits
                        // for a location fix.
                        NearPetsListBean remoteNearPetsListBean = account.getRemoteFindStore().getNearPets(controller.getTag(), pageNum, pageSize, lat, lng, gender, breedId);
                        if (remoteNearPetsListBean != null && remoteNearPetsListBean.nearPets != null) {
                            callComplete(controller, remoteNearPetsListBean);
                            //第一页数据保存到缓存
                            if (pageNum == 1) {
                                // Page 1 is saved whether or not needCache was set for this call.
                                account.getLocalFindStore().saveNearPets(remoteNearPetsListBean, pageNum, pageSize, gender, breedId);
                            }
                            return;
                        } else {
                            throw new ClientException();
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
     * Same flow as getNearPets without the gender and breed filters: the first-page cache when
     * needCache is set, the sticky location scaled to millionths of a degree, and the first page
     * saved after success.
     */
    public Controller getNearUsers(final Account account, final boolean needCache, final int pageNum, final int pageSize, Listener<NearUserListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, pageNum, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pageNum == 1 && needCache) {
                        NearUserListBean localNearUserListBean = account.getLocalFindStore().getNearUsers(pageNum, pageSize);
                        if (localNearUserListBean != null) {
                            callCacheComplete(controller, localNearUserListBean);
                        } else {
                            callCacheFail(controller);
                        }
                    }
                    LocationChangeEvent locationChangeEvent = EventBusUtil.getInstance().getCommonEventBus().getStickyEvent(LocationChangeEvent.class);
                    ClientLocation clientLocation = locationChangeEvent == null ? null : locationChangeEvent.clientLocation;
                    // coordinates are sent as degrees * 10^6
                    long lat = clientLocation == null ? 0 : (long) (clientLocation.latitude * 1000000);
                    long lng = clientLocation == null ? 0 : (long) (clientLocation.longitude * 1000000);
                    if (!controller.isCancel()) {
                        NearUserListBean remoteNearUserListBean = account.getRemoteFindStore().getNearUsers(controller.getTag(), pageNum, pageSize, lat, lng);
                        // A bean whose nearUsers field is null takes the failure path even though
                        // the request itself returned.
                        if (remoteNearUserListBean != null && remoteNearUserListBean.nearUsers != null) {
                            callComplete(controller, remoteNearUserListBean);
                            //第一页数据保存到缓存
                            if (pageNum == 1) {
                                account.getLocalFindStore().saveNearUsers(remoteNearUserListBean, pageNum, pageSize);
                            }
                            return;
                        }
                        throw new ClientException();
                    }
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    // As in the other methods, this generic failure covers both an incomplete
                    // remote result and any unexpected exception, including one from the cache
                    // save.
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }
}
