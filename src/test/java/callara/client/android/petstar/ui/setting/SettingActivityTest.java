package callara.client.android.petstar.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.AccountManager;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.login.StartActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.standin.Catalogue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** Me tab → settings, logged in as a new user. */
    private static SettingActivity settingScreen(String mobile) throws Exception {
        Stage.login(mobile, "Me");
        MainActivity main = Stage.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Stage.click(main, R.id.tab_me);
        Stage.click(main, R.id.setting_layout);
        return Stage.next(main, SettingActivity.class);
    }

    @Test
    public void checksForANewVersionAndDownloadsIt() throws Exception {
        Catalogue.Version version = Stage.servers().state.catalogue.version;
        SettingActivity setting = settingScreen("13866660001");
        // nothing happens on a tap until the server has answered
        Stage.until(() -> {
            setting.findViewById(R.id.check_app_version_layout).performClick();
            return ShadowToast.getTextOfLatestToast() != null;
        });
        assertEquals("当前使用为最新版本", ShadowToast.getTextOfLatestToast());

        int versionCode = version.versionCode;
        version.versionCode = versionCode + 1;
        version.version = "1.0.1";
        try {
            SettingActivity again = settingScreen("13866660002");
            Stage.until(() -> again.findViewById(R.id.new_version_icon).getVisibility() == View.VISIBLE);
            Stage.click(again, R.id.check_app_version_layout);
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        } finally {
            version.versionCode = versionCode;
        }
        File apk = new File(BaseApplication.app.getDownloadTmpDir(), "有宠1.0.1.apk");
        Stage.until(apk::isFile);
    }

    @Test
    public void logsOutToTheStartScreen() throws Exception {
        SettingActivity setting = settingScreen("13866660003");
        String session = AccountManager.getInstance().getLoginAccount().getSessionKey();
        Stage.click(setting, R.id.logout_layout);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(setting.isFinishing());
        assertTrue(AccountManager.getInstance().getLoginAccount().isVistor());
        Stage.until(() -> Stage.servers().state.sessionUser(session) == null);
    }
}
