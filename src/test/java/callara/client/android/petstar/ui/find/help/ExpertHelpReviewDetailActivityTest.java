/*
 * Covers the screen that shows one answer to a help post with its thread of replies. The tests
 * seed the server with a post, an answer and replies through FindStage. They reach the thread from
 * the post's detail list, from a notice pushed over the message connection, or directly by help
 * and review ids. They check three things: a posted reply reaches the server and the count handed
 * back through the activity result updates the detail screen; the notice-opened thread links back
 * to its post; and replies arrive page by page in creation order.
 */
package callara.client.android.petstar.ui.find.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ExpertHelpReviewReplyBean;
import callara.client.android.library.bean.NoticeReviewHelpBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.find.FindStage;
import callara.client.android.petstar.ui.message.NoticesActivity;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpertHelpReviewDetailActivityTest {

    @Test
    public void opensAnAnswersThreadRepliesAndHandsTheCountBack() throws Exception {
        Account me = Stage.login("13800070501", "asker6");
        // A type 1 post by the logged-in user, answered by user 100001, then given three replies
        // from the asker.
        State.Help help = FindStage.help(Stage.me(), 1, "狗狗发烧", "39度");
        State.HelpReview expert = FindStage.answer(help, 100001, "量一下肛温");
        for (int i = 1; i <= 3; i++) {
            FindStage.reply(expert, me.getUid(), "第" + i + "次");
        }
        ExpertHelpDetailActivity detail = Stage.start(ExpertHelpDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExpertHelpDetailActivity.class).putExtra("helpId", help.id));
        ListView reviews = (ListView) detail.findViewById(R.id.reviews_list_view);
        // With one answer the detail list has three rows, with the answer at position 1.
        Stage.until(() -> reviews.getAdapter().getCount() == 3);
        Stage.row(reviews, 1).findViewById(R.id.more).performClick();
        ExpertHelpReviewDetailActivity thread = Stage.next(detail, ExpertHelpReviewDetailActivity.class);
        ListView replies = (ListView) thread.findViewById(R.id.replies_list_view);
        // Five rows for three replies means the thread shows two rows besides the replies; the
        // paging test below relies on the same two.
        Stage.until(() -> replies.getAdapter().getCount() == 5);

        ((EditText) thread.findViewById(R.id.message_edit)).setText("降下来了");
        Stage.click(thread, R.id.done_input_text);
        // The new reply adds one row, and on the server it is stored against the answer and
        // addressed to the answer's author, 100001.
        Stage.until(() -> replies.getAdapter().getCount() == 6);
        Stage.untilServer(s -> s.helpReplies.values().stream().anyMatch(reply -> reply.reviewId == expert.id
                && reply.uid == me.getUid() && reply.atUid == 100001 && "降下来了".equals(reply.content)));

        thread.finish();
        // The thread's result is passed back by hand: the intent the detail started for a result
        // is paired with the intent the thread set as its result.
        Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
        shadowOf(detail).receiveResult(started, Activity.RESULT_OK, shadowOf(thread).getResultIntent());
        TextView more = (TextView) Stage.row(reviews, 1).findViewById(R.id.more);
        // Three seeded replies plus the one posted here make four.
        assertEquals("更多对话(4)", more.getText().toString());
        // The detail's count is expected to read 5 with one answer and four replies.
        assertEquals("5", ((TextView) detail.findViewById(R.id.reviewNum)).getText().toString());
    }

    @Test
    public void opensFromANoticeWithTheHelpPostAboveIt() throws Exception {
        Account me = Stage.login("13800070502", "asker7");
        State.Help help = FindStage.help(Stage.me(), 3, "乱咬东西", "怎么办");
        State.HelpReview expert = FindStage.answer(help, 100002, "给它磨牙棒");
        // The message connection is set up before the notice is pushed.
        FindStage.connectMessages();
        // The notice carries the ids of the post and the answer, narrowed from long to int, so the
        // thread can be opened from it.
        NoticeReviewHelpBean notice = new NoticeReviewHelpBean();
        notice.type = 1;
        notice.helpId = (int) help.id;
        notice.reviewId = (int) expert.id;
        notice.title = help.title;
        notice.reply = expert.content;
        Stage.servers().messages.pushNotice(me.getUid(), 3, expert.content, 100002, notice);

        NoticesActivity notices = Stage.start(NoticesActivity.class, new Intent(RuntimeEnvironment.getApplication(), NoticesActivity.class));
        ListView list = (ListView) notices.findViewById(R.id.notices_list_view);
        // The adapter may still be null before the notices load, hence the null check before
        // counting one row.
        Stage.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        Stage.row(list, 0).performClick();
        ExpertHelpReviewDetailActivity thread = Stage.next(notices, ExpertHelpReviewDetailActivity.class);
        TextView title = (TextView) thread.findViewById(R.id.help_title);
        // Once loaded, the post's title appears above the thread with a prefix; tapping it opens
        // the post's detail with the same helpId.
        Stage.until(() -> "原帖：乱咬东西".equals(title.getText().toString()));
        assertEquals(View.VISIBLE, title.getVisibility());
        title.performClick();
        ExpertHelpDetailActivity detail = Stage.next(thread, ExpertHelpDetailActivity.class);
        assertEquals(help.id, detail.getIntent().getLongExtra("helpId", 0));
    }

    @Test
    public void repliesComePageByPageInOrder() throws Exception {
        Account me = Stage.login("13800070503", "asker8");
        State.Help help = FindStage.help(Stage.me(), 4, "其它问题", "很多回复");
        // Here the asker answers their own post and then adds 25 replies to that answer.
        State.HelpReview answer = FindStage.answer(help, me.getUid(), "楼主自答");
        for (int i = 1; i <= 25; i++) {
            FindStage.reply(answer, me.getUid(), "回复" + i);
        }
        ExpertHelpReviewDetailActivity thread = Stage.start(ExpertHelpReviewDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExpertHelpReviewDetailActivity.class)
                        .putExtra("helpId", help.id).putExtra("reviewId", answer.id));
        ListView replies = (ListView) thread.findViewById(R.id.replies_list_view);
        // With the two non-reply rows seen above, 22 rows mean the first page holds 20 replies,
        // and 27 rows mean all 25 have loaded.
        Stage.until(() -> replies.getAdapter().getCount() == 22);
        Stage.until(() -> {
            // Each pass scrolls down by one list height so that reaching the end requests the next
            // page.
            replies.scrollListBy(replies.getHeight());
            return replies.getAdapter().getCount() == 27;
        });
        // Scrolling three more heights past the end must not change the count from 27, so no page
        // is fetched or appended twice.
        replies.scrollListBy(replies.getHeight() * 3);
        Stage.until(() -> true);
        assertEquals(27, replies.getAdapter().getCount());
        // Replies sit at positions 1 to 25 in the order they were created, with no gap or
        // reordering between the two pages.
        for (int i = 0; i < 25; i++) {
            assertEquals("回复" + (i + 1), ((ExpertHelpReviewReplyBean) replies.getAdapter().getItem(1 + i)).content);
        }
    }
}
