/*
 * Application that sets up Fresco, the beep sound and VCamera at startup, then subscribes itself
 * to the message and common event buses. Session-ending events (passive logout, admin kick,
 * password expiry, disabled account) end in logout, which unregisters push, clears the login
 * account and returns to StartActivity. A token expiry instead stops the socket, logs in again and
 * restarts it. Chat and push messages beep or vibrate according to account settings and post a
 * notification, and coin events show an AddCoinToast. The onEventMainThread methods have no
 * callers here; they get events through the registration in onCreate.
 */
package callara.client.android.petstar;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v4.app.NotificationCompat;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.android.tpush.XGPushManager;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AccountUnEnableEvent;
import callara.client.android.library.events.AdminKickEvent;
import callara.client.android.library.events.PasswordExpireEvent;
import callara.client.android.library.events.ReceiveCoinEvent;
import callara.client.android.library.events.TokenExpireEvent;
import callara.client.android.library.events.message.PassiveLogoutEvent;
import callara.client.android.library.events.message.ReceiveMessageEvent;
import callara.client.android.library.events.push.ReceivePushMessageEvent;
import callara.client.android.library.socket.bean.ReceiveCoinRequestBody;
import callara.client.android.petstar.ui.login.LauncherActivity;
import callara.client.android.petstar.ui.login.LoginActivity;
import callara.client.android.petstar.ui.login.StartActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.publicview.AddCoinToast;
import callara.client.android.uilibrary.ClientApplication;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.Helper;
import callara.client.android.utils.android.ActivitiesHelper;
import callara.client.android.utils.android.BeepManager;
import callara.client.android.video.camera.VCamera;

public class PetstarApplication extends ClientApplication {

