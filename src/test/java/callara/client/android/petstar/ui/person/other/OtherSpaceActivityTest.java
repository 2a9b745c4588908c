/*
 * Visits other users' spaces from a started MainActivity. space() launches OtherSpaceActivity for
 * a uid and waits for the follow button to show. The tests follow, message, blacklist and report a
 * user, and browse their shares, pets and info tabs. They also check through UserListsTest.page
 * that a follow shows in both users' lists, and that certain reserved uids open special or admin
 * spaces instead.
 */
package callara.client.android.petstar.ui.person.other;

import static callara.client.android.petstar.Stage.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import callara.client.android.library.bean.UserBean;
import callara.client.android.petstar.Profiles;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.person.FansAndAttentionListActivity;
import callara.client.android.petstar.ui.person.UserListsTest;
import callara.client.android.petstar.ui.qrcode.QRcodeActivity;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherSpaceActivityTest {

    private static MainActivity main() {
        return Stage.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Launches the space from MainActivity with null as the third argument and takes the started
     * OtherSpaceActivity.
     */
    private static OtherSpaceActivity space(State.User user) throws Exception {
        MainActivity main = main();
        OtherSpaceActivity.launch(main, user.uid, null);
        OtherSpaceActivity space = Stage.next(main, OtherSpaceActivity.class);
        // Returning only once the follow button is visible lets callers read the nickname and
        // button text straight away, as the first test does.
        Stage.until(() -> space.findViewById(R.id.isAttention).getVisibility() == View.VISIBLE);
        return space;
    }

    @Test
    public void followsChatsBlocksAndReportsAnotherUser() throws Exception {
        Stage.login("13850000001", "visitor");
        State.User me = Stage.me();
        State.User other = Stage.user("13850000002", "secret1", "host");
        OtherSpaceActivity space = space(other);
        assertEquals("host", text(space, R.id.nickname));
        // The button reads "+关注" (follow) before and "已关注" (following) after the server records
        // the follow.
        assertEquals("+关注", text(space, R.id.isAttention));

        Stage.click(space, R.id.isAttention);
        Stage.until(() -> me.follows.containsKey(other.uid));
        assertEquals("已关注", text(space, R.id.isAttention));

        // Every later tap in this test comes after Stage.pastDoubleTapGuard, so no tap falls too
        // soon after the one before it.
        Stage.pastDoubleTapGuard();
        Stage.click(space, R.id.send_msg_layout);
        // The chat screen receives the whole user as a serializable UserBean under "user", not
        // just a uid.
        UserBean chatWith = (UserBean) Stage.started(space, UserMessageActivity.class).getSerializableExtra("user");
        assertEquals(other.uid, chatWith.uid);

        Stage.pastDoubleTapGuard();
        // The title-bar right button opens a menu whose items are chosen by text: "加入黑名单" (add to
        // blacklist), "移除黑名单" (remove from blacklist) and "举报" (report), with the menu reopened
        // before each one.
        Stage.click(space, R.id.title_bar_right);
        Stage.pastDoubleTapGuard();
        Stage.clickText(space, "加入黑名单");
        Stage.until(() -> me.blacklist.containsKey(other.uid));
        Stage.pastDoubleTapGuard();
        Stage.click(space, R.id.title_bar_right);
        Stage.pastDoubleTapGuard();
        Stage.clickText(space, "移除黑名单");
        Stage.until(() -> !me.blacklist.containsKey(other.uid));

        Stage.pastDoubleTapGuard();
        Stage.click(space, R.id.title_bar_right);
        Stage.pastDoubleTapGuard();
        Stage.clickText(space, "举报");
        Stage.until(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        State.Report report = Profiles.state().reports.get(Profiles.state().reports.size() - 1);
        assertEquals(2, report.type);
        assertEquals(other.uid, report.targetId);
    }

    @Test
    public void showsAnotherUsersSharesPetsAndInfo() throws Exception {
        Stage.login("13850000031", "viewer");
        State.User other = Stage.user("13850000032", "secret1", "shower");
        synchronized (Profiles.state()) {
            other.cityId = 440300;
            other.cityName = "深圳";
            other.signText = "爱猫";
        }
        State.Pet pet = Stage.pet(other, "Kiki", 102);
        Stage.share(pet, "share", false);
        Stage.share(pet, "share", false);
        OtherSpaceActivity space = space(other);
        // Two shares are made but the grid list is expected to hold one row, so its row count is
        // not the share count.
        Stage.until(() -> Stage.rows((ListView) space.findViewById(R.id.share_grid_recycler_view)) == 1);

        Stage.click(space, R.id.tab_pets_layout);
        Stage.until(() -> Stage.rows((ListView) space.findViewById(R.id.pets_recycler_view)) == 1);
        Stage.click(space, R.id.tab_info_layout);
        // Only the city id and name were set, yet the info tab must show "广东 深圳", so the province
        // comes from the city.
        Stage.until(() -> "广东 深圳".equals(text(space, R.id.location)));
        assertEquals("爱猫", text(space, R.id.sign));
        Stage.click(space, R.id.qrcode_layout);
        QRcodeActivity qrcode = Stage.next(space, QRcodeActivity.class);
        assertEquals("shower", text(qrcode, R.id.nickname));
        // The QR code image is waited for, not expected at once.
        Stage.until(() -> ((ImageView) qrcode.findViewById(R.id.qrcode)).getDrawable() != null);
    }

    @Test
    public void followingThenUnfollowingShowsInBothUsersLists() throws Exception {
        Stage.login("13850000011", "follower");
        State.User me = Stage.me();
        State.User other = Stage.user("13850000012", "secret1", "followed");
        OtherSpaceActivity space = space(other);
        Stage.click(space, R.id.isAttention);
        Stage.until(() -> me.follows.containsKey(other.uid));

        Stage.pastDoubleTapGuard();
        Stage.click(space, R.id.fans_num);
        FansAndAttentionListActivity fans = Stage.next(space, FansAndAttentionListActivity.class);
        // The visited user's fans list must hold exactly the signed-in user, and the signed-in
        // user's following list exactly the visited user.
        Stage.until(() -> Stage.rows(UserListsTest.page(fans)) == 1);
        assertEquals(me.uid, ((UserBean) UserListsTest.page(fans).getAdapter().getItem(0)).uid);
        FansAndAttentionListActivity following = Profiles.fromMeTab(R.id.attention_num, FansAndAttentionListActivity.class);
        Stage.until(() -> Stage.rows(UserListsTest.page(following)) == 1);
        assertEquals(other.uid, ((UserBean) UserListsTest.page(following).getAdapter().getItem(0)).uid);

        Stage.pastDoubleTapGuard();
        Stage.click(space, R.id.isAttention);
        Stage.until(() -> !me.follows.containsKey(other.uid));
        assertEquals("+关注", text(space, R.id.isAttention));
        Stage.pastDoubleTapGuard();
        Stage.click(space, R.id.fans_num);
        FansAndAttentionListActivity noFans = Stage.next(space, FansAndAttentionListActivity.class);
        FansAndAttentionListActivity noFollowing = Profiles.fromMeTab(R.id.attention_num, FansAndAttentionListActivity.class);
        // Both lists must finish loading (page() not null) before their rows are summed; a sum of
        // 0 needs each list to be empty after the unfollow.
        Stage.until(() -> UserListsTest.page(noFans) != null && UserListsTest.page(noFollowing) != null);
        assertEquals(0, Stage.rows(UserListsTest.page(noFans)) + Stage.rows(UserListsTest.page(noFollowing)));
    }

    @Test
    public void systemUsersOpenTheSpecialAndAdminSpaces() throws Exception {
        Stage.login("13850000021", "curious");
        MainActivity main = main();
        // uid 10001 must open SpecialSpaceActivity named "小助手" (helper) with the introduction "客服"
        // (customer service), and its message button starts a chat with that uid.
        OtherSpaceActivity.launch(main, 10001, null);
        SpecialSpaceActivity helper = Stage.next(main, SpecialSpaceActivity.class);
        Stage.until(() -> "小助手".equals(text(helper, R.id.name)));
        assertEquals("客服", text(helper, R.id.introduce));
        Stage.click(helper, R.id.send_msg_layout);
        assertEquals(10001, ((UserBean) Stage.started(helper, UserMessageActivity.class).getSerializableExtra("user")).uid);

        OtherSpaceActivity.launch(main, 10005, null);
        // uid 10005 also opens the special space, named "资讯" (news), but with its message button
        // hidden; uid 10006 opens AdminSpaceActivity.
        SpecialSpaceActivity news = Stage.next(main, SpecialSpaceActivity.class);
        Stage.until(() -> "资讯".equals(text(news, R.id.name)));
        assertFalse(news.findViewById(R.id.send_msg_layout).isShown());

        OtherSpaceActivity.launch(main, 10006, null);
        assertTrue(Stage.next(main, AdminSpaceActivity.class).findViewById(R.id.name) != null);
    }
}
