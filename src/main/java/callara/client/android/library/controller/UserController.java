/*
 * Wraps the account and social requests to the user stores as background tasks, each returning a
 * Controller that holds the caller's Listener and arguments. Most request methods report start,
 * run a Runnable off the caller's thread, and finish with callComplete or callFail; the ones
 * backed by a local store first report a cached answer through callCacheComplete or callCacheFail.
 * Login, register and relogin copy the server reply into an Account, then save the business and
 * session hosts and a clock offset on BaseApplication. Profile edits change and announce the
 * Account first, call the server, and restore the old value if that call throws. A registration
 * whose avatar is still uploading parks its Controller in a shared map until the upload event
 * handler resumes it.
 */
package callara.client.android.library.controller;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.BindAccount;
import callara.client.android.library.bean.CityBean;
import callara.client.android.library.bean.CollectBean;
import callara.client.android.library.bean.ContactUserBean;
import callara.client.android.library.bean.DeliveryAddressBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.ProvinceBean;
import callara.client.android.library.bean.SinaFriendBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AccountInfoChangeEvent;
import callara.client.android.library.events.AddCollectEvent;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.DeleteCollectEvent;
import callara.client.android.library.events.LocationChangeEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.events.UploadFileEvent;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.GetBindAccountsBean;
import callara.client.android.library.http.bean.GetBlackUserList;
import callara.client.android.library.http.bean.GetContactUsersBean;
import callara.client.android.library.http.bean.GetDeliveryAddressBean;
import callara.client.android.library.http.bean.GetMyCollectsBean;
import callara.client.android.library.http.bean.GetMyPostsBean;
import callara.client.android.library.http.bean.GetRecommendUsersBean;
import callara.client.android.library.http.bean.GetSinaFriendsBean;
import callara.client.android.library.http.bean.GetUserAttentionsBean;
import callara.client.android.library.http.bean.GetUserFansesBean;
import callara.client.android.library.http.bean.InviteSinaFriendBean;
import callara.client.android.library.http.bean.LoginBean;
import callara.client.android.library.http.bean.SysUserInfoBean;
import callara.client.android.library.http.bean.UploadContactsBean;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.http.bean.UserListBean;
import callara.client.android.library.http.bean.UserWealthBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.android.AndroidUtils;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.java.MD5;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * One instance serves the whole process; its constructor subscribes it to the common event bus,
 * and that subscription is how finished avatar uploads reach onEventMainThread and resume waiting
 * registrations.
 */
public class UserController extends BaseControllers {
    
    /**
     * The instance is built the first time getInstance reads this holder, and JVM class
     * initialisation guarantees that happens once even when several threads call getInstance
     * together.
     */
    private static class SingletonHolder {
        public static final UserController INSTANCE = new UserController();
    }

    public static UserController getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * Registration Controllers waiting for an avatar upload, keyed by upload key. register hands
     * this map to UploadController.parkIfUploading, and onEventMainThread removes entries under a
     * lock on the map itself; since remove returns an entry only once, each waiting Controller is
     * resumed at most once.
     */
    private final HashMap<Long, Controller> mWaittingUploadMaps = new HashMap<Long, Controller>();
    
    
    /**
     * Private so that only the holder creates the instance. The bus registration is never undone
     * in this class, which matches a singleton that lives as long as the process.
     */
    private UserController() {
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }
    
    
    /**
     * 是否是特殊用户
     */
    public boolean isSpecialUser(long uid) {
        // Inclusive bounds: uids 1 and 20000 are special, while 0, any negative uid and 20001 are
        // not.
        return uid >= 1 && uid <= 20000;
    }
    
    /**
     * 是否是管理员
     */
    public boolean isSpecialUserAdmin(long uid) {
        // Exactly one uid passes this test, and that uid also falls inside both the isSpecialUser
        // and isSpecialUserNotChat ranges.
        return uid == 10006;
    }
    
    /**
     * 是否是不参与聊天的特殊用户
     */
    public boolean isSpecialUserNotChat(long uid) {
        // Inclusive range of 21 uids, all inside the isSpecialUser range, so any uid that is true
        // here is also true for isSpecialUser.
        return uid >= 10005 && uid <= 10025;
    }
    
    /**
     * Resumes a registration that register parked while its avatar was still uploading. The
     * Controller is removed from the map before its status is checked, so a second event with the
     * same upload key finds nothing and does no harm.
     */
    public void onEventMainThread(UploadFileEvent event) {
        Controller controller;
        synchronized (mWaittingUploadMaps) {
            controller = mWaittingUploadMaps.remove(event.uploadKey);
        }
        if (controller != null) {
            // After a completed upload, register is run again with the Controller's own Account
            // and Listener and the arguments it captured, so the listener receives the final
            // result of the replayed registration.
            if (event.task.status == UploadController.UploadStatus.UploadComplete) {
                Object[] params = controller.getParams();
                // register stores exactly twelve arguments in declaration order, registerType at
                // index 0 through city at index 11 with iconUploadKey at 9, which is what these
                // casts expect; a params array of any other length is reported as an image upload
                // failure instead.
                if (params != null && params.length == 12) {
                    register(controller.getAccount(), (Integer)params[0], (String)params[1], (String)params[2], (String)params[3], (Long)params[4], (String)params[5], (String)params[6], (String)params[7], (String)params[8], (Long)params[9], (Integer)params[10], (Integer)params[11], (Listener<Boolean>)controller.getListener());
                } else {
                    callFail(controller, ClientException.getImageUploadFailException());
                }
            } else if (event.task.status == UploadController.UploadStatus.UploadFail) {
                callFail(controller, ClientException.getImageUploadFailException());
            }
        }
    }
    
