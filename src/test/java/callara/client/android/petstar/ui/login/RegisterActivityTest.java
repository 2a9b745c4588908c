/*
 * Walks phone-number sign-up from the start screen through the profile screen to the main screen,
 * and checks the refusals along the way. The first test reads the SMS code back from the server
 * state, then checks the user, city, uploaded avatar file and logged-in account there. The second
 * checks local validation shown in the toast_tip view and server refusals shown as toasts. The
 * third starts the profile screen directly with registration extras built by hand, and checks its
 * validation order and a retry after a failed upload.
 */
package callara.client.android.petstar.ui.login;

import static callara.client.android.petstar.ui.login.SignUpSteps.toastAfter;
import static callara.client.android.petstar.ui.login.SignUpSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.account.AccountManager;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.person.me.SubmitAccountInfoActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private static RegisterActivity registerScreen() throws Exception {
        Stage.servers();
        StartActivity start = Stage.start(StartActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        Stage.click(start, R.id.register_button);
        return Stage.next(start, RegisterActivity.class);
    }

    @Test
    public void registersWithAPhoneNumberToTheMainScreen() throws Exception {
        RegisterActivity register = registerScreen();
        type(register, R.id.username_edit, "13822220001");
        type(register, R.id.password_edit, "secret1");
        Stage.click(register, R.id.verify_button);
        // The code exists on the server only once the request has been handled, so the test waits
        // for it before typing it.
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
        // The part of the icon URL after /files/ (7 characters, hence +7) must name a file the
        // server holds; for example, …/files/abc gives the key abc.
        assertNotNull(state.files.get(user.icon.substring(user.icon.indexOf("/files/") + 7)));
        assertEquals(user.uid, AccountManager.getInstance().getLoginAccount().getUid());
    }

    @Test
    public void refusesBadInputATakenNumberAndAWrongCode() throws Exception {
        Stage.user("13822220002", "secret1", "Taken");
        RegisterActivity register = registerScreen();
        type(register, R.id.username_edit, "12822220003");
        type(register, R.id.password_edit, "12345");
        // With username and password filled in but no code, the register button stays disabled;
        // any code text enables it.
        assertFalse(register.findViewById(R.id.register_button).isEnabled());
        type(register, R.id.verify_edit, "12");
        assertTrue(register.findViewById(R.id.register_button).isEnabled());
        // Each case changes one field and keeps the earlier values, so the errors come in order.
        // First the bad number 12…, then the short password 12345 once the number is corrected,
        // then a space, then the 2-digit code once the password is valid.
        Object[][] cases = {{R.id.username_edit, "12822220003", "请填写正确的手机号"}, {R.id.username_edit, "13822220003", "密码必须为6-16位"},
                {R.id.password_edit, "secret 1", "密码不能包含空格"}, {R.id.password_edit, "secret1", "请填写正确的验证码"}};
        for (Object[] c : cases) {
            type(register, (Integer) c[0], (String) c[1]);
            Stage.click(register, R.id.register_button);
            // Local checks write to the toast_tip view rather than raising a toast.
            assertEquals(c[2], Stage.text(register, R.id.toast_tip));
        }
        type(register, R.id.verify_edit, "0000");
        // A well-formed but wrong code passes the local checks and is refused by the server.
        assertEquals("短信验证失败", toastAfter(register, R.id.register_button));
        type(register, R.id.username_edit, "13822220002");
        assertEquals("手机号已经被注册", toastAfter(register, R.id.verify_button));
        // any other failure frees the send button at once
        type(register, R.id.username_edit, "13822220005");
        Stage.servers().api.down = true;
        try {
            assertEquals("您的网络不给力,请检查网络", toastAfter(register, R.id.verify_button));
        } finally {
            Stage.servers().api.down = false;
        }
        // Once the network error is shown, the send button is enabled again and relabelled.
        Stage.until(() -> register.findViewById(R.id.verify_button).isEnabled());
        assertEquals("发送验证码", Stage.text(register, R.id.verify_button));
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void theProfileNeedsAvatarNameAndCityAndSurvivesAFailedUpload() throws Exception {
        // A code is issued directly in server state, with the same type 1 that is passed as
        // registerType below, so a valid code exists without the sign-up screen.
        String code = Stage.servers().state.sendSmsCode("13822220004", 1);
        SubmitAccountInfoActivity info = Stage.start(SubmitAccountInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SubmitAccountInfoActivity.class).putExtra("registerType", 1).putExtra("userName", "13822220004")
                .putExtra("passWord", "secret1").putExtra("verifyCode", code));
        // Checks run in the order avatar, nickname, city, so each missing item is reported only
        // once the earlier ones are present.
        assertEquals("请添加主人头像", toastAfter(info, R.id.add_pet_button));
        Stage.servers().api.down = true;
        try {
            // Picking the avatar and the city happens on the device, so the server being down only
            // shows when the upload is tried.
            SignUpSteps.pickAvatar(info);
            assertEquals("请添加主人昵称", toastAfter(info, R.id.add_pet_button));
            type(info, R.id.nickname_edit, "Sun");
            assertEquals("请选择所在的城市", toastAfter(info, R.id.add_pet_button));
            SignUpSteps.pickCity(info, 110100, "北京");
            assertEquals("头像上传失败", toastAfter(info, R.id.add_pet_button));
        } finally {
            Stage.servers().api.down = false;
        }
        // the next try uploads the avatar again
        Stage.click(info, R.id.add_pet_button);
        Stage.until(() -> shadowOf(info).peekNextStartedActivity() != null);
        Stage.next(info, AddPetActivity.class);
        State state = Stage.servers().state;
        assertTrue(state.user(state.account(1, "13822220004").uid).icon.contains("/files/"));
    }
}
