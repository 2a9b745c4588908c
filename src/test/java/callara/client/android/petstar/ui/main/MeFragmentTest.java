/*
 * Robolectric tests of the me tab and the lists it opens. They cover the profile summary counts,
 * refreshing when the tab is selected again, my shares, my help posts and favourites. For
 * favourites they delete several at once, and delete one before the next page loads. Each test
 * logs in with its own number, builds data on the test servers through Stage and Profiles, then
 * opens the screen and waits for it to show that data.
 */
package callara.client.android.petstar.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import callara.client.android.library.bean.CollectBean;
import callara.client.android.petstar.Profiles;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpDetailActivity;
import callara.client.android.petstar.ui.person.me.MyFavoritesActivity;
import callara.client.android.petstar.ui.person.me.MyPetListActivity;
import callara.client.android.petstar.ui.person.me.MyPosterListActivity;
import callara.client.android.petstar.ui.person.me.MyShareListActivity;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {

    @Test
    public void showsMyProfileSummary() throws Exception {
        Stage.login("13810000001", "summary");
        State.User me = Stage.me();
        State.User fan = Stage.user("13810000002", "secret1", "fan");
        State.User idol = Stage.user("13810000003", "secret1", "idol");
        // One follower, one followed user and one like on one share give a count of 1 for each;
        // the one pet added gives one child in the pets row.
        Profiles.follow(fan, me);
        Profiles.follow(me, idol);
        Profiles.like(fan, Stage.share(Stage.pet(me, "Lucky", 1), "share", false));

        MainActivity main = Profiles.meTab();
        TextView fans = (TextView) main.findViewById(R.id.fans_num);
        // Counts load asynchronously; once the fans count shows, the other labels are checked
        // directly.
        Stage.until(() -> "粉丝 1".equals(fans.getText().toString()));
        assertEquals("summary", ((TextView) main.findViewById(R.id.nickname)).getText().toString());
        assertEquals(String.valueOf(me.uid), ((TextView) main.findViewById(R.id.uid)).getText().toString());
        assertEquals("关注 1", ((TextView) main.findViewById(R.id.attention_num)).getText().toString());
        assertEquals("被赞 1", ((TextView) main.findViewById(R.id.like_num)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.photo_video_count)).getText().toString());
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.add_pets_layout)).getChildCount());

        // Tapping the pets row must open MyPetListActivity.
        Stage.click(main, R.id.pets_layout);
        Stage.next(main, MyPetListActivity.class);
    }

    @Test
    public void theMeTabShowsNewFollowsWhenSelectedAgain() throws Exception {
        Stage.login("13810000041", "follower");
        MainActivity main = Profiles.meTab();
        TextView following = (TextView) main.findViewById(R.id.attention_num);
        // The follow is made after the tab first loaded, so only switching away and back can show
        // it.
        Stage.until(() -> "关注 0".equals(following.getText().toString()));
        Profiles.follow(Stage.me(), Stage.user("13810000042", "secret1", "idol"));
        Stage.click(main, R.id.tab_home);
        Stage.click(main, R.id.tab_me);
        Stage.until(() -> "关注 1".equals(following.getText().toString()));
    }

    @Test
    public void showsMyShares() throws Exception {
        Stage.login("13810000011", "sharer");
        State.Pet pet = Stage.pet(Stage.me(), "Momo", 2);
        State.Share first = Stage.share(pet, "share", false);
        // Five shares in all: a full first row and one more on the second.
        for (int i = 0; i < 4; i++) {
            Stage.share(pet, "share", false);
        }
        MyShareListActivity shares = Profiles.fromMeTab(R.id.shares_layout, MyShareListActivity.class);
        ListView grid = (ListView) shares.findViewById(R.id.share_grid_recycler_view);
        Stage.until(() -> Stage.rows(grid) == 2);
        // newest first: the first share made is the one alone on the second row
        View row = Stage.row(grid, 1);
        row.findViewById(R.id.icon1).performClick();
        // Tapping that share's icon opens its detail with its id as shareId.
        assertEquals(first.id, Stage.started(shares, ShareDetailActivity.class).getLongExtra("shareId", 0));
    }

    @Test
    public void showsMyHelpPosts() throws Exception {
        Stage.login("13810000021", "asker");
        State.Help help = Profiles.help(Stage.me(), "狗狗不吃饭怎么办");
        // Another user's post is not listed, so exactly one row is expected.
        Profiles.help(Stage.user("13810000022", "secret1", "other"), "不是我的");
        MyPosterListActivity posts = Profiles.fromMeTab(R.id.posts_layout, MyPosterListActivity.class);
        ListView list = (ListView) posts.findViewById(R.id.poster_recycler_view);
        Stage.until(() -> Stage.rows(list) == 1);
        View row = Stage.row(list, 0);
        assertEquals("狗狗不吃饭怎么办", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Clicking the row opens the post's detail with its id as helpId.
        list.performItemClick(row, 0, 0);
        assertEquals(help.id, Stage.started(posts, ExpertHelpDetailActivity.class).getLongExtra("helpId", 0));
    }

    @Test
    public void removesSeveralFavouritesAtOnce() throws Exception {
        Stage.login("13810000031", "keeper");
        State.User me = Stage.me();
        State.User author = Stage.user("13810000032", "secret1", "author");
        // Three favourites: one made first and kept in news, then two pointing at help posts by
        // another user.
        State.Collect news = Profiles.collect(me, 4, 1);
        Profiles.collect(me, 1, Profiles.help(author, "猫咪掉毛").id);
        Profiles.collect(me, 1, Profiles.help(author, "狗狗打喷嚏").id);
        MyFavoritesActivity favourites = Profiles.fromMeTab(R.id.favorites_layout, MyFavoritesActivity.class);
        ListView list = (ListView) favourites.findViewById(R.id.favorites_recycler_view);
        Stage.until(() -> Stage.rows(list) == 3);
        // The row at position 2 opens in PublicWebViewActivity.
        list.performItemClick(null, 2, 0);
        Stage.started(favourites, PublicWebViewActivity.class);

        // The title bar's right button turns on selection, and rows 0 and 1 are then checked.
        Stage.click(favourites, R.id.title_bar_right);
        for (int i = 0; i < 2; i++) {
            ((CheckBox) Stage.row(list, i).findViewById(R.id.check)).setChecked(true);
        }
        Stage.click(favourites, R.id.delete);
        // The list drops the rows at once while the server's count is awaited separately; the
        // favourite left is the one made first, so rows 0 and 1 were the two help favourites.
        assertEquals(1, Stage.rows(list));
        Stage.until(() -> Profiles.state().collects.get(me.uid).size() == 1);
        assertTrue(Profiles.state().collects.get(me.uid).contains(news));
        // Deleting also leaves selection mode, which hides the toolbar.
        assertFalse(favourites.findViewById(R.id.toolbar).isShown());
    }

    @Test
    public void aFavouriteRemovedBeforeTheNextPageLeavesNoOtherOut() throws Exception {
        Stage.login("13810000033", "keeper");
        State.User me = Stage.me();
        State.Collect oldest = Profiles.collect(me, 4, 1);
        // 41 favourites in all, the oldest made first.
        for (int i = 0; i < 40; i++) {
            Profiles.collect(me, 4, 1);
        }
        MyFavoritesActivity favourites = Profiles.fromMeTab(R.id.favorites_layout, MyFavoritesActivity.class);
        ListView list = (ListView) favourites.findViewById(R.id.favorites_recycler_view);
        // While fewer than 40 rows show, scrolls to the last one so the list asks for more, and
        // returns false.
        Callable<Boolean> fortyShownAtLast = () -> {
            boolean shown = Stage.rows(list) == 40;
            if (!shown) {
                list.setSelection(Stage.rows(list) - 1);
            }
            return shown;
        };
        Stage.until(fortyShownAtLast);
        Stage.click(favourites, R.id.title_bar_right);
        ((CheckBox) Stage.row(list, 0).findViewById(R.id.check)).setChecked(true);
        // Deleting one leaves 40 on the server; the list must reach 40 rows again with the oldest
        // at position 39, so no favourite was skipped when the next page was asked for.
        Stage.click(favourites, R.id.delete);
        Stage.until(() -> Profiles.state().collects.get(me.uid).size() == 40);
        Stage.until(fortyShownAtLast);
        assertEquals(oldest.id, ((CollectBean) list.getAdapter().getItem(39)).id);
    }
}
