/*
 * Checks the three ways into an expert's profile screen: tapping the expert strip on a help
 * category page, tapping the avatar on an answer, and running the expertDetail command with a uid.
 * Each path ends in assertShows, which waits for the name and then compares the specialty.
 */
package callara.client.android.petstar.ui.find.help;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.ui.find.FindStage;
import callara.client.android.standin.State;

import it.sephiroth.android.library.widget.HListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpertSpaceActivityTest {

    @Test
    public void opensFromTheExpertStripAnAnswerAndTheCommand() throws Exception {
        Stage.login("13800070601", "visitor");
        // The training category is opened with classify type 3.
        ExpertHelpClassifyActivity training = Stage.start(ExpertHelpClassifyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExpertHelpClassifyActivity.class)
                        .putExtra("classifyName", "训练").putExtra("classifyType", 3));
        HListView strip = (HListView) training.findViewById(R.id.brain_teams_recycler_view);
        // Exactly one expert appears in the strip for this category.
        Stage.until(() -> strip.getChildCount() == 1);
        // The horizontal list is tapped with a touch down and up just inside its first child, at
        // one pixel past its left edge and y 1.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, strip.getChildAt(0).getLeft() + 1, 1, 0));
        }
        // The expert from the strip and the one opened below by the command for uid 100002 show
        // the same profile.
        assertShows(Stage.next(training, ExpertSpaceActivity.class), "李训导", "行为纠正");

        State.Help help = FindStage.help(Stage.user("13800070602", "secret1", "asker9"), 1, "耳朵红", "一直挠");
        FindStage.answer(help, 100001, "可能是耳螨");
        ExpertHelpDetailActivity detail = Stage.start(ExpertHelpDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExpertHelpDetailActivity.class).putExtra("helpId", help.id));
        ListView reviews = (ListView) detail.findViewById(R.id.reviews_list_view);
        Stage.until(() -> reviews.getAdapter().getCount() == 3);
        // Row 1 is the answer, and its icon opens the profile of the expert who wrote it, 100001.
        Stage.row(reviews, 1).findViewById(R.id.icon).performClick();
        assertShows(Stage.next(detail, ExpertSpaceActivity.class), "王医生", "犬猫内科");

        new YourPetCommandHandlers(detail).executeCommand("youchong://help/expertDetail?uid=100002");
        assertShows(Stage.next(detail, ExpertSpaceActivity.class), "李训导", "行为纠正");
    }

    /** The profile as /expert/expertDetail gives it. */
    private static void assertShows(ExpertSpaceActivity space, String name, String specialty) throws Exception {
        // The name is waited for because the profile arrives after the screen opens; the specialty
        // is compared only once the name matches.
        Stage.until(() -> name.equals(((TextView) space.findViewById(R.id.name)).getText().toString()));
        assertEquals(specialty, ((TextView) space.findViewById(R.id.specialty)).getText().toString());
    }
}
