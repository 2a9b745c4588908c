/*
 * Runs pet operations for an account on a background thread, each wrapped in a Controller that
 * carries the account, the listener and the call arguments, and reports progress through
 * callStart, callCacheComplete or callCacheFail, then callComplete or callFail. Edits to an
 * existing pet change the in-memory account first, save it and post an AccountPetInfoChangeEvent,
 * then call the remote pet store; if that call throws, the old value is put back and the event is
 * posted again. Lookups report the local cache first, stop if the controller was cancelled, then
 * fetch remotely, report the result and re-cache it. Adding a pet depends on an icon upload: while
 * that upload is still running, the controller waits in a shared map until an UploadFileEvent runs
 * addPet again.
 */
package callara.client.android.library.controller;

import android.net.Uri;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AccountPetFoodChangeEvent;
import callara.client.android.library.events.AccountPetInfoChangeEvent;
import callara.client.android.library.events.UploadFileEvent;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.AddPetBean;
import callara.client.android.library.http.bean.GetHotPetBreedsBean;
import callara.client.android.library.http.bean.GetPetBreedsBean;
import callara.client.android.library.http.bean.GetPetDetailBean;
import callara.client.android.library.http.bean.GetPetFoodListBean;
import callara.client.android.library.http.bean.GetPetNoticesBean;
import callara.client.android.library.http.bean.GetPetRacesBean;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Every public operation returns its Controller at once while the work goes on in
 * runToAsyncThread, so the result reaches the caller through the listener rather than through the
 * return value.
 */
public class PetController extends BaseControllers {

    /**
     * Holds addPet controllers whose icon upload had not finished, keyed by upload key. The map
     * goes to parkIfUploading on the async thread and is read in onEventMainThread on the main
     * thread, so this class reads it while synchronized on the map itself.
     */
    private final HashMap<Long, Controller> mWaittingUploadMaps = new HashMap<>();

