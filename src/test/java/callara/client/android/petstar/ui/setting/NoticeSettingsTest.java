package callara.client.android.petstar.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.UserBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.standin.State;
import callara.client.android.uilibrary.title.TitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 67: the notification settings and the news account settings, sent as privacy bits with /user/update. */
@RunWith(RobolectricTestRunner.class)
public class NoticeSettingsTest {

    /**
     * Clicks each view in turn, so a check box flips once per listed id and listing an id twice
     * would flip it back.
     */
    private static void toggle(Activity screen, int... ids) {
        for (int id : ids) {
            screen.findViewById(id).performClick();
        }
    }

    private static boolean on(Activity screen, int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    /** Closes the screen with the title bar's back button; the screen then uploads its bits. */
    private static void close(Activity screen, State.User user, int privacy) throws Exception {
        ((TitleBar) screen.findViewById(R.id.titleBar)).findViewById(R.id.title_bar_left).performClick();
        // Finishing is checked at once, while the upload is awaited because it reaches the server
        // after the screen closes.
        assertTrue(screen.isFinishing());
        Stage.until(() -> user.privacy == privacy);
        // The local Account is checked too, so both copies of the bits must agree.
        assertEquals(privacy, AccountManager.getInstance().getLoginAccount().getNoticeSetting());
    }

    private static MessageNoticeSettingActivity notices() {
        return Stage.start(MessageNoticeSettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageNoticeSettingActivity.class));
    }

    @Test
    public void switchesNotificationsOffAndOnAgainWithPush() throws Exception {
        Account account = Stage.login("13812000001", "notices");
        State.User user = Stage.servers().state.user(account.getUid());
        SettingActivity settings = SettingActivityTest.settings();
        Stage.click(settings, R.id.msg_notice_layout);
        MessageNoticeSettingActivity screen = Stage.next(settings, MessageNoticeSettingActivity.class);
        // Fresh defaults: everything on, new likes on, and the harassment switch off.
        assertTrue(on(screen, R.id.all_cb) && on(screen, R.id.newlike_cb) && !on(screen, R.id.harass_cb));

        toggle(screen, R.id.all_cb);
        // Turning all notices off also unchecks and disables the new likes switch.
        assertFalse(on(screen, R.id.newlike_cb) || screen.findViewById(R.id.newlike_cb).isEnabled());
        // 0xC0 keeps only the two news bits, so switching all notices off clears every lower bit.
        close(screen, user, 0xC0);

        screen = notices();
        // A reopened screen reads the saved bits, so with all notices off the sound switch starts
        // disabled.
        assertFalse(screen.findViewById(R.id.sound_cb).isEnabled());
        toggle(screen, R.id.all_cb);
        // push registers through XG and the token goes to the server
        Stage.until(() -> ("xg-token-" + user.uid).equals(user.pushToken));
        toggle(screen, R.id.newcomment_cb, R.id.sound_cb);
        // Sound and vibration are stored on the local Account.
        assertTrue(account.isShowNoticeHasSound() && !account.isShowNoticeHasVibrate());
        // 0xCA is the two news bits 0xC0 plus 0x0A from the notice screen's switches.
        close(screen, user, 0xCA);
    }

    @Test
    public void eachNoticeBitIsSetAndCleared() throws Exception {
        Account account = Stage.login("13812000002", "bits");
        State.User user = Stage.servers().state.user(account.getUid());
        int[] bits = {R.id.harass_cb, R.id.newlike_cb, R.id.newcomment_cb, R.id.newmessage_cb, R.id.system_cb};
        MessageNoticeSettingActivity screen = notices();
        toggle(screen, bits);
        // 0xC3 and 0xFE differ by 0x3D, the five bits these five boxes flip, so toggling the same
        // boxes again undoes the first pass.
        close(screen, user, 0xC3);
        screen = notices();
        toggle(screen, bits);
        close(screen, user, 0xFE);
    }

    @Test
    public void newsAccountSettingsSetAndClearTheNewsBits() throws Exception {
        Account account = Stage.login("13812000003", "news");
        State.User user = Stage.servers().state.user(account.getUid());
        // The chat partner built here is what the chat screen's title bar uses to open the news
        // settings.
        UserBean news = new UserBean();
        news.uid = 10005L;
        news.nickName = "资讯";
        UserMessageActivity chat = Stage.start(UserMessageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserMessageActivity.class).putExtra("user", news));
        ((TitleBar) chat.findViewById(R.id.titleBar)).getRightView().performClick();
        NewsSettingActivity screen = Stage.next(chat, NewsSettingActivity.class);
        assertTrue(on(screen, R.id.receive_news_cb) && on(screen, R.id.push_news_cb));

        toggle(screen, R.id.receive_news_cb);
        // Turning off news reception also unchecks news push and hides the news options.
        assertFalse(on(screen, R.id.push_news_cb));
        assertEquals(View.GONE, screen.findViewById(R.id.new_layout).getVisibility());
        // From 0xFE, clearing both news bits leaves 0x3E.
        close(screen, user, 0x3E);

        screen = Stage.start(NewsSettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), NewsSettingActivity.class));
        // The saved bits keep the news options hidden on a fresh screen.
        assertEquals(View.GONE, screen.findViewById(R.id.new_layout).getVisibility());
        toggle(screen, R.id.receive_news_cb);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.new_layout).getVisibility());
        // Turning reception back on sets 0x40, giving 0x7E, and turning push on then sets 0x80,
        // giving 0xFE.
        close(screen, user, 0x7E);
        screen = Stage.start(NewsSettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), NewsSettingActivity.class));
        toggle(screen, R.id.push_news_cb);
        close(screen, user, 0xFE);
    }
}
