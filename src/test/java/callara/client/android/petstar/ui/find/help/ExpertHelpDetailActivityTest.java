/*
 * Drives the help post detail screen against posts, answers and replies put on the test server
 * with FindStage. The first test answers, replies in an expert's thread, then collects, reports,
 * shares and uncollects from the title bar menu. Each action is checked both on screen and in the
 * server state through Stage.untilServer. The second test logs in as the asker, who may delete
 * another user's answer and the post itself but has no delete button on the first answer. The
 * third checks that replies with blank lines and HTML entities show their text.
 */
package callara.client.android.petstar.ui.find.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.account.Account;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.find.FindStage;
import callara.client.android.standin.State;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExpertHelpDetailActivityTest {

    @Test
    public void answersRepliesCollectsReportsAndShares() throws Exception {
        State.Help help = FindStage.help(Stage.user("13800070201", "secret1", "asker"), 1, "狗狗咳嗽", "三天了");
        // This answer is the one later replied to; its author uid 100001 must become the reply's
        // atUid.
        State.HelpReview expert = FindStage.answer(help, 100001, "先看看体温");
        Account me = Stage.login("13800070202", "helper");
        ExpertHelpDetailActivity detail = open(help);
        ListView reviews = (ListView) detail.findViewById(R.id.reviews_list_view);
        // The list also has rows besides the answers; with one answer it holds 3, and each new
        // answer adds one.
        Stage.until(() -> reviews.getAdapter().getCount() == 3);
        assertEquals("狗狗咳嗽", ((TextView) detail.findViewById(R.id.title)).getText().toString());

        send(detail, "多喝水");
        Stage.until(() -> reviews.getAdapter().getCount() == 4);
        // answer() gave the expert answer cell 1, so the answer sent from the screen must be
        // stored as cell 2.
        Stage.untilServer(s -> s.helpReviews.values().stream().anyMatch(review -> review.helpId == help.id
                && review.uid == me.getUid() && review.cell == 2 && "多喝水".equals(review.content)));

        // Tapping the first answer's review view makes the next send a reply in that answer's
        // thread, addressed to its author.
        row(reviews, 0).findViewById(R.id.review).performClick();
        send(detail, "谢谢医生");
        Stage.untilServer(s -> s.helpReplies.values().stream().anyMatch(reply -> "谢谢医生".equals(reply.content)
                && reply.reviewId == expert.id && reply.atUid == 100001 && reply.uid == me.getUid()));
        // The test expects the counter to read 3 once the expert answer, the new answer and the
        // reply are in.
        Stage.until(() -> "3".equals(((TextView) detail.findViewById(R.id.reviewNum)).getText().toString()));

        Stage.click(detail, R.id.title_bar_right);
        Stage.clickText(detail, "收藏");
        Stage.until(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        // A collect of a help post is stored with type 1 and the post's id as target.
        Stage.untilServer(s -> s.collects.getOrDefault(me.getUid(), Collections.emptyList()).stream().anyMatch(c -> c.type == 1 && c.targetId == help.id));
        Stage.click(detail, R.id.title_bar_right);
        Stage.clickText(detail, "举报");
        Stage.until(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        // A report of a help post is stored with type 3, the post's id and the reporter's uid.
        Stage.untilServer(s -> s.reports.stream().anyMatch(r -> r.type == 3 && r.targetId == help.id && r.uid == me.getUid()));
        Stage.click(detail, R.id.title_bar_right);
        Stage.clickText(detail, "分享");
        Stage.until(() -> detail.findViewById(R.id.share_qq) != null);
        Stage.click(detail, R.id.share_qq);
        Stage.until(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        Stage.click(detail, R.id.title_bar_right);
        Stage.clickText(detail, "取消收藏");
        // After "取消收藏" the user's collect list must be empty, or absent, which getOrDefault treats
        // as empty.
        Stage.untilServer(s -> s.collects.getOrDefault(me.getUid(), Collections.emptyList()).isEmpty());
    }

    @Test
    public void theAskerDeletesOthersAnswersButNotExpertsAndThePost() throws Exception {
        Account me = Stage.login("13800070203", "asker2");
        State.Help help = FindStage.help(Stage.me(), 2, "猫掉毛", "正常吗");
        FindStage.answer(help, 100002, "换季正常");
        State.User other = Stage.user("13800070204", "secret1", "other");
        // Two answers, the first by uid 100002 and the second by another user, so the rows differ
        // in whether the asker may delete them.
        State.HelpReview answer = FindStage.answer(help, other.uid, "多梳毛");
        ExpertHelpDetailActivity detail = open(help);
        ListView reviews = (ListView) detail.findViewById(R.id.reviews_list_view);
        Stage.until(() -> reviews.getAdapter().getCount() == 4);

        // The asker gets no delete button on the first answer, the one by uid 100002.
        assertEquals(View.GONE, row(reviews, 0).findViewById(R.id.delete).getVisibility());
        // The other user's answer can be deleted: it leaves the server and the list shrinks from 4
        // rows to 3.
        row(reviews, 1).findViewById(R.id.delete).performClick();
        Stage.untilServer(s -> !s.helpReviews.containsKey(answer.id));
        assertEquals(3, reviews.getAdapter().getCount());

        Stage.click(detail, R.id.title_bar_right);
        Stage.clickText(detail, "删除");
        // Deleting the post finishes the screen at once; the server must then hold neither the
        // post nor any of its answers.
        assertTrue(detail.isFinishing());
        Stage.untilServer(s -> !s.helps.containsKey(help.id)
                && s.helpReviews.values().stream().noneMatch(review -> review.helpId == help.id));
    }

    @Test
    public void repliesWithBlankLinesOrHtmlEntitiesShow() throws Exception {
        State.User asker = Stage.user("13800070205", "secret1", "asker3");
        State.Help help = FindStage.help(asker, 1, "狗狗呕吐", "怎么办");
        State.HelpReview expert = FindStage.answer(help, 100001, "先观察");
        // Two replies in one thread: one has a blank line between its paragraphs, the other an
        // HTML entity.
        FindStage.reply(expert, Stage.user("13800070206", "secret1", "other").uid, "第一段：先禁食\n\n第二段：再少量喂水");
        FindStage.reply(expert, asker.uid, "谢谢&amp;好的");
        Stage.login("13800070207", "reader");
        ExpertHelpDetailActivity detail = open(help);
        ListView reviews = (ListView) detail.findViewById(R.id.reviews_list_view);
        Stage.until(() -> reviews.getAdapter().getCount() == 3);
        // The answer row's head view holds one TextView per reply; their texts are joined with "|"
        // and passed as the failure message.
        ViewGroup replies = (ViewGroup) row(reviews, 0).findViewById(R.id.head);
        String shown = ((TextView) replies.getChildAt(0)).getText() + "|" + ((TextView) replies.getChildAt(1)).getText();
        // The second paragraph after the blank line must show, and "&amp;" must show as "&".
        assertTrue(shown, shown.contains("第二段：再少量喂水") && shown.endsWith("谢谢&好的"));
    }

    private static ExpertHelpDetailActivity open(State.Help help) {
        return Stage.start(ExpertHelpDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExpertHelpDetailActivity.class).putExtra("helpId", help.id));
    }

    /** The answer row at this index, made by the list's adapter (below the list's header). */
    private static View row(ListView reviews, int index) {
        // Stage.row takes a position in the whole list, so the header count is added to reach the
        // adapter's row.
        return Stage.row(reviews, reviews.getHeaderViewsCount() + index);
    }

    private static void send(ExpertHelpDetailActivity detail, String text) {
        ((EditText) detail.findViewById(R.id.message_edit)).setText(text);
        // Tapping done sends the typed text, as a new answer or as a reply, depending on whether
        // an answer's review view was tapped first.
        Stage.click(detail, R.id.done_input_text);
    }
}
