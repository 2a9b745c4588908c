/*
 * Exercises the share detail and likers screens against the in-process server state. Helpers open
 * the detail screen by share id, read the comment list back as display text, tap a comment row
 * found by its text, and type and send a message. The main test comments, replies, deletes its own
 * comment, reports another's share and deletes its own share, checking both the screen and the
 * server. Other tests show that the server refuses deleting another user's comment, and that the
 * likers screen lists fans or shows its empty message.
 */
package callara.client.android.petstar.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.ShareReviewBean;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.standin.ShareApi;
import callara.client.android.standin.State;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareDetailActivityTest {

    /**
     * The screen picks the share to load from the "shareId" extra.
     */
    static ShareDetailActivity open(State.Share share) {
        return Stage.start(ShareDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShareDetailActivity.class)
                .putExtra("shareId", share.id));
    }

    /** The comments the screen holds, as shown ("回复 name：" before a reply). */
    static List<String> comments(ShareDetailActivity detail) {
        List<String> texts = new ArrayList<String>();
        ListView list = (ListView) detail.findViewById(R.id.reviews_list_view);
        // Only ShareReviewBean items are collected. Indexes in the result therefore count comments
        // only, not adapter positions.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof ShareReviewBean) {
                ShareReviewBean review = (ShareReviewBean) list.getAdapter().getItem(i);
                // For example, the review "thanks" aimed at the user "other" becomes "回复
                // other：thanks".
                texts.add((review.atUser != null ? "回复 " + review.atUser.nickName + "：" : "") + review.content);
            }
        }
        return texts;
    }

    static void tapComment(ShareDetailActivity detail, String text) throws Exception {
        ListView list = (ListView) detail.findViewById(R.id.reviews_list_view);
        // Comments arrive asynchronously, so this waits until the text is present.
        Stage.until(() -> comments(detail).contains(text));
        // The adapter position is the header count plus the comment's index. This relies on
        // comments following the headers with no other items between them.
        int position = list.getHeaderViewsCount() + comments(detail).indexOf(text);
        // setSelection scrolls the row into view. The no-op wait then lets the looper lay it out,
        // so getChildAt can find it.
        list.setSelection(position);
        Stage.until(() -> true);
        // Children are indexed from the first visible position, not from the adapter start.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertEquals(text, ((TextView) row.findViewById(R.id.content)).getText().toString());
        // performItemClick returns true only when an item click listener handled it.
        assertTrue(list.performItemClick(row, position, 0));
    }

    static void send(ShareDetailActivity detail, String text) {
        ((EditText) detail.findViewById(R.id.message_edit)).setText(text);
        Stage.click(detail, R.id.done_input_text);
    }

    @Test
    public void commentReplyDeleteMyCommentReportAndDeleteMyShare() throws Exception {
        State state = Stage.servers().state;
        State.User author = Stage.user("13800200001", "secret1", "author");
        State.Share share = Stage.share(Stage.pet(author, "花花", 0), "detail me", false);
        State.User other = Stage.user("13800200002", "secret1", "other");
        ShareStage.review(share, other, "nice");
        // The viewer differs from the author, so the share menu offers a report. The comment
        // "hello" is the viewer's own.
        Account me = Stage.login("13800200003", "me");

        ShareDetailActivity detail = open(share);
        Stage.until(() -> "detail me".contentEquals(((TextView) detail.findViewById(R.id.share_content)).getText()));
        // The count label reflects the one seeded review.
        assertEquals("评论 1", ((TextView) detail.findViewById(R.id.comment_text)).getText().toString());
        Stage.until(() -> java.util.Arrays.asList("nice").equals(comments(detail)));

        send(detail, "hello");
        Stage.until(() -> comments(detail).contains("hello"));
        assertEquals("评论 2", ((TextView) detail.findViewById(R.id.comment_text)).getText().toString());

        // a reply to another's comment
        tapComment(detail, "nice");
        // Tapping another's comment turns the input into a reply, with that user named in the
        // hint.
        assertEquals("回复：other", ((EditText) detail.findViewById(R.id.message_edit)).getHint().toString());
        send(detail, "thanks");
        Stage.until(() -> comments(detail).contains("回复 other：thanks"));
        State.Review reply = null;
        // The server state is read under its own lock, as the ShareStage helpers do.
        synchronized (state) {
            for (State.Review review : state.reviews.values()) {
                if ("thanks".equals(review.content)) {
                    // The loop keeps the last match; only one review says "thanks".
                    reply = review;
                }
            }
        }
        assertEquals(other.uid, reply.atUid);
        // The stored reply has type 2 and the replied user's uid. Plain comments made by
        // ShareStage.review have type 1.
        assertEquals(2, reply.type);

        // my own comment is deleted
        tapComment(detail, "hello");
        // Tapping one's own comment offers a delete option.
        Stage.clickText(detail, "删除");
        // (the list drops it at once, the server a moment later)
        Stage.until(() -> !comments(detail).contains("hello"));
        // untilServer polls the server state until no review with that text is left.
        Stage.untilServer(s -> s.reviews.values().stream().noneMatch(review -> "hello".equals(review.content)));

        // another's share is reported
        Stage.click(detail, R.id.title_bar_right);
        Stage.clickText(detail, "举报");
        Stage.until(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (state) {
            // The most recent report names this share.
            assertEquals(share.id, state.reports.get(state.reports.size() - 1).targetId);
        }

        // my own share is deleted
        State.Share mine = Stage.share(Stage.pet(state.userByMobile("13800200003"), "我的", 0), "mine", false);
        ShareDetailActivity own = open(mine);
        Stage.until(() -> "mine".contentEquals(((TextView) own.findViewById(R.id.share_content)).getText()));
        Stage.click(own, R.id.title_bar_right);
        Stage.clickText(own, "删除");
        // The screen finishes as soon as the delete is chosen, while the server removal is polled
        // afterwards.
        assertTrue(own.isFinishing());
        Stage.untilServer(s -> !s.shares.containsKey(mine.id));
    }

    @Test
    public void deletingAnothersCommentIsRefused() throws Exception {
        State.User author = Stage.user("13800200011", "secret1", "author");
        State.Share share = Stage.share(Stage.pet(author, "花花", 0), "not mine", false);
        State.Review theirs = ShareStage.review(share, Stage.user("13800200012", "secret1", "other"), "theirs");
        Account me = Stage.login("13800200013", "me");

        // Only the ids are filled in; the controller is called directly, bypassing the screen.
        ShareBean shareBean = new ShareBean();
        shareBean.id = share.id;
        ShareReviewBean reviewBean = new ShareReviewBean();
        reviewBean.id = theirs.id;
        // A one-element array lets the anonymous listener hand the error back to the test.
        ClientException[] failed = new ClientException[1];
        ShareController.getInstance().deleteShareReview(me, shareBean, reviewBean, new Listener<Boolean>() {
            @Override
            public void onFail(Controller controller, ClientException error) {
                failed[0] = error;
            }
        });
        Stage.until(() -> failed[0] != null);
        // The server answers with CANNOT_DELETE_REVIEW and keeps the review.
        assertEquals(ShareApi.CANNOT_DELETE_REVIEW, failed[0].getCode());
        synchronized (Stage.servers().state) {
            assertTrue(Stage.servers().state.reviews.containsKey(theirs.id));
        }
    }

    @Test
    public void seeWhoLikedAShare() throws Exception {
        State.Share share = Stage.share(Stage.pet(Stage.user("13800200021", "secret1", "author"), "花花", 0), "liked", false);
        // Likes map each fan's uid to the time of the like.
        share.likes.put(Stage.user("13800200022", "secret1", "fan one").uid, Stage.servers().state.now());
        share.likes.put(Stage.user("13800200023", "secret1", "fan two").uid, Stage.servers().state.now());
        Stage.login("13800200029", "me");
        ShareDetailActivity detail = open(share);
        TextView likes = (TextView) detail.findViewById(R.id.likes_text);
        // The label counts both likes.
        Stage.until(() -> "2人赞过".contentEquals(likes.getText()));
        assertTrue(likes.performClick());
        ShareLikesActivity likers = Stage.next(detail, ShareLikesActivity.class);
        Stage.until(() -> Stage.withText(likers.getWindow().getDecorView(), "fan one") != null
                && Stage.withText(likers.getWindow().getDecorView(), "fan two") != null);
    }

    @Test
    public void aShareNobodyLikedSaysSo() throws Exception {
        State.Share share = Stage.share(Stage.pet(Stage.user("13800200031", "secret1", "author"), "豆豆", 0), "unliked", false);
        Stage.login("13800200039", "me");
        // The likers screen is opened directly by share id, for a share with no likes.
        ShareLikesActivity likers = Stage.start(ShareLikesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareLikesActivity.class).putExtra("shareId", share.id));
        Stage.until(() -> Stage.withText(likers.getWindow().getDecorView(), "还没有人赞过哦~") != null);
    }
}
