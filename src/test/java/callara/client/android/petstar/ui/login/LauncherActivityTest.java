/*
 * Covers what the launcher does on start. With no stored login it finishes at once and opens the
 * guide and the start screen. With a stored login it logs in again and opens the main screen, and
 * falls back to the start screen when the server rejects the stored password. launch() starts the
 * launcher from the package's launcher intent, waits until it finishes and drains the intents it
 * started into short class names, so each test can compare the screens that were opened.
 */
package callara.client.android.petstar.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.guide.GuideActivity;
import callara.client.android.petstar.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Resolves the package's launcher intent and fails unless it targets LauncherActivity.
     */
    private static Intent launchIntent() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        return launch;
    }

    /** Starts the launcher, waits until it has moved on; the screens it started, the latest first. */
    private static List<String> launch() throws Exception {
        LauncherActivity launcher = Stage.start(LauncherActivity.class, launchIntent());
        Stage.until(launcher::isFinishing);
        List<String> started = new ArrayList<String>();
        for (Intent next = shadowOf(launcher).getNextStartedActivity(); next != null; next = shadowOf(launcher).getNextStartedActivity()) {
            // The greedy pattern keeps only the text after the last dot, so
            // .ui.login.StartActivity becomes StartActivity.
            started.add(next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }
        return started;
    }

    @Test
    public void withNoStoredLoginTheStartScreenOpensUnderTheGuide() throws Exception {
        LauncherActivity launcher = Stage.start(LauncherActivity.class, launchIntent());
        // Without a stored login, the launcher is already finishing when start returns.
        assertTrue(launcher.isFinishing());

        GuideActivity guide = Stage.next(launcher, GuideActivity.class);
        StartActivity start = Stage.next(launcher, StartActivity.class);
        assertNotNull(start.findViewById(R.id.login_button));
        assertNotNull(start.findViewById(R.id.register_button));
        // the guide's last page closes it
        ((ViewPager) guide.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        Stage.until(() -> guide.findViewById(R.id.done) != null);
        Stage.click(guide, R.id.done);
        assertTrue(guide.isFinishing());

        // the guide shows once per version
        assertEquals(Collections.singletonList("StartActivity"), launch());
    }

    @Test
    public void aStoredLoginLogsInAgainToTheMainScreen() throws Exception {
        // The old session key is kept to show that the launch obtained a new one.
        long uid = Stage.login("13855550001", "Feng").getUid();
        String session = AccountManager.getInstance().getLoginAccount().getSessionKey();
        assertEquals(Arrays.asList("GuideActivity", "MainActivity"), launch());
        Account account = AccountManager.getInstance().getLoginAccount();
        assertEquals(uid, account.getUid());
        assertNotEquals(session, account.getSessionKey());
        // The server maps the new key to the same uid, so the relogin really reached it.
        assertEquals(uid, Stage.servers().state.sessionUser(account.getSessionKey()).uid);
    }

    @Test
    public void aFailedReloginStillOpensTheMainScreenExceptForAChangedPassword() throws Exception {
        Stage.login("13855550002", "Chu");
        // down is reset in finally, so a failed assertion does not leave the server unreachable
        // for later steps.
        Stage.servers().api.down = true;
        try {
            // Index 1 is the main screen even though the relogin failed; index 0 is not checked
            // here.
            assertEquals("MainActivity", launch().get(1));
        } finally {
            Stage.servers().api.down = false;
        }
        assertEquals("您的网络不给力,请检查网络", ShadowToast.getTextOfLatestToast());
        // The stored account keeps its uid after the network failure.
        assertEquals(Stage.servers().state.account(1, "13855550002").uid, AccountManager.getInstance().getLoginAccount().getUid());

        // the password was changed elsewhere (4102): back to the start screen, logged out
        Stage.servers().state.account(1, "13855550002").password = "another hash";
        List<String> started = launch();
        // The list itself is the failure message, so a failure shows which screens were started.
        assertTrue(started.toString(), started.contains("StartActivity") && !started.contains("MainActivity"));
        assertEquals("登陆密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(AccountManager.getInstance().getLoginAccount().isVistor());
    }
}