    /**
     * 登录
     * @param loginType 登录类型
     * @param userName 用户名
     * @param passWord 密码
     * @param token 第三方授权登录token
     * @param expireTime 第三方授权过期时间
     * @param countryCode 国家码
     */
    public Controller login(final Account vistorAccount, final int loginType, final String userName, final String passWord, 
            final String token, final long expireTime, final String countryCode, 
            Listener<Boolean> listener) {
        // The login arguments are kept on the Controller; vistorAccount only supplies the remote
        // store for the request, and a new Account built from the reply is the one that gets
        // saved.
        final Controller controller = new Controller(vistorAccount, listener, loginType, userName, passWord, token, expireTime, countryCode);
        callStart(controller);

        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                	// These three device values are computed afresh on every login, relogin and
                	// register call; nothing in this class caches them.
                	String sysVer = "Android " + AndroidUtils.getPlatformVersion();
                    String sysMac =  BaseApplication.app.getInstallationId();
                    String sysModel =  AndroidUtils.getDeviceModel();            		
                    String s;
                    // An empty password is sent as an empty string, not hashed. Otherwise the
                    // value sent is the md5 of (md5 of the lowercased password followed by the
                    // user name) with a fixed suffix appended; only the password is lowercased, so
                    // user names that differ only in case produce different hashes.
                    if (TextUtils.isEmpty(passWord)) {
                        s = "";
                    } else {
                        s = MD5.md5(MD5.md5(passWord.toLowerCase() + userName) + "!@#b%^&*9");
                    }
                    // The device version, installation id and model go out with the credentials
                    // and the controller tag; any HttpException from here skips all Account
                    // changes below.
                    LoginBean result = vistorAccount.getRemoteUserStore().login(controller.getTag(), loginType, userName, s, token, expireTime, countryCode, 
                    		sysVer, sysMac, sysModel);
                    
                    //切换新的Account
                    Account newAccount = Account.newAccount(result.user.uid);
                    newAccount.setLoginType(loginType);
                    newAccount.setUserName(userName);
                    newAccount.setPassword(s);
                    newAccount.setThirdToken(token);
                    newAccount.setThirdExpireTime(expireTime);
                    newAccount.setCountryCode(countryCode);
                    //注册Account资料
                    newAccount.setUid(result.user.uid);
                    newAccount.setNickName(result.user.nickName);
                    newAccount.setSessionKey(result.sessionId);
                    newAccount.setAvatar(result.user.icon);
                    newAccount.setPets(result.user.pets);
                    newAccount.setLevel(result.user.level);
                    newAccount.setVip(result.user.vip);
                    newAccount.setNoticeSetting(result.privacy);
                    newAccount.setCityId(result.user.cityId);
                    newAccount.setCityName(result.user.cityName);
                    newAccount.setInviteCode(result.inviteCode);
                    newAccount.setCoin(result.coin);
                    newAccount.updateToLoginAccount();
                    //登录后保存业务及会话服务地址
                    BaseApplication.saveHost(BaseApplication.app, "biz", result.urls.business);
                    BaseApplication.saveHost(BaseApplication.app, "session", result.urls.session);
                    BaseApplication.app.refreshHost();
                    // Offset of the local clock from the server clock, local minus server: a local
                    // time of 1,000,500 and a server sysTime of 1,000,000 store 500, and a local
                    // clock behind the server gives a negative offset.
                    BaseApplication.sysTimeDifference = System.currentTimeMillis() - result.sysTime;
                    // Only login and register call this, after the new Account is saved; relogin
                    // keeps the same Account and does not call it.
                    BaseApplication.app.initNeedChangeAccountCacheModule();
                    //更新上次登录帐号名
                    if (loginType == 1) {
                        AccountManager.getInstance().saveLastLoginAccountUserName(userName);
                    }
                    
                    
                    
                    callComplete(controller, true);
                    
                    setMobclickAgentEvent("login_success", loginType);
                    
                } catch (HttpException e) {
                    callFail(controller, e);
                    // An HttpException with code 4101 fails the call like any other but is not
                    // counted as a login_false event; every other HTTP code and every non-HTTP
                    // exception is counted.
                    if (e.getCode() != 4101) {
                        setMobclickAgentEvent("login_false", loginType);
                    }
                } catch (Exception e) {
                    // Any non-HTTP error, such as a null field in the reply, reaches the listener
                    // as a ClientException and is not rethrown.
                    callFail(controller, new ClientException("找回密码失败"));
                    setMobclickAgentEvent("login_false", loginType);
                }
            }
        });
        
        return controller;
    }
    
    /**
     * Gets a new session key for an account whose key expired, by replaying its stored login type,
     * user name, hashed password, third-party token, expiry and country code against the server.
     */
    public Controller relogin(final Account account, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        // The key that expired, taken when the expiry is told: a relogin queued behind another
        // one for the same key finds it changed and is ignored.
        final String oldSessionKey = account.getSessionKey();
        
        runToAsyncCommandQueue(new Runnable() {

            @Override
            public void run() {
                try {
                	LogUtils.d("Petstar_Auth", "重新登录");
                	String sysVer = "Android " + AndroidUtils.getPlatformVersion();
                    String sysMac =  BaseApplication.app.getInstallationId();
                    String sysModel =  AndroidUtils.getDeviceModel();
                    
                    // If a different uid is now the login account, no request is made and the call
                    // fails, so that account's session is left untouched.
                    Account currentAccount = AccountManager.getInstance().getLoginAccount();
                    if (currentAccount.getUid() == account.getUid()) {
                        if (oldSessionKey.equals(currentAccount.getSessionKey())) {
                            LogUtils.d("Petstar_Auth", "开始更换SessionKey");
                            // The stored password is already the hashed form, so it is sent
                            // without hashing again; hashing it a second time would produce a
                            // different value.
                            LoginBean result = account.getRemoteUserStore().login(controller.getTag(), account.getLoginType(), account.getUserName(), account.getPassword(), account.getThirdToken(), account.getThirdExpireTime(), account.getCountryCode(), 
                                            sysVer, sysMac, sysModel);
                            // The passed Account is updated in place instead of a new one being
                            // created, so holders of that object see the new session key; uid,
                            // login type and credentials keep their values.
                            account.setNickName(result.user.nickName);
                            account.setSessionKey(result.sessionId);
                            account.setAvatar(result.user.icon);
                            account.setPets(result.user.pets);
                            account.setLevel(result.user.level);
                            account.setVip(result.user.vip);
                            account.setNoticeSetting(result.privacy);
                            account.setCityId(result.user.cityId);
                            account.setCityName(result.user.cityName);
                            account.setInviteCode(result.inviteCode);
                            account.setCoin(result.coin);
                            account.updateToLoginAccount();
                            
                            //登录后保存业务及会话服务地址
                            BaseApplication.saveHost(BaseApplication.app, "biz", result.urls.business);
                            BaseApplication.saveHost(BaseApplication.app, "session", result.urls.session);
                            BaseApplication.app.refreshHost();
                            BaseApplication.sysTimeDifference = System.currentTimeMillis() - result.sysTime;
                            LogUtils.d("Petstar_Auth", "SessionKey更换成功");
                            
                            //更新上次登录帐号名
                            if (account.getLoginType() == 1) {
                                AccountManager.getInstance().saveLastLoginAccountUserName(account.getUserName());
                            }
                            
                            callComplete(controller, true);
                        } else {
                            LogUtils.d("Petstar_Auth", "已经更换SessionKey,忽略本次请求");
                            // A key that was already replaced is not an error: the listener gets
                            // true and no network request is made.
                            callComplete(controller, true);
                        }
                    } else {
                        callFail(controller, new ClientException("session is effective"));
                    }
                   
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("重新登录失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * Asks the server to end the session and reports true; the Account object is not modified by
     * this method.
     */
    public Controller logout(final Account account, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);

        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    account.getRemoteUserStore().logout();
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("注销失败"));
                }
            }
        });
        
        return controller;
    }
    
    public Controller register(final Account vistorAccount, final int registerType, final String userName, final String passWord, 
            final String token, final long expireTime, final String thirdName, final String verifyCode, final String countryCode,
            final String nickName, final long iconUploadKey, final int gender, final int city,
            Listener<Boolean> listener) {
        // The twelve arguments after the listener are stored in this exact order because
        // onEventMainThread reads them back by index to replay the call.
        final Controller controller = new Controller(vistorAccount, listener, registerType, userName, passWord, token, expireTime, thirdName, verifyCode, countryCode, nickName, iconUploadKey, gender, city);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                String url = null;
                try {
                    // The avatar upload for iconUploadKey decides the path: still uploading parks
                    // the request, a failed upload fails it, a completed one supplies the url, and
                    // a missing task fails it immediately.
                    UploadController.UploadTask picUploadTask = UploadController.getInstance().getUploadTask(iconUploadKey);

                    if (picUploadTask != null) {
                        // When this returns true the runnable ends without reporting completion or
                        // failure; the result comes later, when onEventMainThread receives an
                        // UploadFileEvent carrying this key. This is the only place in the class
                        // where the waiting map is handed out.
                        if (UploadController.parkIfUploading(mWaittingUploadMaps, iconUploadKey, picUploadTask, controller)) {
                            return;

                        } else if (picUploadTask.status == UploadController.UploadStatus.UploadFail) {
                            callFail(controller, ClientException.getImageUploadFailException());
                            setMobclickAgentEvent("register_false", registerType);
                            return;

                        } else if (picUploadTask.status == UploadController.UploadStatus.UploadComplete) {
                            // Any status other than fail or complete that is not parked leaves url
                            // null, and registration continues without an avatar url.
                            url = picUploadTask.url;
                        }
                    } else {
                        callFail(controller, new ClientException("not upload pic"));
                        setMobclickAgentEvent("register_false", registerType);
                        return;
                    }
                    
                    ClientLocation clientLocation = null;
                    // The latest location comes from the sticky event, so registration still works
                    // without a location fix; in that case lat and lng are 0 and addr is empty.
                    LocationChangeEvent locationChangeEvent = EventBusUtil.getInstance().getCommonEventBus().getStickyEvent(LocationChangeEvent.class);
                    if (locationChangeEvent != null) {
                        clientLocation = locationChangeEvent.clientLocation;
                    }

                    // Degrees are scaled to millionths and truncated toward zero, so 31.2304567
                    // becomes 31230456 and -0.0000009 becomes 0.
                    long lat = clientLocation == null ? 0 : (long) (clientLocation.latitude * 1E6);
                    long lng = clientLocation == null ? 0 : (long) (clientLocation.longitude * 1E6);
                    String addr = clientLocation == null ? "" : clientLocation.toString();
                	
                    String sysVer = "Android " + AndroidUtils.getPlatformVersion();
                    String sysMac =  BaseApplication.app.getInstallationId();
                    String sysModel =  AndroidUtils.getDeviceModel();
                    
                    // Same hash as login, so a later login with the same password and user name
                    // sends the same value the server saw at registration.
                    String s;
                    if (TextUtils.isEmpty(passWord)) {
                        s = "";
                    } else {
                        s = MD5.md5(MD5.md5(passWord.toLowerCase() + userName) + "!@#b%^&*9");
                    }
                    // The avatar url, gender, city and position are sent along with the
                    // credentials, and the reply has the same LoginBean shape as login, so the new
                    // Account is filled in the same way.
                    LoginBean result = vistorAccount.getRemoteUserStore().register(registerType, userName, s, token, expireTime, thirdName, verifyCode, countryCode, nickName, url, gender, city, 
                    		sysVer, sysMac, sysModel, lat, lng, addr);
                    
                    Account newAccount = Account.newAccount(result.user.uid);
                    //切换新的Account
                    newAccount.setLoginType(registerType);
                    newAccount.setUserName(userName);
                    newAccount.setPassword(s);
                    newAccount.setThirdToken(token);
                    newAccount.setThirdExpireTime(expireTime);
                    newAccount.setCountryCode(countryCode);
                    //注册Account资料
                    newAccount.setUid(result.user.uid);
                    newAccount.setNickName(result.user.nickName);
                    newAccount.setSessionKey(result.sessionId);
                    newAccount.setAvatar(result.user.icon);
                    newAccount.setPets(result.user.pets);
                    newAccount.setLevel(result.user.level);
                    newAccount.setVip(result.user.vip);
                    newAccount.setNoticeSetting(result.privacy);
                    newAccount.setCityId(result.user.cityId);
                    newAccount.setCityName(result.user.cityName);
                    newAccount.setInviteCode(result.inviteCode);
                    newAccount.setCoin(result.coin);
                    newAccount.updateToLoginAccount();
                    //登录后保存业务及会话服务地址
                    BaseApplication.saveHost(BaseApplication.app, "biz", result.urls.business);
                    BaseApplication.saveHost(BaseApplication.app, "session", result.urls.session);
                    BaseApplication.app.refreshHost();
                    BaseApplication.sysTimeDifference = System.currentTimeMillis() - result.sysTime;
                    BaseApplication.app.initNeedChangeAccountCacheModule();
                    //更新上次登录帐号名
                    if (registerType == 1) {
                        AccountManager.getInstance().saveLastLoginAccountUserName(userName);
                    }
                    callComplete(controller, true);
                    
                    setMobclickAgentEvent("register_success", registerType);
                } catch (HttpException e) {
                    callFail(controller, e);
                    setMobclickAgentEvent("register_false", registerType);
                } catch (Exception e) {
                    // Both failure branches count register_false; here the event is recorded
                    // before the listener is told, the opposite order from the HTTP branch.
                    setMobclickAgentEvent("register_false", registerType);
                    callFail(controller, new ClientException("注册失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * Resets the password for a mobile number using a verification code. The new password is
     * hashed with the mobile number where login uses the user name, so it matches what login
     * computes when the user name is that mobile number.
     */
    public Controller findPassword(final Account account, final String mobile, final String passWord, final String verifyCode, final String countryCode,
            Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    String s;
                    if (TextUtils.isEmpty(passWord)) {
                        s = "";
                    } else {
                        s = MD5.md5(MD5.md5(passWord.toLowerCase() + mobile) + "!@#b%^&*9");
                    }
                    account.getRemoteUserStore().resetPassword(mobile, s, verifyCode, countryCode);
                    
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("找回密码失败"));
                }
            }
        });
        
        return controller;
    }
    
    public Controller getMyUserInfo(final Account account,
            Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The cache phase is reported at once with true, before the network call, so
                    // the listener is notified immediately; the server reply is then copied into
                    // the Account.
                    callCacheComplete(controller, true);
                    // Pets are read from result.pets here, whereas login reads result.user.pets.
                    // The like, fan, attention and share counts, the code and the active-day
                    // fields are set only by this method in this class.
                    UserInfoBean result = account.getRemoteUserStore().getUserInfo(account.getUid());

                    //更新Account对象内参数
                    account.setNickName(result.user.nickName);
                    account.setAvatar(result.user.icon);
                    account.setPets(result.pets);
                    account.setLevel(result.user.level);
                    account.setVip(result.user.vip);
                    account.setAddress(result.user.address);
                    account.setAge(result.user.age);
                    account.setGender(result.user.gender);
                    account.setLikeNum(result.likeNum);
                    account.setFansNum(result.fansNum);
                    account.setAttNum(result.attNum);
                    account.setShareCount(result.shareCount);
                    account.setSignText(result.user.signText);
                    account.setCode(result.code);
                    account.setCityId(result.user.cityId);
                    account.setCityName(result.user.cityName);
                    account.setActiveDay(result.activeDay);
                    account.setTodayActive(result.todayActive);
                    account.updateToLoginAccount();

                    
                    callComplete(controller, true);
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
     * Cache-then-network read of one user's profile: a cached entry is reported first, or
     * callCacheFail when there is none, and unless the caller has cancelled, the server copy
     * follows and is then saved under the same uid.
     */
    public Controller getUserInfo(final Account account, final long uid,
            Listener<UserInfoBean> listener) {
        final Controller controller = new Controller(account, listener, uid);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    UserInfoBean cache = account.getLocalUserStore().getUserInfo(uid);
                    if (cache != null) {
                        callCacheComplete(controller, cache);
                    } else {
                        callCacheFail(controller);
                    }

                    // isCancel is checked after the cache step, so a caller that cancels after
                    // seeing cached data skips the network request and gets no further callback.
                    if (!controller.isCancel()) {
                        UserInfoBean result = account.getRemoteUserStore().getUserInfo(uid);
                        // A null reply is treated as a failure and ends in the generic catch, so
                        // the cache keeps its previous entry.
                        if (result == null) {
                            throw new ClientException();
                        }
                        callComplete(controller, result);
                        // Saved under the requested uid, the same key the cache read above uses.
                        account.getLocalUserStore().saveUserInfo(result, uid);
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
     * Same cache-then-network pattern as getUserInfo, using the system-user entries of the local
     * and remote stores.
     */
    public Controller getSysUserInfo(final Account account, final long uid,
            Listener<SysUserInfoBean> listener) {
        final Controller controller = new Controller(account, listener, uid);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    SysUserInfoBean cache = account.getLocalUserStore().getSysUserInfo(uid);
                    if (cache != null) {
                        callCacheComplete(controller, cache);
                    } else {
                        callCacheFail(controller);
                    }

                    if (!controller.isCancel()) {
                        SysUserInfoBean result = account.getRemoteUserStore().getSysUserInfo(uid);
                        if (result == null) {
                            throw new ClientException();
                        }
                        callComplete(controller, result);
                        account.getLocalUserStore().saveSysUserInfo(result, uid);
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
     * Optimistic follow: AttentionEvent is posted before the request, and an UnAttentionEvent
     * reverses it if the request throws, so subscribers can receive both events within one call.
     */
    public Controller addFriend(final Account account, final UserBean user, final PetBean pet,
            Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, user, pet);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    EventBusUtil.getInstance().getCommonEventBus().post(new AttentionEvent(user));
                    // pet.id is read inside the try, so a null pet ends in the generic failure and
                    // also posts the reversing UnAttentionEvent.
                    long petId = pet.id;
                    account.getRemoteUserStore().addFriend(user.uid, petId);
                    
                    
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                    EventBusUtil.getInstance().getCommonEventBus().post(new UnAttentionEvent(user));
                } catch (Exception e) {
                    callFail(controller, new ClientException("添加好友失败"));
                    EventBusUtil.getInstance().getCommonEventBus().post(new UnAttentionEvent(user));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * Same optimistic follow as the overload above, without a pet id; both catch branches post the
     * reversing event.
     */
    public Controller addFriend(final Account account, final UserBean user,
            Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, user);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    EventBusUtil.getInstance().getCommonEventBus().post(new AttentionEvent(user));
                    account.getRemoteUserStore().addFriend(user.uid);
                    
                    
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                    EventBusUtil.getInstance().getCommonEventBus().post(new UnAttentionEvent(user));
                } catch (Exception e) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new UnAttentionEvent(user));
                    callFail(controller, new ClientException("添加好友失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * Mirror of addFriend: UnAttentionEvent goes out first, and AttentionEvent restores the follow
     * state if the request throws.
     */
    public Controller delFriend(final Account account, final UserBean user,
            Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, user);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    EventBusUtil.getInstance().getCommonEventBus().post(new UnAttentionEvent(user));
                    account.getRemoteUserStore().delFriend(user.uid);
                    
                    callComplete(controller, true);
                } catch (HttpException e) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new AttentionEvent(user));
                    callFail(controller, e);
                } catch (Exception e) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new AttentionEvent(user));
                    callFail(controller, new ClientException("删除好友失败"));
                }
            }
        });
        
        return controller;
    }
    
    
    /**
     * time is the paging cursor, and 0 asks for the first page. The cache is read only for the
     * first page when needCache is set, while the first page is saved whatever needCache was, so
     * later pages never read or write the cache.
     */
    public Controller getUserFanses(final Account account, final boolean needCache, final long uid, final long time, final int pageSize,
            Listener<GetUserFansesBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, uid, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        GetUserFansesBean cache = account.getLocalUserStore().getUserFanses(uid, time, pageSize);
                        if (cache != null) {
                            callCacheComplete(controller, cache);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    if (!controller.isCancel()) {
                        GetUserFansesBean result = account.getRemoteUserStore().getUserFanses(controller.getTag(), uid, time, pageSize);
                        // A reply whose fans list is null fails the call and leaves the cached
                        // first page as it was.
                        if (result == null || result.fans == null) {
                            throw new ClientException();
                        }
                        
                        callComplete(controller, result);
                        // The first page is saved under the same uid, time and pageSize used to
                        // read it back above.
                        if (time == 0) {
                            account.getLocalUserStore().saveUserFanses(result, uid, time, pageSize);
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
     * Same paging and cache rules as getUserFanses, for the users this uid follows; a null
     * attentions list fails the call.
     */
    public Controller getUserAttentions(final Account account, final boolean needCache, final long uid, final long time, final int pageSize,
            Listener<GetUserAttentionsBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, uid, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        GetUserAttentionsBean cache = account.getLocalUserStore().getUserAttentions(uid, time, pageSize);
                        if (cache != null) {
                            callCacheComplete(controller, cache);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    if (!controller.isCancel()) {
                        GetUserAttentionsBean result = account.getRemoteUserStore().getUserAttentions(controller.getTag(), uid, time, pageSize);
                        if (result == null || result.attentions == null) {
                            throw new ClientException();
                        }
                        callComplete(controller, result);
                        if (time == 0) {
                            account.getLocalUserStore().saveUserAttentions(result, uid, time, pageSize);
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
     * Optimistic edit: the new nick name is saved to the Account and announced with
     * AccountInfoChangeEvent before the server call, and on any exception the old name is saved
     * and announced again.
     */
    public Controller updateNickName(final Account account, final String nickName,
            Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, nickName);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                // Captured before the try so that both catch branches can restore it.
                String oldNickName = account.getNickName();
                try {
                    account.setNickName(nickName);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    account.getRemoteUserStore().updateNickName(nickName);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    account.setNickName(oldNickName);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callFail(controller, e);
                } catch (Exception e) {
                    account.setNickName(oldNickName);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callFail(controller, new ClientException("更新数据失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * The Account shows the local image at once, while the server receives iconUrl; after success
     * the Account keeps the local file URI, not iconUrl.
     */
    public Controller updateAvatar(final Account account, final String iconFilePath, final String iconUrl,
            Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, iconFilePath, iconUrl);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                String oldAvatar = account.getAvatar();
                try {
                    
                    account.setAvatar(Uri.fromFile(new File(iconFilePath)).toString());
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    account.getRemoteUserStore().updateAvatar(iconUrl);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    account.setAvatar(oldAvatar);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callFail(controller, e);
                } catch (Exception e) {
                    account.setAvatar(oldAvatar);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callFail(controller, new ClientException("更新数据失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * Same save, announce and restore-on-failure pattern as updateNickName, for gender.
     */
    public Controller updateGender(final Account account, final int gender,
            Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, gender);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                int oldGender = account.getGender();
                try {
                    account.setGender(gender);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    account.getRemoteUserStore().updateGender(gender);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    account.setGender(oldGender);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callFail(controller, e);
                } catch (Exception e) {
                    account.setGender(oldGender);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callFail(controller, new ClientException("更新数据失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * The display name is built as the province name, a space, and the city name, so province P
     * and city C give "P C". If no city is found for the id, the old name stays but cityId still
     * changes; both old values are restored on failure.
     */
    public Controller updateCity(final Account account, final int cityId,
            Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, cityId);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                String oldCityName = account.getCityName();
                int oldCityId = account.getCityId();
                try {
                    // Both lookups run synchronously on this worker thread, before anything on the
                    // Account is changed.
                    ProvinceBean provinceBean = BusinessControllers.getInstance().getProvinceByCityIdSync(cityId);
                    CityBean city = BusinessControllers.getInstance().getCityByIdSync(cityId);
                    if (city != null) {
                        account.setCityName(provinceBean.provinceName + " " + city.name);
                    }
                    account.setCityId(cityId);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    account.getRemoteUserStore().updateCity(cityId);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    account.setCityName(oldCityName);
                    account.setCityId(oldCityId);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callFail(controller, e);
                } catch (Exception e) {
                    account.setCityName(oldCityName);
                    account.setCityId(oldCityId);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callFail(controller, new ClientException("更新数据失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * Same save, announce and restore-on-failure pattern as updateNickName, for the signature
     * text.
     */
    public Controller updateSignText(final Account account, final String signText,
            Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, signText);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                String oldSignText = account.getSignText();
                try {
                    account.setSignText(signText);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    account.getRemoteUserStore().updateSignText(signText);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    account.setSignText(oldSignText);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callFail(controller, e);
                } catch (Exception e) {
                    account.setSignText(oldSignText);
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
                    callFail(controller, new ClientException("更新数据失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * Same restore-on-failure pattern, but no AccountInfoChangeEvent is posted, either for the
     * change or for the restore.
     */
    public Controller updateNoticeSetting(final Account account, final int noticeSetting,
            Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, noticeSetting);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                int oldNoticeSetting = account.getNoticeSetting();
                try {
                    account.setNoticeSetting(noticeSetting);
                    account.updateToLoginAccount();
                    account.getRemoteUserStore().updateNoticeSetting(noticeSetting);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    account.setNoticeSetting(oldNoticeSetting);
                    account.updateToLoginAccount();
                    callFail(controller, e);
                } catch (Exception e) {
                    account.setNoticeSetting(oldNoticeSetting);
                    account.updateToLoginAccount();
                    callFail(controller, new ClientException("更新数据失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * The listener receives only the address field of the reply; a null reply fails through the
     * generic catch.
     */
    public Controller getDeliveryAddress(final Account account,
            Listener<DeliveryAddressBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    GetDeliveryAddressBean address = account.getRemoteUserStore().getDeliveryAddress();
                    callComplete(controller, address.address);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("更新数据失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * Only after the server accepts the address does the local shop store's task-finish count go
     * up by one; if the server call throws, the count is left unchanged.
     */
    public Controller updateDeliveryAddress(final Account account, final String name, final String mobile, final String area, final String address, final String post,
            Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, name, mobile, area, address, post);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    account.getRemoteUserStore().updateDeliveryAddress(name, mobile, area, address, post);
                    account.getLocalShopStore().incremenTaskFinishCount(1);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("更新数据失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * Sends the latest sticky location, scaled the same way as in register; with no location event
     * yet it sends 0, 0 and an empty address.
     */
    public Controller updateLocation(final Account account,
            Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    ClientLocation clientLocation = null;
                    LocationChangeEvent locationChangeEvent = EventBusUtil.getInstance().getCommonEventBus().getStickyEvent(LocationChangeEvent.class);
                    if (locationChangeEvent != null) {
                        clientLocation = locationChangeEvent.clientLocation;
                    }

                    long lat = clientLocation == null ? 0 : (long) (clientLocation.latitude * 1E6);
                    long lng = clientLocation == null ? 0 : (long) (clientLocation.longitude * 1E6);
                    String addr = clientLocation == null ? "" : clientLocation.toString();
                    
                    account.getRemoteUserStore().updateLocation(lat, lng, addr);
                    
                    
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("上传经纬度失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * Blocks uid on the server only; no local list is changed and no event is posted here.
     */
    public Controller setBlack(final Account account, final long uid, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, uid);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    account.getRemoteUserStore().setBlack(uid);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("设置黑名单失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * Unblocks uid on the server only, with no local change and no event.
     */
    public Controller cancelBlack(final Account account, final long uid, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, uid);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    account.getRemoteUserStore().cancelBlack(uid);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("取消黑名单失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * Always asks the server for the requested page, passing pageNo and pageSize through as given,
     * and reports the reply unchanged.
     */
    public Controller getBlackList(final Account account, final boolean needCache, final int pageNo, final int pageSize,
            Listener<GetBlackUserList> listener) {
        final Controller controller = new Controller(account, listener, needCache, pageNo, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    GetBlackUserList result = account.getRemoteUserStore().getBlackList(pageNo, pageSize);
                    callComplete(controller, result);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        
        return controller;
    }
    
    //------------------------------------------------------------
    //三方绑定
    //------------------------------------------------------------
    
    public Controller inviteSinaFriend(final Account account, final String sinaAccessToken, final String sinaUid, 
            final String text, final String url, final String inviteLogo, Listener<Boolean> listener) {
        // The invitation body is a JSON object with the keys text, url and invite_logo. A positive
        // error_code fails the call and zero or below completes it; every exception, including an
        // HTTP one, goes to the single generic catch.
        final Controller controller = new Controller(account, listener, sinaAccessToken, sinaUid, text, url, inviteLogo);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("text", text);
                    jsonObject.put("url", url);
                    jsonObject.put("invite_logo", inviteLogo);
                    InviteSinaFriendBean result = account.getRemoteSinaStore().inviteFriend(sinaAccessToken, sinaUid, jsonObject.toString());
                    if (result.error_code > 0) {
                        callFail(controller, new ClientException());
                    } else {
                        callComplete(controller, true);
                    }
                } catch (Exception e) {
                    callFail(controller, new ClientException("邀请好友失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * Matches the user's mutual Sina friends against app users. Each friend becomes a
     * ContactUserBean whose account is the friend's id as a string; the list is uploaded, and the
     * matched users the server returns are moved to the front of that list.
     */
    public Controller syncSinaContacts(final Account account, final String sinaAccessToken, final String sinaUid, 
            final int page, final int count, Listener<List<ContactUserBean>> listener) {
        final Controller controller = new Controller(account, listener, sinaAccessToken, sinaUid, page, count);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // A LinkedList lets matched users be moved to the front with addFirst while
                    // unmatched friends stay behind them.
                    LinkedList<ContactUserBean> weiboContacts = new LinkedList<ContactUserBean>();
                    GetSinaFriendsBean result = account.getRemoteSinaStore()
                            .getBilateral(sinaAccessToken, sinaUid, page, count);
                    if (result.error_code > 0) {
                        callFail(controller, new ClientException());
                    } else {
                        List<SinaFriendBean> users = result.users;
                        // A page with no users still goes on to upload an empty list.
                        if (users != null && !users.isEmpty()) {
                            for (SinaFriendBean user : users) {
                                ContactUserBean weiboContactBean = new ContactUserBean();
                                weiboContactBean.name = user.name;
                                weiboContactBean.account = String.valueOf(user.id);
                                weiboContacts.add(weiboContactBean);
                            }
                        }
                        
                        //开始上传
                        UploadContactsBean weiboContactBeans = new UploadContactsBean();
                        weiboContactBeans.list = weiboContacts;
                        // Cancellation is checked before the upload and again after the matches
                        // are fetched; a cancelled call is failed with a ClientException instead
                        // of ending silently.
                        if (!controller.isCancel()) {
                            if (account.getRemoteUserStore().weiboContactsUserUpload(weiboContactBeans)) {
                                GetContactUsersBean contactUsers = account.getRemoteUserStore().getUploadWeiboContactsUser();
                                
                                if (!controller.isCancel() && contactUsers != null) {
                                    // Each server user takes the first local entry with the same
                                    // account and is moved to the front. For local [A(1), B(2),
                                    // C(3)] and server users with accounts 3 then 1, the result is
                                    // [user 1, user 3, B], so matches end up in reverse server
                                    // order.
                                    for (ContactUserBean contactUser : contactUsers.users) {
                                        Iterator<ContactUserBean> weiboContactsIterator = weiboContacts.iterator();
                                        while (weiboContactsIterator.hasNext()) {
                                            ContactUserBean weiboContact = weiboContactsIterator.next();
                                            if (contactUser.account.equals(weiboContact.account)) {
                                                weiboContactsIterator.remove();
                                                contactUser.name = weiboContact.name;
                                                // addFirst right after the iterator's remove is
                                                // allowed only because the loop breaks before the
                                                // iterator is used again; continuing would raise
                                                // ConcurrentModificationException.
                                                weiboContacts.addFirst(contactUser);
                                                break;
                                            }
                                        }
                                    }
                                    
                                    callComplete(controller, weiboContacts);
                                } else {
                                    callFail(controller, new ClientException());
                                }
                            } else {
                                callFail(controller, new ClientException());
                            }
                        } else {
                            callFail(controller, new ClientException());
                        }
                    }
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("同步联系人失败"));
                }
            }
        });
        
        return controller;
    }
    
    
    /**
     * Runs on AsyncExecutor directly instead of runToAsyncThread. Reading contacts needs the
     * READ_CONTACTS permission; without it the query throws a SecurityException, which reaches the
     * generic catch and fails the sync.
     */
    public Controller syncPhoneContacts(final Account account, final Context context, Listener<List<ContactUserBean>> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        AsyncExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    LinkedList<ContactUserBean> phoneContacts = new LinkedList<ContactUserBean>();
                    Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                    while(cursor != null && cursor.moveToNext()) {
                        // The cap is checked once per contact, before that contact's numbers are
                        // added, so the list can pass 100: with 99 entries, a contact with 3
                        // numbers brings it to 102, and the loop stops at the next contact.
                        if (phoneContacts.size() >= 100) {
                            break;
                        }
                        
                        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        // One phone query per contact, filtered by its id; a contact with no
                        // number adds nothing, and one with several numbers adds one entry per
                        // number under the same name.
                        Cursor phoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
                        while (phoneCursor != null && phoneCursor.moveToNext()) {
                            String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Empty numbers are skipped, so no entry with an empty account is
                            // uploaded from this list.
                            if (!TextUtils.isEmpty(phoneNumber)) {
                                ContactUserBean contactBean = new ContactUserBean();
                                contactBean.name = contactName;
                                contactBean.account = phoneNumber;
                                phoneContacts.add(contactBean);
                            }
                        }
                        if (phoneCursor != null && !phoneCursor.isClosed()) {
                            phoneCursor.close();
                        }
                    }
                    
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    
                    //开始上传
                    UploadContactsBean bean = new UploadContactsBean();
                    bean.list = phoneContacts;
                    if (!controller.isCancel()) {
                        if (account.getRemoteUserStore().phoneContactsUserUpload(bean)) {
                            GetContactUsersBean contactUsers = account.getRemoteUserStore().getUploadPhoneContactsUser();
                            
                            if (!controller.isCancel() && contactUsers != null) {
                                // Same front-moving match as syncSinaContacts, comparing server
                                // accounts with phone numbers exactly as read from the contacts,
                                // so differently formatted numbers do not match.
                                for (ContactUserBean contactUser : contactUsers.users) {
                                    Iterator<ContactUserBean> phoneContactsIterator = phoneContacts.iterator();
                                    while (phoneContactsIterator.hasNext()) {
                                        ContactUserBean phoneContact = phoneContactsIterator.next();
                                        if (contactUser.account.equals(phoneContact.account)) {
                                            phoneContactsIterator.remove();
                                            contactUser.name = phoneContact.name;
                                            phoneContacts.addFirst(contactUser);
                                            break;
                                        }
                                    }
                                }
                                
                                callComplete(controller, phoneContacts);
                            } else {
                                callFail(controller, new ClientException());
                            }
                        } else {
                            callFail(controller, new ClientException());
                        }
                    } else {
                        callFail(controller, new ClientException());
                    }
                    
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("同步联系人失败"));
                }
            }
        });
        
        return controller;
    }
    
    
    /**
     * Binds another login to the current account. A non-empty password is hashed with oauthAccount
     * the same way login hashes with the user name; an empty one is sent as an empty string.
     */
    public Controller accountBind(final Account account, final int type, final String oauthAccount, final String verifyCode, final String passWord, final String thirdName, final String token, final long expireTime, final String countryCode,
            Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, type, oauthAccount, verifyCode, passWord, token, expireTime);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    String s;
                    if (TextUtils.isEmpty(passWord)) {
                        s = "";
                    } else {
                        s = MD5.md5(MD5.md5(passWord.toLowerCase() + oauthAccount) + "!@#b%^&*9");
                    }
                    
                    account.getRemoteUserStore().accountBind(type, oauthAccount, verifyCode, s, thirdName, token, expireTime, countryCode);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("绑定失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * Removes the binding of this type and account on the server and reports true; nothing local
     * changes.
     */
    public Controller cancelAccountBind(final Account account, final int type, final String oauthAccount,
            Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, type, oauthAccount, type, oauthAccount);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    account.getRemoteUserStore().cancelAccountBind(type, oauthAccount);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("取消绑定失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * Completes with the accounts list of the reply; a null reply fails through the generic catch.
     */
    public Controller getBindAccountList(final Account account,
            Listener<List<BindAccount>> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    GetBindAccountsBean result = account.getRemoteUserStore().bindAccountList();
                    callComplete(controller, result.accounts);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("获取数据失败"));
                }
            }
        });
        
        return controller;
    }
    
    
    //------------------------------------------------------------
    //资产信息------------------------------------------------------------
    //------------------------------------------------------------
    
    public Controller getUserWealth(final Account account,
            Listener<UserWealthBean> listener) {
        // Passes the server's wealth reply through unchanged, with no cache step and no null
        // check.
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    UserWealthBean result = account.getRemoteUserStore().getUserWealth();
                    callComplete(controller, result);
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
     * Unlike most methods here, callStart runs on the worker thread inside the runnable rather
     * than before queuing. A null reply or a null user list fails the call.
     */
    public Controller getRecommendUsers(final Account account, final int pageNo, final int pageSize,
            Listener<GetRecommendUsersBean> listener) {
        final Controller controller = new Controller(account, listener, pageNo, pageSize);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    callStart(controller);
                    GetRecommendUsersBean result = account.getRemoteUserStore().getRecommendUsers(pageNo, pageSize);
                    if (result == null || result.users == null) {
                        throw new ClientException();
                    }
                    
                    callComplete(controller, result);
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
     * Collects each user's uid in list order and follows them all in one request; a null or empty
     * list sends an empty id list.
     */
    public Controller attentionUsers(final Account account, final List<UserBean> users,
            Listener<GetRecommendUsersBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    List<Long> userIds = new ArrayList<Long>();
                    if (users != null && !users.isEmpty()) {
                        for (UserBean user : users) {
                            userIds.add(user.uid);
                        }
                    }
                    account.getRemoteUserStore().attentionUsers(userIds);
                    
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("操作失败"));
                }
            }
        });
        
        return controller;
    }
    
    
    /**
     * The user's own posts, with the same first-page cache rules as getUserFanses; a null postList
     * fails the call.
     */
    public Controller getMyPosts(final Account account, final boolean needCache, final long time, final int pageSize,
            Listener<GetMyPostsBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        GetMyPostsBean cache = account.getLocalUserStore().getMyPosts(time, pageSize);
                        if (cache != null) {
                            callCacheComplete(controller, cache);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    if (!controller.isCancel()) {
                        GetMyPostsBean result = account.getRemoteUserStore().getMyPosts(time, pageSize);
                        if (result == null || result.postList == null) {
                            throw new ClientException();
                        }
                        
                        callComplete(controller, result);
                        if (time == 0) {
                            account.getLocalUserStore().saveMyPosts(result, time, pageSize);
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
    
    
    //------------------------------------------------------------
    //我的收藏
    //------------------------------------------------------------
    public Controller getMyCollectList(final Account account, final boolean needCache, final long time, final int pageSize,
            Listener<GetMyCollectsBean> listener) {
        // Differs from getMyPosts in one step: when the cache is not read, because time is not 0
        // or needCache is false, callCacheFail is still reported before the network request.
        final Controller controller = new Controller(account, listener, needCache, time, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        GetMyCollectsBean cache = account.getLocalUserStore().getMyCollects(time, pageSize);
                        if (cache != null) {
                            callCacheComplete(controller, cache);
                        } else {
                            callCacheFail(controller);
                        }
                    } else {
                        callCacheFail(controller);
                    }
                    
                    if (!controller.isCancel()) {
                        GetMyCollectsBean result = account.getRemoteUserStore().getMyCollectList(time, pageSize);
                        if (result == null || result.collectList == null) {
                            throw new ClientException();
                        }
                        
                        callComplete(controller, result);
                        if (time == 0) {
                            account.getLocalUserStore().saveMyCollects(result, time, pageSize);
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
     * AddCollectEvent is posted before the request and is not reversed when it fails. The listener
     * gets the server's boolean, so a false answer still completes rather than fails.
     */
    public Controller collect(final Account account, final int type, final long targetId,
            Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    EventBusUtil.getInstance().getCommonEventBus().post(new AddCollectEvent());
                    callComplete(controller, account.getRemoteUserStore().collect(type, targetId));
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("操作失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * Mirror of collect: DeleteCollectEvent goes out first, and the server's boolean is passed to
     * the listener.
     */
    public Controller cancelCollect(final Account account, final int type, final long targetId,
            Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    EventBusUtil.getInstance().getCommonEventBus().post(new DeleteCollectEvent());
                    callComplete(controller, account.getRemoteUserStore().cancelCollect(type, targetId));
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("操作失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * Removes several collects in one request, sending each collect's id in list order; unlike
     * collect and cancelCollect, no collect event is posted.
     */
    public Controller cancelCollects(final Account account, final List<CollectBean> collects,
            Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    List<Long> ids = new ArrayList<Long>();
                    if (collects != null && !collects.isEmpty()) {
                        for (CollectBean collect : collects) {
                            ids.add(collect.id);
                        }
                    }
                    account.getRemoteUserStore().cancelCollects(ids);
                    
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("操作失败"));
                }
            }
        });
        
        return controller;
    }
    
    /**
     * Searches users by keyword one page at a time; a null reply or user list fails the call, and
     * nothing is cached.
     */
    public Controller getUserByKeyword(final Account account, final String keyword, final int pageNum, final int pageSize,
            Listener<UserListBean> listener) {
        final Controller controller = new Controller(account, listener, keyword, pageNum, pageSize);
        callStart(controller);
        runToAsyncThread(new Runnable() {

            @Override
            public void run() {
                try {
                    UserListBean result = account.getRemoteUserStore().getUserByKeyword(keyword, pageNum, pageSize);
                    if (result == null || result.users == null) {
                        throw new ClientException();
                    }
                    
                    callComplete(controller, result);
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
