package callara.client.android.petstar.ui.setting.bind;

import static callara.client.android.petstar.Stage.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import callara.client.android.library.account.Account;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.setting.SettingActivity;
import callara.client.android.standin.State;
import callara.client.android.utils.java.MD5;

import cn.sharesdk.framework.ShareSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 68: binding and unbinding the phone, Weibo, QQ and WeChat accounts. */
@RunWith(RobolectricTestRunner.class)
public class OAuthAccountBindActivityTest {

    /**
     * Same order in all four arrays: index 0 is type 2, index 1 is type 3 and index 2 is type 4,
     * which matches the QQ account seeded later with type 3.
     */
    private static final int[] BOXES = {R.id.bind_sina, R.id.bind_qq, R.id.bind_weixin};
    private static final int[] ROWS = {R.id.bind_sina_account_layout, R.id.bind_qq_account_layout, R.id.bind_weixin_account_layout};
    private static final int[] TEXTS = {R.id.bind_sina_account_txt, R.id.bind_qq_account_txt, R.id.bind_weixin_account_txt};
    private static final String[] PLATFORMS = {"SinaWeibo", "QQ", "Wechat"};

    /** The bind screen once its list of bound accounts has loaded. */
    private static OAuthAccountBindActivity loaded(OAuthAccountBindActivity screen, String title) throws Exception {
        TextView titleView = (TextView) screen.findViewById(R.id.title);
        Stage.until(() -> title.equals(titleView.getText().toString()));
        return screen;
    }

