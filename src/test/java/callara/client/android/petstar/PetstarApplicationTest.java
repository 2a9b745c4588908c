/*
 * Covers what the application does when the servers push or answer something. That includes a chat
 * arriving while the app is in the background, a push-service message, coins, being logged out by
 * the server, and expired sessions. connect() logs in, opens the main screen and then starts the
 * message service rule. Each test triggers the server side or a broadcast and polls with
 * Stage.until for a notification, a toast or the visitor account. assertLoggedOut checks both the
 * screen started and the login state.
 */
package callara.client.android.petstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.tencent.android.tpush.XGPushBaseReceiver;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.ui.login.LauncherActivity;
import callara.client.android.petstar.ui.login.StartActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.standin.State;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** What the application does for what the servers push or answer: notification and beep, coins, kicks, expired sessions. */
@RunWith(RobolectricTestRunner.class)
public class PetstarApplicationTest {

    /**
     * Only the tests that call connect() start the service; the push-broadcast and session tests
     * do without it.
     */
    @Rule
    public final ChatStage.MessageService messageService = new ChatStage.MessageService();

    /**
     * The main screen is started before the service, so the service connects while the app already
     * shows it.
     */
    private MainActivity connect(String mobile) throws Exception {
        Stage.login(mobile, "Me");
        MainActivity main = Stage.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        messageService.start();
        return main;
    }

    @Test
    public void aMessageWhileInTheBackgroundBeepsAndNotifies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        connect("13900000511");
        // what the player finds in the beep file: a sound longer than the test waits
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The player the app creates for the beep is captured here so its state can be checked at
        // the end.
        MediaPlayer[] beep = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beep[0] = player);
        // Marking the app's process as background routes the incoming chat to a notification and a
        // beep.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 0, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        // Another user on its own socket sends the chat that the logged-in user receives.
        ChatStage.Peer friend = new ChatStage.Peer("Friend");
        friend.say(AccountManager.getInstance().getLoginAccount().getUid(), "psst");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Stage.until(() -> shadowOf(notifications).getNotification(0x899) != null);
        Notification notification = shadowOf(notifications).getNotification(0x899);
        // The text is the sender's nickname and the message joined by a colon, and tapping it
        // opens the main screen.
        assertEquals("Friend:psst", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The 60000 ms duration from the media info provider keeps the beep from finishing, so it
        // is still STARTED.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(beep[0]).getState());
    }

    @Test
    public void aPushedTextMessageShowsANotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Stage.login("13900000515", "Me");
        // The broadcast goes only to this app's package; its title and content extras become the
        // notification, which opens the launcher screen rather than the main one.
        app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
                .putExtra("title", "宠物节").putExtra("content", "今晚八点开抢"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Stage.until(() -> shadowOf(notifications).getNotification(0x899) != null);
        Notification notification = shadowOf(notifications).getNotification(0x899);
        assertEquals("宠物节", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("今晚八点开抢", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void earnedCoinsShowAToast() throws Exception {
        connect("13900000512");
        // A coin push with its label and an amount of 5; the toast shows the label and the amount
        // as "+5".
        Stage.servers().messages.pushCoin(AccountManager.getInstance().getLoginAccount().getUid(), "每日签到", 5);
        Stage.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("每日签到", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.content)).getText().toString());
        assertEquals("+5", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void kickedOutWhenLoggedInElsewhereOrByAnAdministrator() throws Exception {
        connect("13900000513");
        // A passive logout shows the fixed toast and ends on the start screen; the test then
        // connects a second user for the admin kick, whose reason text becomes the toast.
        Stage.servers().messages.passiveLogout(AccountManager.getInstance().getLoginAccount().getUid());
        Stage.until(() -> "账号已在其他地方登录".equals(ShadowToast.getTextOfLatestToast()));
        assertLoggedOut();

        connect("13900000514");
        Stage.servers().messages.adminKick(AccountManager.getInstance().getLoginAccount().getUid(), "违规发言");
        Stage.until(() -> "违规发言".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AccountManager.getInstance().getLoginAccount().isVistor());
    }

    @Test
    public void anExpiredSessionLogsInAgainUnlessThePasswordChangedOrTheAccountIsDisabled() throws Exception {
        // Three cases in a row. A plain expiry logs in again with a new key the server knows, for
        // the same uid. With the password changed, that login fails and the app logs out. A
        // disabled account is logged out too.
        State state = Stage.servers().state;
        Stage.login("13877770003", "Qian");
        Account account = AccountManager.getInstance().getLoginAccount();
        String session = account.getSessionKey();
        state.expireSessions(account.getUid());
        // Any request made with the expired key triggers the handling; the empty listener ignores
        // its result.
        UserController.getInstance().getMyUserInfo(account, new Listener<Boolean>() { });
        Stage.until(() -> {
            String now = AccountManager.getInstance().getLoginAccount().getSessionKey();
            return !session.equals(now) && state.sessionUser(now) != null;
        });
        assertEquals(account.getUid(), AccountManager.getInstance().getLoginAccount().getUid());

        // Changing the stored password makes the app's saved login fail, so the relogin cannot
        // renew the session.
        state.account(1, "13877770003").password = "changed elsewhere";
        state.expireSessions(account.getUid());
        UserController.getInstance().getMyUserInfo(account, new Listener<Boolean>() { });
        Stage.until(() -> AccountManager.getInstance().getLoginAccount().isVistor());
        assertLoggedOut();

        Stage.login("13877770004", "Qian");
        state.user(state.account(1, "13877770004").uid).disabled = true;
        state.expireSessions(state.account(1, "13877770004").uid);
        UserController.getInstance().getMyUserInfo(AccountManager.getInstance().getLoginAccount(), new Listener<Boolean>() { });
        Stage.until(() -> AccountManager.getInstance().getLoginAccount().isVistor());
        assertLoggedOut();
    }

    /** The app is back on the start screen, logged out. */
    private static void assertLoggedOut() {
        // Takes the next recorded activity start, which must be the start screen that the logout
        // opened.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AccountManager.getInstance().getLoginAccount().isVistor());
    }
}