    private BeepManager mBeepManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco has to be initialized before any of its image views are used, so it runs right
        // after super.onCreate.
        Fresco.initialize(this);
        // Any exception during registration is caught and ignored. In that case the handlers below
        // may be registered on only one bus, or on neither.
        try {
            EventBusUtil.getInstance().getMessageEventBus().register(this);
            EventBusUtil.getInstance().getCommonEventBus().register(this);
        } catch (Exception e) {
        }
        // The raw beep resource is opened as a file descriptor and given to one BeepManager, which
        // both message handlers share.
        AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
        mBeepManager = new BeepManager(this, file);
        initVCameraLib();
    }
    
    private  void initVCameraLib() {
        VCamera.initialize(this);
    }

    @Override
    public String getTmpDirName() {
        return "youchong";
    }

    @Override
    public void logout() {
        // super.logout runs first, then the push unregistration and the clearing of the login
        // account, and only after that the screen reset.
        super.logout();
        
        XGPushManager.unregisterPush(this.getApplicationContext());
        AccountManager.getInstance().clearLoginAccount();

        // The relaunch is skipped when StartActivity is already on top, so a second copy is not
        // stacked. closeExcept is given StartActivity.class as the class to keep.
        if (!(ActivitiesHelper.getInstance().getTopActivity() instanceof StartActivity)) {
            StartActivity.launch(this);
            ActivitiesHelper.getInstance().closeExcept(StartActivity.class);
        }
    }

    /**
     * Each clear*Auth helper removes the stored ShareSDK authorization for its platforms, and only
     * when isValid() reports one.
     */
    private void clearQQAuth() {
        Platform platform = ShareSDK.getPlatform(this, QZone.NAME);
        if (platform.isValid()) {
            platform.removeAccount();
        }
        platform = ShareSDK.getPlatform(this, QQ.NAME);
        if (platform.isValid()) {
            platform.removeAccount();
        }
    }

    private void clearWeiBoAuth() {
        Platform platform = ShareSDK.getPlatform(this, SinaWeibo.NAME);
        if (platform.isValid()) {
            platform.removeAccount();
        }
    }

    private void clearWechatAuth() {
        Platform platform = ShareSDK.getPlatform(this, Wechat.NAME);
        if (platform.isValid()) {
            platform.removeAccount();
        }
    }

    @Override
    protected void uncaughtWxception(Throwable ex) {

    }
    
    /**
     * 被迫登出
     */
    public void onEventMainThread(PassiveLogoutEvent event) {
        // The server-side logout runs with a null listener, so its outcome is not observed before
        // the local logout.
        ToastUtils.show(this, "账号已在其他地方登录");
        Account account = AccountManager.getInstance().getLoginAccount();
        UserController.getInstance().logout(account, null);
        logout();
    }
    
    /**
     * 管理员踢出
     */
    public void onEventMainThread(AdminKickEvent event) {
    	// The kick message comes from event.content and is shown as the toast text before the same
    	// logout sequence as a passive logout.
    	ToastUtils.show(this, event.content);
        Account account = AccountManager.getInstance().getLoginAccount();
        UserController.getInstance().logout(account, null);
        logout();
    }

    /**
     * 密码过期
     */
    public void onEventMainThread(PasswordExpireEvent event) {
        // Logout is skipped when LoginActivity is already on top, so a user already on the login
        // screen is not sent back to StartActivity.
        if (!(ActivitiesHelper.getInstance().getTopActivity() instanceof LoginActivity)) {
            logout();
        }
    }

    /**
     * 账号被冻结
     */
    public void onEventMainThread(AccountUnEnableEvent event) {
        // The same check as for password expiry applies to a disabled account.
        if (!(ActivitiesHelper.getInstance().getTopActivity() instanceof LoginActivity)) {
            logout();
        }
    }

    /**
     * 令牌过期
     */
    public void onEventMainThread(TokenExpireEvent event) {
        // The socket is stopped before relogin and restarted in onComplete. The Boolean result is
        // not checked before the restart.
        MessagePushController.getInstance().stopConnect();
        UserController.getInstance().relogin(event.account,
                new Listener<Boolean>() {

                    @Override
                    public void onComplete(Controller controller, Boolean result,
                            Object... otherResults) {
                        MessagePushController.getInstance().restartConnect("重新登录了，需要重连Socket");
                    }
                });
    }

    /**
     * 消息通知
     */
    public void onEventMainThread(ReceiveMessageEvent event) {
        Account account = AccountManager.getInstance().getLoginAccount();
        // The beep and vibration follow the account's own flags and play even in the foreground,
        // but a notification is built only when the app is in the background.
        if (account.isShowNotice()) {
            mBeepManager.playBeepSoundAndVibrate(account.isShowNoticeHasSound(),
                    account.isShowNoticeHasVibrate());
            boolean backstage = Helper.isBackground(getApplicationContext());
            try {
                if (backstage) {
                    String lastmsg = "";
                    // Type 1 shows the message text, and types 2 to 6 show a fixed label. Any
                    // other type leaves lastmsg empty, so for a user "nick" the text is "nick:";
                    // for type 3 it is "nick:语音消息".
                    if (event.messageModel.type == 1) {
                        lastmsg = event.messageModel.msg;
                    } else if (event.messageModel.type == 2) {
                        lastmsg = "图片消息";
                    } else if (event.messageModel.type == 3) {
                        lastmsg = "语音消息";
                    } else if (event.messageModel.type == 4) {
                        lastmsg = "视频消息";
                    } else if (event.messageModel.type == 5) {
                        lastmsg = "位置消息";
                    } else if (event.messageModel.type == 6) {
                        lastmsg = "资讯消息";
                    }
                    UserBean user = event.messageModel.getUser();
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                    builder.setContentTitle("有宠");
                    builder.setContentText(user.nickName + ":" + lastmsg);
                    builder.setSmallIcon(R.drawable.ic_launcher);
                    Intent resultIntent = new Intent(this, MainActivity.class);
                    // This handler uses request code 0x901 and the push handler uses 0x900, which
                    // keeps the two PendingIntents apart. FLAG_UPDATE_CURRENT reuses an existing
                    // one and updates it.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(
                            getApplicationContext(), 0x901, resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(resultPendingIntent);
                    // Both handlers notify with the same id, so a new chat or push notification
                    // replaces whichever one is showing.
                    nm.notify(0x899, builder.build());
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Unlike chat messages, push messages post a notification even when the app is in the
     * foreground, take their title and text from the event, and open LauncherActivity.
     */
    public void onEventMainThread(ReceivePushMessageEvent event) {
        Account account = AccountManager.getInstance().getLoginAccount();
        if (account.isShowNotice()) {
            mBeepManager.playBeepSoundAndVibrate(account.isShowNoticeHasSound(),
                    account.isShowNoticeHasVibrate());
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                builder.setContentTitle(event.title);
                builder.setContentText(event.content);
                builder.setSmallIcon(R.drawable.ic_launcher);
                Intent resultIntent = new Intent(this, LauncherActivity.class);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(
                        getApplicationContext(), 0x900, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);
                nm.notify(0x899, builder.build());
            } catch (Exception e) {
            }
        }
    }
    
    public void onEventMainThread(ReceiveCoinEvent event) {
    	ReceiveCoinRequestBody body = event.message;
    	// A coin event without a message body is ignored.
    	if (body != null) {
	    	AddCoinToast coinToast = new AddCoinToast();
	    	coinToast.show(body.message,body.score);
    	}
    }
}
