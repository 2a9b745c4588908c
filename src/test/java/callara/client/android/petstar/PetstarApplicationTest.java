package callara.client.android.petstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.socket.LongPollingService;
import callara.client.android.petstar.ui.login.StartActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PetstarApplicationTest {

    /** Logs a new user in on the main screen. */
    private static MainActivity mainScreen(String mobile) throws Exception {
        Stage.login(mobile, "Qian");
        return Stage.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** The app is back on the start screen, logged out. */
    private static void assertLoggedOut() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AccountManager.getInstance().getLoginAccount().isVistor());
    }

    @Test
    public void theMessageServerLogsOutWhoLoggedInElsewhereOrWasKicked() throws Exception {
        State state = Stage.servers().state;
        MainActivity main = mainScreen("13877770001");
        // the message service the main screen starts
        ServiceController<LongPollingService> service = Robolectric.buildService(LongPollingService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        try {
            Stage.until(() -> MessagePushController.getInstance().isLogin());
            Stage.servers().messages.passiveLogout(state.account(1, "13877770001").uid);
            Stage.until(() -> "账号已在其他地方登录".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(main.isFinishing());
            assertLoggedOut();

            mainScreen("13877770002");
            Stage.until(() -> MessagePushController.getInstance().isLogin());
            Stage.servers().messages.adminKick(state.account(1, "13877770002").uid, "因违规被管理员请出");
            Stage.until(() -> "因违规被管理员请出".equals(ShadowToast.getTextOfLatestToast()));
            assertLoggedOut();
        } finally {
            service.destroy();
        }
    }

    @Test
    public void anExpiredSessionLogsInAgainUnlessThePasswordChangedOrTheAccountIsDisabled() throws Exception {
        State state = Stage.servers().state;
        mainScreen("13877770003");
        Account account = AccountManager.getInstance().getLoginAccount();
        String session = account.getSessionKey();
        state.expireSessions(account.getUid());
        UserController.getInstance().getMyUserInfo(account, new Listener<Boolean>() { });
        // (each request the main screen had under way when the session ended may log in again)
        Stage.until(() -> {
            String now = AccountManager.getInstance().getLoginAccount().getSessionKey();
            return !session.equals(now) && state.sessionUser(now) != null;
        });
        assertEquals(account.getUid(), AccountManager.getInstance().getLoginAccount().getUid());

        state.account(1, "13877770003").password = "changed elsewhere";
        state.expireSessions(account.getUid());
        UserController.getInstance().getMyUserInfo(account, new Listener<Boolean>() { });
        Stage.until(() -> AccountManager.getInstance().getLoginAccount().isVistor());
        assertLoggedOut();

        mainScreen("13877770004");
        state.user(state.account(1, "13877770004").uid).disabled = true;
        state.expireSessions(state.account(1, "13877770004").uid);
        UserController.getInstance().getMyUserInfo(AccountManager.getInstance().getLoginAccount(), new Listener<Boolean>() { });
        Stage.until(() -> AccountManager.getInstance().getLoginAccount().isVistor());
        assertLoggedOut();
    }
}
