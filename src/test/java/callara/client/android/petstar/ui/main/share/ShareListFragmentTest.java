package callara.client.android.petstar.ui.main.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;

import callara.client.android.library.bean.ShareBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.share.ShareStage;
import callara.client.android.standin.State;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ShareListFragmentTest {

    static ShareListFragment feed(MainActivity main, int type) throws Exception {
        return ShareStage.fragment(main, ShareListFragment.class, f -> f.getArguments().getInt("type") == type);
    }

    static StickyListHeadersListView list(ShareListFragment feed) {
        return (StickyListHeadersListView) feed.getView().findViewById(R.id.choice_shares_list_view);
    }

    /** The contents of the shares the feed's list shows, in order (the ad row left out). */
    static List<String> shown(StickyListHeadersListView list) {
        List<String> contents = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null) {
                contents.add(((ShareBean) adapter.getItem(i)).content);
            }
        }
        return contents;
    }

    @Test
    public void choiceFeedPagesRefreshesAndShowsTheAdBanner() throws Exception {
        State.Pet pet = ShareStage.pet(Stage.user("13800100001", "secret1", "author"), "旺财");
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < 13; i++) {
            ShareStage.share(pet, "choice " + i, i != 5);
            if (i != 5) {
                expected.add(0, "choice " + i);
            }
        }
        Stage.login("13800100002", "viewer");
        MainActivity main = ShareStage.main();
        ShareListFragment choice = feed(main, ShareListFragment.TYPE_CHOICE_SHARE);
        StickyListHeadersListView list = list(choice);
        // the first page (10) and, as the end of the list comes near, the next from the cursor
        Stage.until(() -> shown(list).size() >= 10);
        list.getWrappedList().setSelection(list.getAdapter().getCount() - 1);
        Stage.until(() -> shown(list).size() == 12);
        assertEquals(expected, shown(list));
        // the message server's choice ads make the first row
        Stage.until(() -> list.getAdapter().getItem(0) == null && list.getAdapter().getCount() == 13);

        ShareStage.share(pet, "newest", true);
        list.getWrappedList().setSelection(0);
        Stage.until(() -> true);
        ShareStage.pull(choice.getView().findViewById(R.id.pull_to_refresh));
        // the first page again, from the newest
        Stage.until(() -> "newest".equals(shown(list).get(0)));
        assertEquals(expected.subList(0, 9), shown(list).subList(1, 10));

        View ad = list.getWrappedList().getChildAt(0).findViewById(R.id.img);
        assertTrue(ad.performClick());
        Stage.next(main, PublicWebViewActivity.class);
    }

    @Test
    public void followingFeedShowsTheSharesOfFollowedUsers() throws Exception {
        State.User followed = Stage.user("13800100011", "secret1", "followed");
        State.Pet pet = ShareStage.pet(followed, "小白");
        ShareStage.share(pet, "from followed", false);
        ShareStage.share(ShareStage.pet(Stage.user("13800100012", "secret1", "other"), "阿黄"), "from other", false);
        Stage.login("13800100013", "follower");
        MainActivity main = ShareStage.main();
        ShareStage.clickText(main.findViewById(R.id.pager_tabstrip), "关注");
        ShareListFragment following = feed(main, ShareListFragment.TYPE_ATTENTION_SHARE);
        ShareStage.until(() -> ShareStage.text(following.getView(), "您还没有关注好友哦，赶紧去添加关注吧") != null);

        State state = Stage.servers().state;
        synchronized (state) {
            state.follow(state.userByMobile("13800100013"), followed.uid);
        }
        ShareStage.pull(following.getView().findViewById(R.id.pull_to_refresh));
        StickyListHeadersListView list = list(following);
        Stage.until(() -> shown(list).size() == 1);
        assertEquals("from followed", shown(list).get(0));
        assertNull(ShareStage.text(following.getView(), "+关注"));
        assertNotNull(ShareStage.text(following.getView(), "小白"));
    }
}
