/*
 * Lists help posts made on the test server through the expert help screen and its tabs. "All"
 * orders posts by latest activity, so an answered post comes first. "Essence" keeps only the
 * marked post, and "newest" orders by time asked. A tap on a row opens the detail screen with that
 * post. The medical class screen lists that class's posts and a row of experts. titles() turns the
 * sticky-header list into post titles, skipping rows that are not posts.
 */
package callara.client.android.petstar.ui.find.help;

import static org.junit.Assert.assertEquals;

import android.widget.Adapter;
import android.widget.ListView;

import callara.client.android.library.bean.ExpertBean;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.find.FindStage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.standin.State;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ExpertHelpActivityTest {

    @Test
    public void browsesAllEssenceNewestAByClassWithItsExperts() throws Exception {
        State.User asker = Stage.user("13800070101", "secret1", "asker");
        State.Help sick = FindStage.help(asker, 1, "狗狗拉肚子", "吃坏了");
        // Only this post is marked essence, so the essence tab must show it alone.
        FindStage.help(asker, 3, "不听话", "怎么训").isEssence = 1;
        State.Help bath = FindStage.help(asker, 2, "洗澡", "多久一次");
        FindStage.help(asker, 1, "猫不吃饭", "两天了");
        // Answering the first post sets its latest activity to now, which puts it first in the
        // "all" order.
        FindStage.answer(sick, asker.uid, "还在拉");

        MainActivity main = FindStage.findTab("13800070102", "browser");
        Stage.click(main, R.id.helper_layout);
        ExpertHelpActivity help = Stage.next(main, ExpertHelpActivity.class);
        StickyListHeadersListView list = (StickyListHeadersListView) help.findViewById(R.id.post_list_view);
        // all: latest activity first; essence; newest: by time asked
        Stage.until(() -> titles(list).size() == 4);
        assertEquals("狗狗拉肚子", titles(list).get(0));
        Stage.clickText(help, "精华");
        Stage.until(() -> titles(list).equals(Arrays.asList("不听话")));
        Stage.clickText(help, "最新");
        Stage.until(() -> titles(list).size() == 4);
        // Newest first by time asked, the reverse of the order the four posts were made in.
        assertEquals(Arrays.asList("猫不吃饭", "洗澡", "不听话", "狗狗拉肚子"), titles(list));

        // Position 3 of the wrapped list is expected to hold the bath post; the wrapped list
        // counts rows that are not posts, which titles() leaves out.
        list.getWrappedList().performItemClick(null, 3, 0);
        ExpertHelpDetailActivity detail = Stage.next(help, ExpertHelpDetailActivity.class);
        assertEquals(bath.id, ((ExpertHelpBean) detail.getIntent().getSerializableExtra("help")).id);

        Stage.click(help, R.id.medical_layout);
        ExpertHelpClassifyActivity medical = Stage.next(help, ExpertHelpClassifyActivity.class);
        StickyListHeadersListView classList = (StickyListHeadersListView) medical.findViewById(R.id.post_list_view);
        HListView experts = (HListView) medical.findViewById(R.id.brain_teams_recycler_view);
        Stage.until(() -> titles(classList).size() == 2 && experts.getAdapter().getCount() == 1);
        // The medical class shows the two posts created with type 1, in the order they were made.
        assertEquals(Arrays.asList("狗狗拉肚子", "猫不吃饭"), titles(classList));
        assertEquals("王医生", ((ExpertBean) experts.getAdapter().getItem(0)).name);
    }

    /**
     * Reads the wrapped list's adapter in order and keeps the title of each ExpertHelpBean row, so
     * header and footer rows do not count.
     */
    static List<String> titles(StickyListHeadersListView list) {
        List<String> titles = new ArrayList<String>();
        Adapter adapter = ((ListView) list.getWrappedList()).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ExpertHelpBean) {
                titles.add(((ExpertHelpBean) adapter.getItem(i)).title);
            }
        }
        return titles;
    }
}