    private static OAuthAccountBindActivity open(String title) throws Exception {
        return loaded(Stage.start(OAuthAccountBindActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OAuthAccountBindActivity.class)), title);
    }

    @Test
    public void bindsAndUnbindsWeiboQqAndWechat() throws Exception {
        Account account = Stage.login("13813000001", "binder");
        State state = Stage.servers().state;
        SettingActivity settings = Stage.start(SettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        Stage.click(settings, R.id.oauth_bind_layout);
        // A phone login shows the phone title, and the phone number row cannot be unbound.
        OAuthAccountBindActivity screen = loaded(Stage.next(settings, OAuthAccountBindActivity.class), "当前正在使用手机登录");
        assertEquals("13813000001", text(screen, R.id.bind_mobile_account_txt));
        assertFalse(screen.findViewById(R.id.bind_mobile).isEnabled());

        for (int i = 0; i < BOXES.length; i++) {
            final int type = i + 2;
            final View row = screen.findViewById(ROWS[i]);
            screen.findViewById(BOXES[i]).performClick();
            final String uid = ShareSDK.getPlatform(PLATFORMS[i]).getDb().getUserId();
            // Waits for both the visible account row and the server record, which arrive
            // separately.
            Stage.until(() -> row.getVisibility() == View.VISIBLE && state.account(type, uid) != null);
            assertEquals(account.getUid(), state.account(type, uid).uid);
            assertEquals(PLATFORMS[i] + " user", text(screen, TEXTS[i]));
        }
        for (int i = 0; i < BOXES.length; i++) {
            final int type = i + 2;
            final String uid = ShareSDK.getPlatform(PLATFORMS[i]).getDb().getUserId();
            // A second click on a bound box unbinds it, and once the record is gone its row is
            // hidden.
            screen.findViewById(BOXES[i]).performClick();
            Stage.until(() -> state.account(type, uid) == null);
            assertEquals(View.GONE, screen.findViewById(ROWS[i]).getVisibility());
        }
    }

    @Test
    public void bindsAPhoneNumberWithAnSmsCode() throws Exception {
        Account account = Stage.login("13813000002", "qq user");
        // the user signed up with QQ: no phone is bound yet
        State state = Stage.servers().state;
        // Account keys read as type and name; removing type 1 for this number leaves the user with
        // no phone bound.
        state.accounts.remove("1:13813000002");
        State.Account qq = new State.Account();
        qq.type = 3;
        qq.name = "qq-13813000002";
        qq.thirdName = "QQ nick";
        qq.uid = account.getUid();
        // The QQ account is marked as the one the user signed up with, so the title reports a QQ
        // login.
        qq.reg = true;
        state.addAccount(qq);
        OAuthAccountBindActivity screen = open("当前正在使用QQ登录");
        assertEquals("QQ nick", text(screen, R.id.bind_qq_account_txt));

        screen.findViewById(R.id.bind_mobile).performClick();
        // The screen starts the phone bind screen for a result, and the test starts that screen
        // itself from the same intent.
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        BindMobileActivity bind = Stage.start(BindMobileActivity.class, started);
        ((EditText) bind.findViewById(R.id.username_edit)).setText("13813000022");
        Stage.click(bind, R.id.verify_button);
        Stage.until(() -> "发送验证码成功".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) bind.findViewById(R.id.password_edit)).setText("secret2");
        ((EditText) bind.findViewById(R.id.verify_edit)).setText(state.lastSmsCode("13813000022"));
        Stage.click(bind, R.id.register_button);
        Stage.until(bind::isFinishing);
        assertEquals(account.getUid(), state.account(1, "13813000022").uid);
        // the password goes as the hash a phone login sends
        assertEquals(MD5.md5(MD5.md5("secret2" + "13813000022") + "!@#b%^&*9"), state.account(1, "13813000022").password);

        // Hands the bind screen's result back to the bind list by hand, after which the phone row
        // shows the new number as bound.
        shadowOf(screen).receiveResult(started, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        assertEquals("13813000022", text(screen, R.id.bind_mobile_account_txt));
        assertTrue(((CheckBox) screen.findViewById(R.id.bind_mobile)).isChecked());
    }

    @Test
    public void aBindTheServerRefusesIsUndoneOnScreen() throws Exception {
        Stage.login("13813000003", "refused");
        State state = Stage.servers().state;
        // the QQ account the ShareSDK stand-in signs in with belongs to someone else
        State.Account other = new State.Account();
        other.type = 3;
        other.name = "qq-uid";
        other.uid = Stage.user("13813000033", "secret1", "owner").uid;
        state.addAccount(other);
        try {
            OAuthAccountBindActivity screen = open("当前正在使用手机登录");
            screen.findViewById(R.id.bind_qq).performClick();
            Stage.until(() -> "错误:账号已绑定".equals(ShadowToast.getTextOfLatestToast()));
            // After the refusal the box is unchecked again and the QQ row stays hidden.
            assertFalse(((CheckBox) screen.findViewById(R.id.bind_qq)).isChecked());
            assertEquals(View.GONE, screen.findViewById(R.id.bind_qq_account_layout).getVisibility());
            // the phone bind screen checks its fields before it asks the server
            BindMobileActivity bind = Stage.start(BindMobileActivity.class, new Intent(RuntimeEnvironment.getApplication(), BindMobileActivity.class));
            // Each case is username, password, code and the expected toast, ordered so that each
            // case passes the checks before it. That runs from an empty name, a ten-digit number,
            // an empty password, and a five-character password to a code containing a letter, and
            // ends with well-formed input whose bind still fails.
            String[][] cases = {{"", "", "", "用户名不能为空"}, {"1381300003", "", "", "请填写正确的手机号"},
                    {"13813000034", "", "", "密码不能为空"}, {"13813000034", "12345", "", "密码长度不符合要求"},
                    {"13813000034", "123456", "12a4", "请填写正确的验证码"}, {"13813000034", "123456", "1234", "绑定失败"}};
            for (String[] c : cases) {
                ((EditText) bind.findViewById(R.id.username_edit)).setText(c[0]);
                ((EditText) bind.findViewById(R.id.password_edit)).setText(c[1]);
                ((EditText) bind.findViewById(R.id.verify_edit)).setText(c[2]);
                Stage.click(bind, R.id.register_button);
                // Each case waits for its own toast, so a case that shows the same toast as the
                // one before it would pass at once.
                Stage.until(() -> c[3].equals(ShadowToast.getTextOfLatestToast()));
            }
            // No phone account was created by any of the cases.
            assertNull(state.account(1, "13813000034"));
        } finally {
            // Removes the seeded QQ account even when an assertion above fails.
            state.accounts.remove("3:qq-uid");
        }
    }
}
