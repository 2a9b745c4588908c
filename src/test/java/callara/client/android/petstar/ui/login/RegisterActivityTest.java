package callara.client.android.petstar.ui.login;

import static callara.client.android.petstar.ui.login.SignUpSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.account.AccountManager;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.person.me.SubmitAccountInfoActivity;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Test
    public void registersWithAPhoneNumberToTheMainScreen() throws Exception {
        Stage.servers();
        StartActivity start = Stage.start(StartActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        Stage.click(start, R.id.register_button);
        RegisterActivity register = Stage.next(start, RegisterActivity.class);
        type(register, R.id.username_edit, "13822220001");
        type(register, R.id.password_edit, "secret1");
        Stage.click(register, R.id.verify_button);
        Stage.until(() -> Stage.servers().lastSmsCode("13822220001") != null);
        type(register, R.id.verify_edit, Stage.servers().lastSmsCode("13822220001"));
        Stage.click(register, R.id.register_button);
        Stage.until(() -> shadowOf(register).peekNextStartedActivity() != null);

        SubmitAccountInfoActivity info = Stage.next(register, SubmitAccountInfoActivity.class);
        SignUpSteps.pickAvatar(info);
        SignUpSteps.pickCity(info, 110100, "北京");
        type(info, R.id.nickname_edit, "Wang");
        Stage.click(info, R.id.register_done_button);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        Stage.until(() -> shadowOf(info).peekNextStartedActivity() != null);
        Stage.next(info, MainActivity.class);

        State state = Stage.servers().state;
        State.User user = state.user(state.account(1, "13822220001").uid);
        assertEquals("Wang", user.nickName);
        assertEquals(110100, user.cityId);
        assertNotNull(state.files.get(user.icon.substring(user.icon.indexOf("/files/") + 7)));
        assertEquals(user.uid, AccountManager.getInstance().getLoginAccount().getUid());
    }
}
