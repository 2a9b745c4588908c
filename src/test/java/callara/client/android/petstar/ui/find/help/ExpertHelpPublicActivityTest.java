/*
 * Drives the question-posting screen through Robolectric and checks both the screen and the server
 * state afterwards. One test goes from the help list to the form, attaches a picture, posts a
 * training question and finds it stored with its uploaded file and shown on top of the list. The
 * other submits incomplete forms, checks that each is refused with its own toast, and checks that
 * nothing reaches the server.
 */
package callara.client.android.petstar.ui.find.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import callara.client.android.library.account.Account;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;

import me.nereo.multiimageselector.MultiImageSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ExpertHelpPublicActivityTest {

    @Test
    public void asksAQuestionWithAPicture() throws Exception {
        Account me = Stage.login("13800070301", "asker3");
        ExpertHelpActivity help = Stage.start(ExpertHelpActivity.class, new Intent(RuntimeEnvironment.getApplication(), ExpertHelpActivity.class));
        Stage.click(help, R.id.title_bar_right);
        ExpertHelpPublicActivity ask = Stage.next(help, ExpertHelpPublicActivity.class);

        Stage.click(ask, R.id.add_image);
        Stage.clickText(ask, "手机相册选取");
        // The album option must launch the multi-image picker before a picture is handed back to
        // the screen.
        assertEquals(MultiImageSelectorActivity.class.getName(), shadowOf(ask).peekNextStartedActivity().getComponent().getClassName());
        Stage.pick(ask, Stage.picture("ask"));
        assertEquals(View.VISIBLE, ask.findViewById(R.id.img_1).getVisibility());

        // The training option is the one the server check below expects as type 3.
        ask.findViewById(R.id.type_training).performClick();
        ((EditText) ask.findViewById(R.id.title_edit)).setText("狗狗乱叫");
        ((EditText) ask.findViewById(R.id.content_edit)).setText("晚上一直叫");
        Stage.click(ask, R.id.title_bar_right);
        Stage.until(ask::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        // The stored image URL must point at an uploaded file: the file key is the part after
        // "/files/", found by adding that marker's 7 characters to its index.
        Stage.untilServer(s -> s.helps.values().stream().anyMatch(h -> h.uid == me.getUid() && h.type == 3
                && "狗狗乱叫".equals(h.title) && "晚上一直叫".equals(h.content) && h.imageUrls.size() == 1
                && s.files.containsKey(h.imageUrls.get(0).substring(h.imageUrls.get(0).indexOf("/files/") + 7))));
        // Back on the help list, the new post is the first title shown.
        assertEquals("狗狗乱叫", ExpertHelpActivityTest.titles((StickyListHeadersListView) help.findViewById(R.id.post_list_view)).get(0));
    }

    @Test
    public void refusesAQuestionWithoutTypeTitleOrText() throws Exception {
        Account me = Stage.login("13800070302", "asker4");
        ExpertHelpPublicActivity ask = Stage.start(ExpertHelpPublicActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExpertHelpPublicActivity.class));
        ((EditText) ask.findViewById(R.id.title_edit)).setText("标题");
        ((EditText) ask.findViewById(R.id.content_edit)).setText("内容");
        // Title and content are filled but no type is chosen, so the type is the first thing
        // refused.
        Stage.click(ask, R.id.title_bar_right);
        assertEquals("请选择求助类型", ShadowToast.getTextOfLatestToast());

        ask.findViewById(R.id.type_medical).performClick();
        ((EditText) ask.findViewById(R.id.title_edit)).setText("  ");
        Stage.click(ask, R.id.title_bar_right);
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());

        ((EditText) ask.findViewById(R.id.title_edit)).setText("标题");
        ((EditText) ask.findViewById(R.id.content_edit)).setText(" \n ");
        Stage.click(ask, R.id.title_bar_right);
        assertEquals("请输入求助内容", ShadowToast.getTextOfLatestToast());

        // Stage.until is given a condition that is already true before checking that the screen
        // stayed open and that no help from this user reached the server.
        Stage.until(() -> true);
        assertFalse(ask.isFinishing());
        Stage.untilServer(s -> s.helps.values().stream().noneMatch(h -> h.uid == me.getUid()));
    }
}