    /**
     * The JVM initializes SingletonHolder once, on the first call here, so the instance and its
     * event-bus registration are created lazily and only once.
     */
    public static PetController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public final static PetController INSTANCE = new PetController();
    }

    private PetController() {
        // Without this registration onEventMainThread would never receive UploadFileEvents, and
        // parked addPet calls would wait forever. The instance is not unregistered here.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    /**
     * The method name follows the event bus convention for delivery on the main thread. It
     * finishes an addPet that was parked under event.uploadKey: on completion it calls addPet
     * again with the saved arguments, and on upload failure it reports an image-upload failure to
     * the parked controller.
     */
    public void onEventMainThread(UploadFileEvent event) {
        Controller controller;
        // Removing under the lock hands the controller to exactly one caller, even if two events
        // arrive for the same key.
        synchronized (mWaittingUploadMaps) {
            controller = mWaittingUploadMaps.remove(event.uploadKey);
        }
        // Null means no addPet was waiting on this key, for example an upload started for some
        // other purpose, so the event is ignored.
        if (controller != null) {
            if (event.task.status == UploadController.UploadStatus.UploadComplete) {
                // The indices follow the Controller built in addPet: 0 name, 1 iconUploadKey, 2
                // gender, 3 breed, 4 birthday. Reordering that constructor call would break these
                // casts.
                Object[] params = controller.getParams();
                if (params != null && params.length == 5) {
                    // The repeated addPet builds a new Controller but reuses the original
                    // listener. This time getUploadTask reports UploadComplete, so the icon URL is
                    // read and the pet is created.
                    addPet(controller.getAccount(), (String) params[0], (Long) params[1], (Integer) params[2], (Integer) params[3],
                            (String) params[4], (Listener<Boolean>) controller.getListener());
                } else {
                    // A controller holding anything other than exactly five arguments cannot be
                    // replayed, so it is reported as an image-upload failure.
                    callFail(controller, ClientException.getImageUploadFailException());
                }
            } else if (event.task.status == UploadController.UploadStatus.UploadFail) {
                callFail(controller, ClientException.getImageUploadFailException());
            }
        }
    }

    /**
     * Creates a pet whose icon is the upload registered under iconUploadKey. Depending on that
     * upload's status, it waits for it, fails, or uses the uploaded URL, then sends the pet to the
     * remote store and replaces the login account's pet list with the list the server returns.
     */
    public Controller addPet(Account account, String name, long iconUploadKey, int gender, final int breed, String birthday,
                             final Listener<Boolean> listener) {
        // The argument order stored here is the order onEventMainThread reads back when it replays
        // the call.
        final Controller controller = new Controller(account, listener, name, iconUploadKey, gender, breed, birthday);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String icon = null;
                    UploadController.UploadTask uploadTask = UploadController.getInstance().getUploadTask(iconUploadKey);
                    // An unknown upload key throws a plain ClientException. The generic catch
                    // below reports it with the fixed add-pet failure message.
                    if (uploadTask == null) {
                        throw new ClientException();
                    }
                    // When the upload is still in progress, this thread ends here. Its controller
                    // stays in mWaittingUploadMaps until onEventMainThread removes it.
                    if (UploadController.parkIfUploading(mWaittingUploadMaps, iconUploadKey, uploadTask, controller)) {
                        // resumed from onEventMainThread once the upload finishes
                        return;
                    } else {
                        // A failed upload aborts before any server call, so no pet is created
                        // without its chosen icon.
                        if (uploadTask.status == UploadController.UploadStatus.UploadFail) {
                            callFail(controller, ClientException.getImageUploadFailException());
                            return;
                        }
                        else if (uploadTask.status == UploadController.UploadStatus.UploadComplete) {
                            // Any other status that parkIfUploading did not park leaves icon null,
                            // and the pet is then sent without an icon.
                            icon = uploadTask.url;
                        }
                    }
                    // The server response carries the full pet list, not only the new pet. That
                    // list replaces the local one below.
                    AddPetBean addPetBean = account.getRemotePetStore().addPet(name, icon, gender, breed, birthday);
                    // The pets are written into the current login account from AccountManager
                    // rather than into the account argument. updateToLoginAccount then stores that
                    // copy back.
                    Account accountCopy = AccountManager.getInstance().getLoginAccount();
                    accountCopy.setPets(addPetBean.pets);
                    accountCopy.updateToLoginAccount();
                    // Posted after the account is updated, so listeners that reread the login
                    // account see the new pet.
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                    // Counts a finished task in the account's local shop store, with an argument
                    // of 2, before success is reported.
                    accountCopy.getLocalShopStore().incremenTaskFinishCount(2);
                    callComplete(controller, true);
                    setMobclickAgentEvent("addpet_success");
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("添加宠物失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Renames a pet optimistically. The local name changes and is announced before the server is
     * asked, and it is reverted and announced again if the request throws.
     */
    public Controller updatePetName(Account account, final long petId, final String petName, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, petId, petName);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                PetBean pet = null;
                // The loop has no break, so if several pets share the id, the last one matching is
                // edited.
                for (PetBean p : account.getPets()) {
                    if (p.id == petId) {
                        pet = p;
                    }
                }
                if (pet == null) {
                    callFail(controller, new ClientException("没找到该宠物"));
                } else {
                    // The old name is captured before the try block so that both catch branches
                    // can restore it.
                    String oldName = pet.name;
                    // The local write, save and event come before the remote call, so the UI shows
                    // the new name immediately. A failure then has to undo all three, which both
                    // catch blocks do.
                    try {
                        pet.name = petName;
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        account.getRemotePetStore().updatePetName(petId, petName);
                        callComplete(controller, true);
                    } catch (HttpException e) {
                        pet.name = oldName;
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        callFail(controller, e);
                    } catch (Exception e) {
                        pet.name = oldName;
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        callFail(controller, new ClientException("更新失败"));
                    }
                }
            }
        });
        return controller;
    }

    /**
     * Same optimistic update-and-rollback flow as updatePetName, applied to the pet's gender.
     */
    public Controller updatePetGender(Account account, final long petId, final int gender, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, petId, gender);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                PetBean pet = null;
                // As in updatePetName, the last pet matching petId wins because the loop does not
                // stop at the first match.
                for (PetBean p : account.getPets()) {
                    if (p.id == petId) {
                        pet = p;
                    }
                }
                if (pet == null) {
                    callFail(controller, new ClientException("没找到该宠物"));
                } else {
                    int oldGender = pet.gender;
                    try {
                        pet.gender = gender;
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        // If this throws, the catch blocks put oldGender back and post the event
                        // again, so listeners see the value revert.
                        account.getRemotePetStore().updatePetGender(petId, gender);
                        callComplete(controller, true);
                    } catch (HttpException e) {
                        pet.gender = oldGender;
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        callFail(controller, e);
                    } catch (Exception e) {
                        pet.gender = oldGender;
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        callFail(controller, new ClientException("更新失败"));
                    }
                }
            }
        });
        return controller;
    }

    /**
     * Optimistic update of the pet's breed object, rolled back to the previous PetBreedBean if the
     * remote call throws.
     */
    public Controller updatePetBreed(Account account, final long petId, final PetBreedBean breed, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, petId, breed);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                PetBean pet = null;
                for (PetBean p : account.getPets()) {
                    if (p.id == petId) {
                        pet = p;
                    }
                }
                if (pet == null) {
                    callFail(controller, new ClientException("没找到该宠物"));
                } else {
                    PetBreedBean oldBreed = pet.breed;
                    try {
                        pet.breed = breed;
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        // Only the breed id is sent. A null breed would already be set locally,
                        // then fail here with an exception that the generic catch rolls back as an
                        // update failure.
                        account.getRemotePetStore().updatePetBreed(petId, breed.id);
                        callComplete(controller, true);
                    } catch (HttpException e) {
                        pet.breed = oldBreed;
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        callFail(controller, e);
                    } catch (Exception e) {
                        pet.breed = oldBreed;
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        callFail(controller, new ClientException("更新失败"));
                    }
                }
            }
        });
        return controller;
    }

    /**
     * Shows the new icon from a local file right away while telling the server the uploaded URL,
     * and restores the previous icon value if the server call throws.
     */
    public Controller updatePetIcon(Account account, final long petId, final String iconFilePath, final String iconUrl, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, petId, iconFilePath, iconUrl);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                PetBean pet = null;
                for (PetBean p : account.getPets()) {
                    if (p.id == petId) {
                        pet = p;
                    }
                }
                if (pet == null) {
                    callFail(controller, new ClientException("没找到该宠物"));
                } else {
                    String oldAvatar = pet.icon;
                    try {
                        pet.icon = Uri.fromFile(new File(iconFilePath)).toString();
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        account.getRemotePetStore().updatePetIcon(petId, iconUrl);
                        callComplete(controller, true);
                    } catch (HttpException e) {
                        pet.icon = oldAvatar;
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        callFail(controller, e);
                    } catch (Exception e) {
                        pet.icon = oldAvatar;
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        callFail(controller, new ClientException("更新失败"));
                    }
                }
            }
        });
        return controller;
    }

    /**
     * Changes a pet's birthday from a yyyy-MM-dd string, using the same optimistic update and
     * rollback flow as the other update methods.
     */
    public Controller updatePetBirthday(Account account, final long petId, final String birthday, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, petId, birthday);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                PetBean pet = null;
                for (PetBean p : account.getPets()) {
                    if (p.id == petId) {
                        pet = p;
                        // Unlike the other update methods, this loop stops at the first pet whose
                        // id matches.
                        break;
                    }
                }
                if (pet == null) {
                    callFail(controller, new ClientException("没找到该宠物"));
                } else {
                    // Age is saved and restored alongside the birthday, but nothing here assigns a
                    // new age.
                    int oldAge = pet.age;
                    long oldBirthday = pet.birthday;
                    try {
                        // The string is parsed in the device's default time zone to epoch
                        // milliseconds at local midnight. Text that does not match the pattern
                        // throws ParseException before anything is saved, and the generic catch
                        // reports an update failure.
                        pet.birthday = new SimpleDateFormat("yyyy-MM-dd").parse(birthday).getTime();
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        // The server receives the original string, not the parsed milliseconds.
                        account.getRemotePetStore().updatePetBirthday(petId, birthday);
                        callComplete(controller, true);
                    } catch (HttpException e) {
                        pet.age = oldAge;
                        pet.birthday = oldBirthday;
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        callFail(controller, e);
                    } catch (Exception e) {
                        pet.age = oldAge;
                        pet.birthday = oldBirthday;
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        callFail(controller, new ClientException("更新失败"));
                    }
                }
            }
        });
        return controller;
    }

    /**
     * Changes a pet's food without touching any PetBean. The UI is updated only through
     * AccountPetFoodChangeEvent, posted first with newFood and again with oldFood if the remote
     * call throws.
     */
    public Controller updatePetFood(Account account, final long petId, final PetFoodBean oldFood, final PetFoodBean newFood, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, petId, oldFood, newFood);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetFoodChangeEvent(petId, newFood));
                    // A null newFood fails here with an exception. The generic catch then posts
                    // oldFood and reports an update failure.
                    account.getRemotePetStore().updatePetFood(petId, newFood.id);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    // The rollback depends on the caller passing the food that was shown before;
                    // this method has no other record of it.
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetFoodChangeEvent(petId, oldFood));
                    callFail(controller, e);
                } catch (Exception e) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetFoodChangeEvent(petId, oldFood));
                    callFail(controller, new ClientException("更新失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Loads pet races from the local cache first and then from the server. The listener can get
     * two results: a cached one, or a cache miss, followed by the remote one or a failure.
     */
    public Controller getPetRaces(Account account, final Listener<GetPetRacesBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GetPetRacesBean localRace = account.getLocalPetStore().getPetRaces();
                    if (localRace != null) {
                        // The cached value goes through callCacheComplete so that the listener can
                        // tell it apart from the final result. A cache miss is reported through
                        // callCacheFail instead of staying silent.
                        callCacheComplete(controller, localRace);
                    } else {
                        callCacheFail(controller);
                    }
                    // A controller cancelled after the cache step makes no remote request and gets
                    // no further callback.
                    if (controller.isCancel()) {
                        return;
                    }
                    GetPetRacesBean getPetRacesBean = account.getRemotePetStore().getPetRaces(controller.getTag());
                    // A response without a races list counts as a load failure, and the cache
                    // keeps its old value.
                    if (getPetRacesBean != null && getPetRacesBean.races != null) {
                        callComplete(controller, getPetRacesBean);
                        // The cache is written after the listener has been told. It runs only when
                        // the remote result was accepted.
                        account.getLocalPetStore().savePetRaces(getPetRacesBean);
                    } else {
                        callFail(controller, new ClientException("加载失败"));
                    }
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (ClientException e) {
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Same cache-then-remote flow as getPetRaces. Breeds are read and saved under the pair raceId
     * and type, so each combination has its own cache entry.
     */
    public Controller getPetBreeds(Account account, final int raceId, final int type, final Listener<GetPetBreedsBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GetPetBreedsBean localRace = account.getLocalPetStore().getPetBreedList(raceId, type);
                    if (localRace != null) {
                        callCacheComplete(controller, localRace);
                    } else {
                        callCacheFail(controller);
                    }
                    if (controller.isCancel()) {
                        return;
                    }

                    GetPetBreedsBean getPetBreedsBean = account.getRemotePetStore().getPetBreeds(controller.getTag(), raceId, type);
                    // A response whose breeds list is null is treated as a failure and is not
                    // cached.
                    if (getPetBreedsBean != null && getPetBreedsBean.breeds != null) {
                        callComplete(controller, getPetBreedsBean);
                        account.getLocalPetStore().savePetBreedList(getPetBreedsBean, raceId, type);
                    } else {
                        callFail(controller, new ClientException("加载失败"));
                    }
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (ClientException e) {
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Cache-then-remote loading of popular breeds for one race. The cache entry is keyed by raceId
     * only.
     */
    public Controller getHotPetRaces(Account account, final int raceId, final Listener<GetHotPetBreedsBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GetHotPetBreedsBean localRace = account.getLocalPetStore().getHotPetRaces(raceId);
                    if (localRace != null) {
                        callCacheComplete(controller, localRace);
                    } else {
                        callCacheFail(controller);
                    }
                    if (controller.isCancel()) {
                        return;
                    }
                    GetHotPetBreedsBean getHotPetBreedsBean = account.getRemotePetStore().getHotPetBreeds(controller.getTag(), raceId);
                    // The same null check on the response and on its breeds list as in
                    // getPetBreeds guards both callComplete and the cache write.
                    if (getHotPetBreedsBean != null && getHotPetBreedsBean.breeds != null) {
                        callComplete(controller, getHotPetBreedsBean);
                        account.getLocalPetStore().saveHotPetRaces(getHotPetBreedsBean, raceId);
                    } else {
                        callFail(controller, new ClientException("加载失败"));
                    }
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (ClientException e) {
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Cache-then-remote loading of one pet's detail, keyed by petId.
     */
    public Controller getPetDetail(Account account, final long petId, final Listener<GetPetDetailBean> listener) {
        final Controller controller = new Controller(account, listener, petId);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GetPetDetailBean localDetail = account.getLocalPetStore().getPetDetail(petId);
                    if (localDetail != null) {
                        callCacheComplete(controller, localDetail);
                    } else {
                        callCacheFail(controller);
                    }
                    if (controller.isCancel()) {
                        return;
                    }
                    // Unlike the list lookups, the remote result is not checked for null. Whatever
                    // the store returns is passed to the listener and saved to the cache.
                    GetPetDetailBean getPetDetailBean = account.getRemotePetStore().getPetDetail(controller.getTag(), petId);
                    callComplete(controller, getPetDetailBean);
                    account.getLocalPetStore().savePetDetail(getPetDetailBean, petId);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (ClientException e) {
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Cache-then-remote loading of a pet's notices, keyed by petId. The remote result is reported
     * and cached without a null check.
     */
    public Controller getPetNotices(Account account, final long petId, final Listener<GetPetNoticesBean> listener) {
        final Controller controller = new Controller(account, listener, petId);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GetPetNoticesBean localNotices = account.getLocalPetStore().getPetNotices(petId);
                    if (localNotices != null) {
                        callCacheComplete(controller, localNotices);
                    } else {
                        callCacheFail(controller);
                    }
                    if (controller.isCancel()) {
                        return;
                    }
                    GetPetNoticesBean getPetNoticesBean = account.getRemotePetStore().getPetNotices(controller.getTag(), petId);
                    callComplete(controller, getPetNoticesBean);
                    account.getLocalPetStore().savePetNotices(getPetNoticesBean, petId);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (ClientException e) {
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Cache-then-remote loading of the food list for a race, keyed by raceId.
     */
    public Controller getPetFoodList(Account account, final int raceId, final Listener<GetPetFoodListBean> listener) {
        final Controller controller = new Controller(account, listener, raceId);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GetPetFoodListBean localFoodList = account.getLocalPetStore().getPetFoodList(raceId);
                    if (localFoodList != null) {
                        callCacheComplete(controller, localFoodList);
                    } else {
                        callCacheFail(controller);
                    }
                    if (controller.isCancel()) {
                        return;
                    }
                    GetPetFoodListBean getPetFoodListBean = account.getRemotePetStore().getPetFoodList(controller.getTag(), raceId);
                    // No null check here either, so whatever the store returns is reported and
                    // then written to the cache for raceId.
                    callComplete(controller, getPetFoodListBean);
                    account.getLocalPetStore().savePetFoodList(getPetFoodListBean, raceId);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (ClientException e) {
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Cache-then-remote loading of one food item by petFoodId. This Controller is built without
     * arguments, so petFoodId is not recorded on it.
     */
    public Controller getPetFoodDetail(Account account, final int petFoodId, final Listener<PetFoodBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PetFoodBean localFoodDetail = account.getLocalPetStore().getPetFoodDetail(petFoodId);
                    if (localFoodDetail != null) {
                        callCacheComplete(controller, localFoodDetail);
                    } else {
                        callCacheFail(controller);
                    }
                    if (controller.isCancel()) {
                        return;
                    }
                    PetFoodBean getPetFoodBean = account.getRemotePetStore().getPetFoodDetail(controller.getTag(), petFoodId);
                    callComplete(controller, getPetFoodBean);
                    // The detail is cached under petFoodId after the listener has been called,
                    // just as the other lookups save after callComplete.
                    account.getLocalPetStore().savePetFoodDetail(getPetFoodBean, petFoodId);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (ClientException e) {
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }
}
