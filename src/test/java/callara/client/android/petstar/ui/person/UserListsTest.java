package callara.client.android.petstar.ui.person;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.bean.LikeUserBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.petstar.Profiles;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserListsTest {

    /**
     * The list of the fans / following page shown now, once its load from the server is done (its
     * pull-to-refresh is off until then); null before.
     */
    public static ListView page(FansAndAttentionListActivity lists) {
        int current = ((ViewPager) lists.findViewById(R.id.view_pager)).getCurrentItem();
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // this finds the fragment for the current position without a handle on the adapter.
        Fragment page = lists.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + current);
        // Returning null while the fragment or its view is missing, or while pull-to-refresh is
        // still disabled, lets callers poll until a load has finished; Stage.rows receives that
        // null in the meantime.
        return page == null || page.getView() == null || !page.getView().findViewById(R.id.pull_to_refresh).isEnabled()
                ? null : (ListView) page.getView().findViewById(R.id.users_recycler_view);
    }

    @Test
    public void listsMyFollowingAndFans() throws Exception {
        Stage.login("13840000001", "star");
        State.User me = Stage.me();
        State.User first = Stage.user("13840000002", "secret1", "first");
        State.User second = Stage.user("13840000003", "secret1", "second");
        State.User fan = Stage.user("13840000004", "secret1", "fan");
        Profiles.follow(me, first);
        Profiles.follow(me, second);
        Profiles.follow(fan, me);

        FansAndAttentionListActivity lists = Profiles.fromMeTab(R.id.attention_num, FansAndAttentionListActivity.class);
        // Two followings were created, and item 0 is expected to be "second", the user followed
        // last, so this also checks that the later follow is listed first.
        Stage.until(() -> Stage.rows(page(lists)) == 2);
        assertEquals("second", ((UserBean) page(lists).getAdapter().getItem(0)).nickName);

        // Tapping the "粉丝" (fans) tab text switches the pager, after which page() resolves to the
        // fans fragment, which holds the one user who followed me.
        Stage.clickText(lists, "粉丝");
        Stage.until(() -> Stage.rows(page(lists)) == 1);
        // The item click uses a null view and position 0; the check is that it starts
        // OtherSpaceActivity with the fan's uid extra.
        page(lists).performItemClick(null, 0, 0);
        assertEquals(fan.uid, Stage.started(lists, OtherSpaceActivity.class).getLongExtra("uid", 0));
    }

    @Test
    public void aFollowingListThatFailedRetriesToItsEmptyText() throws Exception {
        Stage.login("13840000021", "loner");
        Stage.servers().api.down = true;
        FansAndAttentionListActivity lists = Profiles.fromMeTab(R.id.attention_num, FansAndAttentionListActivity.class);
        UsersListFragment following = Stage.fragment(lists, UsersListFragment.class,
                page -> page.getView().findViewById(R.id.load_fail_text).isShown());
        // The API has to be back up before the retry tap, or the retry would fail again and the
        // empty-state text would never show.
        Stage.servers().api.down = false;
        following.getView().findViewById(R.id.load_fail_text).performClick();
        Stage.until(() -> following.getView().findViewById(R.id.no_data_text).isShown());
        // The empty text reads "you are not following anyone yet", since the fresh account has no
        // follows.
        assertEquals("您还没有关注任何人~", Stage.text(following.getView(), R.id.no_data_text));
    }

    @Test
    public void listsWhoLikedMyShares() throws Exception {
        Stage.login("13840000011", "liked");
        State.User me = Stage.me();
        State.User liker = Stage.user("13840000012", "secret1", "liker");
        State.Share share = Stage.share(Stage.pet(me, "Doudou", 3), "share", false);
        Profiles.like(liker, share);

        LikeUserListActivity likes = Profiles.fromMeTab(R.id.like_num, LikeUserListActivity.class);
        ListView list = (ListView) likes.findViewById(R.id.users_recycler_view);
        Stage.until(() -> Stage.rows(list) == 1);
        View row = Stage.row(list, 0);
        assertEquals("liker", ((TextView) row.findViewById(R.id.nickname)).getText().toString());
        // The avatar and the row lead to different screens: the icon opens the liker's space by
        // uid, and the row opens the liked share by id.
        row.findViewById(R.id.icon).performClick();
        assertEquals(liker.uid, Stage.started(likes, OtherSpaceActivity.class).getLongExtra("uid", 0));
        list.performItemClick(row, 0, 0);
        assertEquals(share.id, Stage.started(likes, ShareDetailActivity.class).getLongExtra("shareId", 0));
        // Each adapter item is a LikeUserBean that carries the liked shares, with the one share at
        // index 0.
        assertEquals(share.id, ((LikeUserBean) list.getAdapter().getItem(0)).shares.get(0).id);
    }
}
