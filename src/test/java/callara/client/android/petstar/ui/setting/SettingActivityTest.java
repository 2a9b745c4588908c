/*
 * Drives the settings screen and the screens it opens through Robolectric. Stage logs in a user on
 * the server state, which the tests reach through Stage.servers().state, and each test then checks
 * both what the client shows and what that state holds afterwards. Most tests open SettingActivity
 * straight from an intent through settings(), while the version and logout tests walk from the Me
 * tab through settingScreen(). Each test logs in with its own mobile number. The version test
 * restores the catalogue's version code in a finally block, so later tests see the original.
 */
package callara.client.android.petstar.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.UserBean;
import callara.client.android.petstar.Profiles;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.petstar.ui.guide.GuideActivity;
import callara.client.android.petstar.ui.login.StartActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.setting.invite.InviteFriendActivity;
import callara.client.android.standin.Catalogue;
import callara.client.android.standin.State;
import callara.client.android.uilibrary.title.TitleBar;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 69 (blacklist), 70 (video autoplay) and 71: the settings screen's own entries (cache, rate, tips, about,
 * feedback, invite) and those the account jobs share with it (check version, log out).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Starts SettingActivity directly with an explicit intent on the application context, skipping
     * the Me tab; callers log in first so the screen has an account to show.
     */
    static SettingActivity settings() {
        return Stage.start(SettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
    }

    /** Me tab → settings, logged in as a new user. */
    private static SettingActivity settingScreen(String mobile) throws Exception {
        // The login must come first, because the settings screen is then reached from the Me tab
        // through its setting_layout row.
        Stage.login(mobile, "Me");
        return Profiles.fromMeTab(R.id.setting_layout, SettingActivity.class);
    }

    @Test
    public void clearsTheCache() throws Exception {
        Stage.login("13811000001", "cache");
        // A file of 3 * 1024 * 1024 bytes in the image temp directory gives the cache something to
        // measure and remove.
        File cached = new File(BaseApplication.app.getImageTmpDir(), "old.jpg");
        FileUtils.writeByteArrayToFile(cached, new byte[3 * 1024 * 1024]);
        SettingActivity settings = settings();
        TextView size = (TextView) settings.findViewById(R.id.clear_size);
        // The size label starts empty and is filled later, so the test waits for any text before
        // comparing it.
        Stage.until(() -> size.getText().length() > 0);
        assertEquals("(1.00MB)", size.getText().toString());

        // Tapping the row is expected to delete the file and report with a toast; the test waits
        // for that toast instead of asserting at once, and only then checks the file is gone.
        Stage.click(settings, R.id.clear_cache_layout);
        Stage.until(() -> "缓存清除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());
        // the size is measured again
        Stage.until(() -> "(0B)".equals(size.getText().toString()));
    }

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        Stage.login("13811000002", "entries");
        SettingActivity settings = settings();

        Stage.click(settings, R.id.tips_layout);
        // getNextStartedActivity consumes the recorded intent, so each later tap is checked
        // against its own intent and not an earlier one.
        Intent tips = shadowOf(settings).getNextStartedActivity();
        assertEquals(PublicWebViewActivity.class.getName(), tips.getComponent().getClassName());
        assertEquals("小技巧", tips.getStringExtra("webview_title"));

        Stage.click(settings, R.id.feedback_layout);
        // Stage.next returns the activity that settings started, as the given class; here it is
        // the chat screen, whose "user" extra carries the user bean checked next.
        UserMessageActivity chat = Stage.next(settings, UserMessageActivity.class);
        assertEquals(10001L, ((UserBean) chat.getIntent().getSerializableExtra("user")).uid);

        Stage.click(settings, R.id.invite_friend_layout);
        Stage.next(settings, InviteFriendActivity.class);

        Stage.click(settings, R.id.grade_layout);
        // Rating starts a market: URI built from this app's own package name.
        Intent market = shadowOf(settings).getNextStartedActivity();
        assertEquals("market://details?id=" + settings.getPackageName(), market.getDataString());
        // with no store on the device the screen says so
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Stage.click(settings, R.id.grade_layout);
        assertEquals("没有找到可用的应用市场", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        Stage.click(settings, R.id.about_layout);
        AboutActivity about = Stage.next(settings, AboutActivity.class);
        // The About rows are checked in turn: agreement and website open the web view with title
        // and URL extras, welcome opens GuideActivity, and phone and email hand off to dial and
        // sendto intents.
        Stage.click(about, R.id.agreement);
        assertEquals("有宠用户服务协议", shadowOf(about).getNextStartedActivity().getStringExtra("webview_title"));
        Stage.click(about, R.id.website);
        assertEquals("http://www.petapp.example/wap", shadowOf(about).getNextStartedActivity().getStringExtra("webview_url"));
        Stage.click(about, R.id.welcome);
        assertEquals(GuideActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        Stage.click(about, R.id.phone);
        assertEquals(Intent.ACTION_DIAL, shadowOf(about).getNextStartedActivity().getAction());
        Stage.click(about, R.id.email);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(about).getNextStartedActivity().getAction());
    }

    @Test
    public void showsAndEmptiesTheBlacklist() throws Exception {
        Account account = Stage.login("13811000004", "blocker");
        State state = Stage.servers().state;
        State.User first = Stage.user("13811000041", "secret1", "first");
        State.User second = Stage.user("13811000042", "secret1", "second");
        // The two blacklist values decide the order checked below.
        state.user(account.getUid()).blacklist.put(first.uid, 1L);
        state.user(account.getUid()).blacklist.put(second.uid, 2L);
        SettingActivity settings = settings();
        Stage.click(settings, R.id.black_user_layout);
        BlackUserListActivity screen = Stage.next(settings, BlackUserListActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.recycler_view);
        Stage.until(() -> list.getAdapter().getCount() == 3);
        // second was put with value 2 and first with 1, yet second comes first, so the larger
        // value leads; a count of 3 for two users means the adapter holds one item more than the
        // users.
        assertEquals("second", ((UserBean) list.getAdapter().getItem(0)).nickName);

        // Position 1 is therefore first, and clicking it must start that user's space with
        // first.uid in the "uid" extra.
        shadowOf(list).performItemClick(1);
        Intent space = shadowOf(screen).getNextStartedActivity();
        assertEquals(first.uid, space.getLongExtra("uid", 0));

        TitleBar titleBar = (TitleBar) screen.findViewById(R.id.titleBar);
        // The title bar's right view switches the rows so their delete button can be pressed;
        // after the deletion its label is back to the text checked at the end.
        titleBar.getRightView().performClick();
        Stage.row(list, 0).findViewById(R.id.delete).performClick();
        // The test waits on the server's blacklist first, then checks that the adapter dropped the
        // row, going from 3 to 2 items.
        Stage.until(() -> !state.user(account.getUid()).blacklist.containsKey(second.uid));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("编辑", titleBar.getRightView().getText().toString());
    }

    @Test
    public void aUserRemovedBeforeTheNextPageLeavesNoOtherOut() throws Exception {
        Account account = Stage.login("13811000006", "blocker");
        State.User me = Stage.servers().state.user(account.getUid());
        // Values 0 to 20 put blocked 20 at the head of the list and blocked 0 at its end.
        for (long i = 0; i < 21; i++) {
            State.User user = Stage.servers().state.newUser();
            user.nickName = "blocked " + i;
            me.blacklist.put(user.uid, i);
        }
        SettingActivity settings = settings();
        Stage.click(settings, R.id.black_user_layout);
        BlackUserListActivity screen = Stage.next(settings, BlackUserListActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.recycler_view);
        // Going by the one extra item seen for two users, a count of 21 means twenty of the 21
        // users are listed, blocked 20 down to blocked 1.
        Stage.until(() -> list.getAdapter().getCount() == 21);
        ((TitleBar) screen.findViewById(R.id.titleBar)).getRightView().performClick();
        // Row 0 is blocked 20; deleting it leaves 20 users on the server but only 19 listed.
        Stage.row(list, 0).findViewById(R.id.delete).performClick();
        Stage.until(() -> me.blacklist.size() == 20);
        // Scrolling to position 19 brings in more rows. blocked 0 is now twentieth on the server,
        // so it must arrive at position 19 with the count back at 21, and no user may be skipped
        // because of the removal.
        list.setSelection(19);
        Stage.until(() -> list.getAdapter().getCount() == 21);
        assertEquals("blocked 0", ((UserBean) list.getAdapter().getItem(19)).nickName);
    }

    @Test
    public void keepsTheVideoAutoplayChoice() throws Exception {
        Account account = Stage.login("13811000005", "video");
        SettingActivity settings = settings();
        int[] rows = {R.id.auto_play_layout, R.id.not_auto_play_layout, R.id.wifi_play_layout};
        int[] boxes = {R.id.auto_play, R.id.not_auto_play, R.id.wifi_play};
        // Values match the rows by index: auto play 1, no autoplay 0, Wi-Fi play -1. The account
        // starts at -1.
        int[] values = {1, 0, -1};
        assertEquals(-1, account.getVoicePlaySetting());
        for (int i = 0; i < rows.length; i++) {
            Stage.click(settings, R.id.video_play_layout);
            VideoPlaySettingActivity screen = Stage.next(settings, VideoPlaySettingActivity.class);
            // (i + 2) % 3 picks the box for the previous round's choice. For i = 0 it is index 2,
            // the Wi-Fi box for the starting -1; for i = 1 it is index 0, from picking auto play;
            // for i = 2 it is index 1.
            assertTrue(((CheckBox) screen.findViewById(boxes[(i + 2) % 3])).isChecked());
            Stage.click(screen, rows[i]);
            // Back is sent through onKeyDown directly, and the setting is then read from
            // AccountManager's current login account, so the choice must be stored by the time
            // back is handled.
            screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(values[i], AccountManager.getInstance().getLoginAccount().getVoicePlaySetting());
        }
    }

    @Test
    public void checksForANewVersionAndDownloadsIt() throws Exception {
        // The catalogue's version object is server state shared across logins, so a change to it
        // shows in every check until it is undone.
        Catalogue.Version version = Stage.servers().state.catalogue.version;
        SettingActivity setting = settingScreen("13866660001");
        // nothing happens on a tap until the server has answered
        Stage.until(() -> {
            // The click is repeated inside the condition until a toast appears, and that first
            // toast must be the up-to-date message checked next.
            setting.findViewById(R.id.check_app_version_layout).performClick();
            return ShadowToast.getTextOfLatestToast() != null;
        });
        assertEquals("当前使用为最新版本", ShadowToast.getTextOfLatestToast());

        int versionCode = version.versionCode;
        // Raising the code by one and naming the version 1.0.1 makes the server offer a version
        // newer than the one just reported as current.
        version.versionCode = versionCode + 1;
        version.version = "1.0.1";
        try {
            // A second account builds the settings screen afresh, so its check runs against the
            // raised code. It shows the new-version icon, and the tap opens a MaterialDialog whose
            // positive button is pressed.
            SettingActivity again = settingScreen("13866660002");
            Stage.until(() -> again.findViewById(R.id.new_version_icon).getVisibility() == View.VISIBLE);
            Stage.click(again, R.id.check_app_version_layout);
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        } finally {
            // This runs even if a step above throws, so other tests see the original code.
            version.versionCode = versionCode;
        }
        File downloads = BaseApplication.app.getDownloadTmpDir();
        // The download directory must end up with exactly one file, named for the offered version
        // and ending in 1.0.1.apk.
        Stage.until(() -> downloads.list().length == 1 && downloads.list()[0].endsWith("1.0.1.apk"));
    }

    @Test
    public void logsOutToTheStartScreen() throws Exception {
        SettingActivity setting = settingScreen("13866660003");
        // The session key is read before logout, because afterwards the login account is a visitor
        // and the old key is needed to check the server side.
        String session = AccountManager.getInstance().getLoginAccount().getSessionKey();
        Stage.click(setting, R.id.logout_layout);
        // The start screen is looked for on the application's shadow, not on the settings
        // activity's shadow.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(setting.isFinishing());
        assertTrue(AccountManager.getInstance().getLoginAccount().isVistor());
        // The server drops the session some time after the tap, so the test waits for this instead
        // of asserting it.
        Stage.until(() -> Stage.servers().state.sessionUser(session) == null);
    }
}
