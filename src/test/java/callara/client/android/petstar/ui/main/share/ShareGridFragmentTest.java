/*
 * Seeds thirty shares by one author, opens the latest tab's grid as another user and checks
 * paging, pull-to-refresh, and opening a share's detail from a grid cell.
 */
package callara.client.android.petstar.ui.main.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.petstar.ui.share.ShareStage;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareGridFragmentTest {

    @Test
    public void latestGridPagesRefreshesAndOpensAShare() throws Exception {
        State.Pet pet = Stage.pet(Stage.user("13800300001", "secret1", "author"), "旺财", 0);
        for (int i = 0; i < 30; i++) {
            Stage.share(pet, "latest " + i, false);
        }
        Stage.login("13800300002", "viewer");
        MainActivity main = ShareStage.main();
        Stage.clickText(main.findViewById(R.id.pager_tabstrip), "最新");
        ShareGridFragment grid = Stage.fragment(main, ShareGridFragment.class, f -> true);
        ListView rows = (ListView) grid.getView().findViewById(R.id.share_grid_recycler_view);
        // 24 a page, three a row: the first page, then the rest from the cursor as the end comes near
        Stage.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 8 + 1);
        // Scrolling to the last item is what asks for the remaining six shares.
        rows.setSelection(rows.getAdapter().getCount() - 1);
        Stage.until(() -> rows.getAdapter().getCount() == 10 + 1);

        State.Share newest = Stage.share(pet, "latest newest", false);
        rows.setSelection(0);
        // A wait satisfied at once, placed so the scroll to the top is processed before the pull.
        Stage.until(() -> true);
        ShareStage.pull(grid.getView().findViewById(R.id.pull_to_refresh));
        // A refresh returns to the first page: 24 shares as 8 rows plus the extra item, with the
        // new share first.
        Stage.until(() -> rows.getAdapter().getCount() == 8 + 1);

        assertTrue(rows.getChildAt(0).findViewById(R.id.icon1).performClick());
        ShareDetailActivity detail = Stage.next(main, ShareDetailActivity.class);
        // The first cell of the first row is the newest share, so the detail screen must receive
        // its id.
        assertEquals(newest.id, detail.getIntent().getLongExtra("shareId", 0));
    }
}
