/*
 * Robolectric tests of logging in from StartActivity. They cover a successful login to
 * MainActivity, and local checks of phone and password reported as toasts. They also cover server
 * refusals and a failing network that leave the user on the screen, and the update check that runs
 * when the login screen opens. Tests that change the served version restore it in finally blocks.
 */
package callara.client.android.petstar.ui.login;

import static callara.client.android.petstar.ui.login.SignUpSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.AccountManager;
import callara.client.android.petstar.DLService;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.standin.Catalogue;
import callara.client.android.standin.State;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static LoginActivity loginScreen() throws Exception {
        // Stage.servers() is called before any screen starts, so the test servers exist when the
        // app first asks them.
        Stage.servers();
        StartActivity start = Stage.start(StartActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        Stage.click(start, R.id.login_button);
        return Stage.next(start, LoginActivity.class);
    }

    /** Types the phone and password, taps log in and waits for the outcome; returns the toast. */
    private static String logIn(LoginActivity login, String phone, String password) throws Exception {
        // Clearing earlier toasts lets a null result mean no toast was shown at all.
        ShadowToast.reset();
        type(login, R.id.username_edit, phone);
        type(login, R.id.password_edit, password);
        Stage.click(login, R.id.login_button);
        // Login ends either in a toast or in a started activity; waiting for either covers both
        // success and failure.
        Stage.until(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(login).peekNextStartedActivity() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void logsInWithPhoneAndPasswordToTheMainScreen() throws Exception {
        State.User user = Stage.user("13811110001", "secret1", "Li");
        LoginActivity login = loginScreen();
        // A success shows no toast, opens MainActivity and makes the created user the logged-in
        // account.
        assertNull(logIn(login, "13811110001", "secret1"));
        Stage.next(login, MainActivity.class);
        assertEquals(user.uid, AccountManager.getInstance().getLoginAccount().getUid());
        // the next login screen offers the last phone number
        assertEquals("138 1111 0001", Stage.text(loginScreen(), R.id.username_edit));
    }

    @Test
    public void checksTheInputBeforeAsking() throws Exception {
        LoginActivity login = loginScreen();
        // Checks run in this order: empty phone, phone length, phone format, empty password, then
        // a password length of 6 to 16.
        assertEquals("手机号码不能为空", logIn(login, "", "secret1"));
        assertEquals("手机号码位数不对", logIn(login, "1381111000", "secret1"));
        assertEquals("请填写正确的手机号", logIn(login, "12811110001", "secret1"));
        assertEquals("密码不能为空", logIn(login, "13811110002", ""));
        assertEquals("密码必须为6-16位", logIn(login, "13811110002", "12345"));
        // Chinese characters typed into the password are dropped
        type(login, R.id.password_edit, "密码secret1");
        assertEquals("secret1", Stage.text(login, R.id.password_edit));
    }

    @Test
    public void showsWhatTheServerSaysAndStaysOnTheScreen() throws Exception {
        Stage.user("13811110003", "secret1", "Zhou");
        LoginActivity login = loginScreen();
        assertEquals("账号未注册", logIn(login, "13811110004", "secret1"));
        // a wrong password (4102) does not log out the login screen itself
        assertEquals("登陆密码错误", logIn(login, "13811110003", "secret2"));
        // Takes the API down so the request fails; the finally block restores it so other tests
        // reach it.
        Stage.servers().api.down = true;
        try {
            assertEquals("您的网络不给力,请检查网络", logIn(login, "13811110003", "secret1"));
        } finally {
            Stage.servers().api.down = false;
        }
        // After all three failures the screen is still open, nothing was started and the account
        // is still the visitor one.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(AccountManager.getInstance().getLoginAccount().isVistor());
    }

    @Test
    public void aForcedUpdateDownloadsThePackageAndClosesTheScreen() throws Exception {
        Catalogue.Version version = Stage.servers().state.catalogue.version;
        int versionCode = version.versionCode;
        int minVersionCode = version.minVersionCode;
        // Raising both the version and the minimum above the current code makes the update forced.
        version.versionCode = versionCode + 1;
        version.minVersionCode = versionCode + 1;
        version.version = "1.0.1";
        LoginActivity login;
        try {
            login = loginScreen();
            // Waits for the update dialog before the served version is restored.
            Stage.until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            version.versionCode = versionCode;
            version.minVersionCode = minVersionCode;
        }
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("升级到1.0.1", dialog.getTitleView().getText().toString());
        // Accepting a forced update finishes the login screen and starts DLService with the
        // download.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(login.isFinishing());

        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DLService.class.getName(), download.getComponent().getClassName());
        // Robolectric only records started services, so the service is built and handed the intent
        // here; the test then waits for the package file to appear.
        Robolectric.buildService(DLService.class, download).create().startCommand(0, 1);
        File apk = new File(BaseApplication.app.getDownloadTmpDir(), "petstar-1.0.0.apk");
        Stage.until(apk::isFile);
    }

    @Test
    public void anUpdateFoundAfterLeavingTheScreenAsksNothing() throws Exception {
        Catalogue.Version version = Stage.servers().state.catalogue.version;
        int versionCode = version.versionCode;
        // Only the version is raised, not the minimum; the screen is then closed from the title
        // bar's left button.
        version.versionCode = versionCode + 1;
        try {
            LoginActivity login = loginScreen();
            Stage.click(login, R.id.title_bar_left);
            assertTrue(login.isFinishing());
            // Waits 1.5 s past closing, which gives the check time to return, and then expects no
            // dialog to have been shown.
            long answered = System.currentTimeMillis() + 1500;
            Stage.until(() -> System.currentTimeMillis() > answered);
        } finally {
            version.versionCode = versionCode;
        }
        assertNull(ShadowDialog.getLatestDialog());
    }
}
