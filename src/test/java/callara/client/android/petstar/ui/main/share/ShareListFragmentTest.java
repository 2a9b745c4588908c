package callara.client.android.petstar.ui.main.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;

import callara.client.android.library.bean.ShareBean;
import callara.client.android.petstar.PictureShadows;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ShareListFragmentTest {

    /**
     * Each feed is the same fragment class with a different type argument, so the match is on that
     * argument.
     */
    static ShareListFragment feed(MainActivity main, int type) throws Exception {
        return Stage.fragment(main, ShareListFragment.class, f -> f.getArguments().getInt("type") == type);
    }

    static StickyListHeadersListView list(ShareListFragment feed) {
        return (StickyListHeadersListView) feed.getView().findViewById(R.id.choice_shares_list_view);
    }

    /** The contents of this test's shares the feed's list shows, in order (the ad row left out). */
    static List<String> shown(StickyListHeadersListView list, String prefix) {
        List<String> contents = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter yields an empty list, so callers can poll before the feed has loaded.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Items that are null or whose content lacks the prefix are skipped.
            if (adapter.getItem(i) != null && ((ShareBean) adapter.getItem(i)).content.startsWith(prefix)) {
                contents.add(((ShareBean) adapter.getItem(i)).content);
            }
        }
        return contents;
    }

    /** The shown row (header and share) of the share with that content. */
    static View row(StickyListHeadersListView list, String content) throws Exception {
        // A one-slot array lets the lambda hand back the row it finds, since a lambda captures
        // only effectively final locals.
        View[] found = new View[1];
        Stage.until(() -> {
            // Only children the wrapped list has laid out are searched, so the share must be on
            // screen; the wait keeps polling until it is.
            for (int i = 0; i < list.getWrappedList().getChildCount(); i++) {
                View child = list.getWrappedList().getChildAt(i);
                TextView text = (TextView) child.findViewById(R.id.share_content);
                if (text != null && content.contentEquals(text.getText())) {
                    found[0] = child;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The choice feed of a new viewer whose newest share has that content. */
    static StickyListHeadersListView choiceFeedWith(String viewer, State.Share share) throws Exception {
        Stage.login(viewer, "viewer");
        StickyListHeadersListView list = list(feed(ShareStage.main(), ShareListFragment.TYPE_CHOICE_SHARE));
        // Waiting for the share's row ensures the feed has loaded before the list is returned.
        row(list, share.content);
        return list;
    }

    @Test
    public void choiceFeedPagesRefreshesAndShowsTheAdBanner() throws Exception {
        State.Pet pet = Stage.pet(Stage.user("13800100001", "secret1", "author"), "旺财", 0);
        List<String> expected = new ArrayList<String>();
        // Share 5 gets false as the third argument and is left out of expected, so the feed should
        // hold 12 shares newest first: choice 12 down to 6, then 4 down to 0.
        for (int i = 0; i < 13; i++) {
            Stage.share(pet, "choice " + i, i != 5);
            if (i != 5) {
                expected.add(0, "choice " + i);
            }
        }
        Stage.login("13800100002", "viewer");
        MainActivity main = ShareStage.main();
        ShareListFragment choice = feed(main, ShareListFragment.TYPE_CHOICE_SHARE);
        StickyListHeadersListView list = list(choice);
        // the first page (10) and, as the end of the list comes near, the next from the cursor
        Stage.until(() -> shown(list, "choice ").size() >= 10);
        list.getWrappedList().setSelection(list.getAdapter().getCount() - 1);
        // The count reaching exactly 12 after the next page confirms the excluded share never
        // appears.
        Stage.until(() -> shown(list, "choice ").size() == 12);
        assertEquals(expected, shown(list, "choice "));
        // the message server's choice ads make the first row
        Stage.until(() -> list.getAdapter().getItemViewType(0) == 0);
        // a tap on the footer below the last share opens nothing
        list.getWrappedList().performItemClick(null, list.getWrappedList().getCount() - 1, 0);

        Stage.share(pet, "choice newest", true);
        list.getWrappedList().setSelection(0);
        Stage.until(() -> true);
        ShareStage.pull(choice.getView().findViewById(R.id.pull_to_refresh));
        // the first page again, from the newest
        Stage.until(() -> "choice newest".equals(shown(list, "choice ").get(0)));
        // After the refresh the first page holds ten shares, the new one and then the nine newest
        // of expected, so shown positions 1 to 9 equal expected's first nine.
        assertEquals(expected.subList(0, 9), shown(list, "choice ").subList(1, 10));

        // Child 0 of the wrapped list is the ad row at the top; its image opens the web view
        // screen.
        View ad = list.getWrappedList().getChildAt(0).findViewById(R.id.img);
        assertTrue(ad.performClick());
        Stage.next(main, PublicWebViewActivity.class);
    }

    @Test
    public void followingFeedShowsTheSharesOfFollowedUsers() throws Exception {
        State.User followed = Stage.user("13800100011", "secret1", "followed");
        State.Pet pet = Stage.pet(followed, "小白", 0);
        Stage.share(pet, "from followed", false);
        Stage.share(Stage.pet(Stage.user("13800100012", "secret1", "other"), "阿黄", 0), "from other", false);
        Stage.login("13800100013", "follower");
        MainActivity main = ShareStage.main();
        Stage.clickText(main.findViewById(R.id.pager_tabstrip), "关注");
        ShareListFragment following = feed(main, ShareListFragment.TYPE_ATTENTION_SHARE);
        // A viewer who follows no one first sees the empty-feed prompt.
        Stage.until(() -> Stage.withText(following.getView(), "您还没有关注好友哦，赶紧去添加关注吧") != null);

        State state = Stage.servers().state;
        synchronized (state) {
            // The follow is written straight into the server state, so the feed only learns of it
            // on the pull below.
            state.follow(state.userByMobile("13800100013"), followed.uid);
        }
        ShareStage.pull(following.getView().findViewById(R.id.pull_to_refresh));
        StickyListHeadersListView list = list(following);
        // Only the followed user's share may come through; the other author's share has the same
        // prefix and must stay out.
        Stage.until(() -> shown(list, "from ").size() == 1);
        assertEquals("from followed", shown(list, "from ").get(0));
        // Rows in the following feed carry no follow button but do show the pet's name.
        assertNull(Stage.withText(following.getView(), "+关注"));
        assertNotNull(Stage.withText(following.getView(), "小白"));
    }

    @Test
    public void likeThenUnlikeFromTheFeed() throws Exception {
        State.Share share = Stage.share(Stage.pet(Stage.user("13800100021", "secret1", "liked"), "咪咪", 0), "like me", true);
        StickyListHeadersListView list = choiceFeedWith("13800100022", share);
        long viewer = Stage.servers().state.userByMobile("13800100022").uid;

        TextView like = (TextView) row(list, "like me").findViewById(R.id.like_text);
        assertTrue(like.performClick());
        // The like is confirmed in the server's like map for this viewer before the row is read
        // back.
        Stage.until(() -> share.likes.containsKey(viewer));
        // The row is fetched afresh after each change rather than reusing the earlier view, since
        // the list can rebuild its children.
        like = (TextView) row(list, "like me").findViewById(R.id.like_text);
        assertEquals("1", like.getText().toString());
        // Besides the count, the ShareBean bound at that row's position has isLike set to 1.
        assertEquals(1, ((ShareBean) list.getAdapter().getItem(list.getWrappedList().getPositionForView(row(list, "like me")))).isLike);

        Stage.pastDoubleTapGuard();
        assertTrue(like.performClick());
        Stage.until(() -> !share.likes.containsKey(viewer));
        like = (TextView) row(list, "like me").findViewById(R.id.like_text);
        assertEquals("0", like.getText().toString());
        // a like again after the unlike counts once
        Stage.pastDoubleTapGuard();
        assertTrue(like.performClick());
        Stage.until(() -> share.likes.containsKey(viewer));
        assertEquals("1", ((TextView) row(list, "like me").findViewById(R.id.like_text)).getText().toString());
    }

    @Test
    public void followThenUnfollowTheAuthorFromTheFeed() throws Exception {
        State.User author = Stage.user("13800100031", "secret1", "followee");
        State.Share share = Stage.share(Stage.pet(author, "豆豆", 0), "follow me", true);
        StickyListHeadersListView list = choiceFeedWith("13800100032", share);
        State state = Stage.servers().state;
        State.User viewer = state.userByMobile("13800100032");

        TextView attention = (TextView) row(list, "follow me").findViewById(R.id.attention);
        assertEquals("+关注", attention.getText().toString());
        assertTrue(attention.performClick());
        // The follow is confirmed on the server before the label, now showing followed, is read.
        Stage.until(() -> state.follows(viewer.uid, author.uid));
        attention = (TextView) row(list, "follow me").findViewById(R.id.attention);
        assertEquals("已关注", attention.getText().toString());

        // Tapping the followed label again unfollows and returns it to the follow text.
        assertTrue(attention.performClick());
        Stage.until(() -> !state.follows(viewer.uid, author.uid));
        assertEquals("+关注", ((TextView) row(list, "follow me").findViewById(R.id.attention)).getText().toString());
    }

    /** Shares the share outward through the feed row's share sheet to the platform with that id. */
    static void shareTo(StickyListHeadersListView list, String content, int platform) throws Exception {
        // The list's context is the activity that hosts the share sheet, so platform buttons are
        // looked up there.
        android.app.Activity main = (android.app.Activity) list.getContext();
        ShadowToast.reset();
        assertTrue(row(list, content).findViewById(R.id.share_text).performClick());
        // The sheet's platform buttons can be found only while it is open.
        Stage.until(() -> main.findViewById(platform) != null);
        assertTrue(main.findViewById(platform).performClick());
        Stage.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // After the result toast the sheet is gone and its button can no longer be found.
        assertNull(main.findViewById(platform));
    }

    @Test
    @Config(shadows = PictureShadows.ReusingBitmapFactory.class) // Weibo and WeChat get the thumbnail through Fresco
    public void shareOutwardToEachPlatformAndAFailedShare() throws Exception {
        State.Share share = Stage.share(Stage.pet(Stage.user("13800100041", "secret1", "shared"), "球球", 0), "share me", true);
        StickyListHeadersListView list = choiceFeedWith("13800100042", share);
        // Each pass opens the sheet again from the row; all four platforms must end with the
        // success toast.
        for (int platform : new int[] {R.id.share_weibo, R.id.share_qq, R.id.share_qzone, R.id.share_wechat}) {
            shareTo(list, "share me", platform);
            assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        }
        // Moments tells only of a failure
        Platform.answerNextActionWith(Platform.ANSWER_ERROR);
        shareTo(list, "share me", R.id.share_wechat_moments);
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
    }
}
