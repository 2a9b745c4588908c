package callara.client.android.petstar.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import callara.client.android.library.account.AccountManager;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void logsInWithPhoneAndPasswordToTheMainScreen() throws Exception {
        State.User user = Stage.user("13811110001", "secret1", "Li");
        StartActivity start = Stage.start(StartActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        Stage.click(start, R.id.login_button);
        LoginActivity login = Stage.next(start, LoginActivity.class);
        ((EditText) login.findViewById(R.id.username_edit)).setText("13811110001");
        ((EditText) login.findViewById(R.id.password_edit)).setText("secret1");
        Stage.click(login, R.id.login_button);
        Stage.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        Stage.next(login, MainActivity.class);
        assertEquals(user.uid, AccountManager.getInstance().getLoginAccount().getUid());
        assertEquals("13811110001", AccountManager.getInstance().getLastLoginAccountUserName());
    }
}
