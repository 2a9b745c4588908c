/*
 * Exercises password recovery reached from the login screen. It covers requesting an SMS code,
 * setting a new password with it and logging in, and the message for each kind of bad input. SMS
 * codes are read back from the server state with lastSmsCode, and toastAfter returns the toast
 * each button raises.
 */
package callara.client.android.petstar.ui.login;

import static callara.client.android.petstar.ui.login.SignUpSteps.toastAfter;
import static callara.client.android.petstar.ui.login.SignUpSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FindPasswordActivityTest {

    /**
     * Server state is set up before the login screen starts; its recovery button then leads to the
     * recovery screen.
     */
    private static FindPasswordActivity findPasswordScreen() throws Exception {
        Stage.servers();
        LoginActivity login = Stage.start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        Stage.click(login, R.id.find_pwd_button);
        return Stage.next(login, FindPasswordActivity.class);
    }

    @Test
    public void setsANewPasswordWithAnSmsCodeThenLogsInWithIt() throws Exception {
        Stage.user("13844440001", "secret1", "Wu");
        FindPasswordActivity find = findPasswordScreen();
        type(find, R.id.username_edit, "13844440001");
        // The code has to be requested before it can be read back from the server.
        assertEquals("发送验证码成功", toastAfter(find, R.id.verify_button));
        type(find, R.id.verify_edit, Stage.servers().lastSmsCode("13844440001"));
        type(find, R.id.password_edit, "newpass1");
        assertEquals("新密码设置成功", toastAfter(find, R.id.find_pwd_button));

        LoginActivity login = Stage.next(find, LoginActivity.class);
        // The login screen comes back with the number filled in and shown in 3-4-4 groups.
        assertEquals("138 4444 0001", Stage.text(login, R.id.username_edit));
        type(login, R.id.password_edit, "newpass1");
        Stage.click(login, R.id.login_button);
        Stage.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        Stage.next(login, MainActivity.class);
    }

    @Test
    public void refusesBadInputAnUnknownNumberAndAWrongCode() throws Exception {
        Stage.user("13844440002", "secret1", "Zheng");
        FindPasswordActivity find = findPasswordScreen();
        // Each row holds number, password, code and expected toast, and breaks one rule with the
        // other fields valid, so the toast names that rule. In order: 10 digits, a number starting
        // 12, an empty password, a 3-character password against the 6-16 range, a letter in the
        // code, and last a well-formed code the server rejects.
        String[][] cases = {{"", "newpass1", "1234", "用户名不能为空"}, {"1384444000", "newpass1", "1234", "手机号码位数不对"},
                {"12844440002", "newpass1", "1234", "请填写正确的手机号"}, {"13844440002", "", "1234", "密码不能为空"},
                {"13844440002", "new", "1234", "密码必须为6-16位"}, {"13844440002", "newpass1", "12a4", "请填写正确的验证码"},
                {"13844440002", "newpass1", "1234", "短信验证失败"}};
        // All three fields are retyped each round, so no value carries over from the previous
        // case.
        for (String[] c : cases) {
            type(find, R.id.username_edit, c[0]);
            type(find, R.id.password_edit, c[1]);
            type(find, R.id.verify_edit, c[2]);
            assertEquals(c[3], toastAfter(find, R.id.find_pwd_button));
        }
        type(find, R.id.username_edit, "13844440003");
        // A code request for a number with no account is refused by the server.
        assertEquals("手机号未注册", toastAfter(find, R.id.verify_button));
        // the send button is free again at once
        Stage.until(() -> find.findViewById(R.id.verify_button).isEnabled());
        assertEquals("发送验证码", Stage.text(find, R.id.verify_button));
        // None of the refusals leaves the recovery screen.
        assertNull(shadowOf(find).getNextStartedActivity());
    }
}
