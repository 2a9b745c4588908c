/*
 * Checks the share ranking screen. Today's tab orders shares by like count and opens the top one;
 * the history tab lists days, and a day's entry opens that single day's ranking. Shares and likes
 * are written straight into the server state, and a second user logs in to view them. Each list is
 * read once its first row shows the expected count.
 */
package callara.client.android.petstar.ui.find.square;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SquareShareRankActivityTest {

    @Test
    public void todaysRankPutsTheMostLikedFirstAndTheHistoryOpensADay() throws Exception {
        State state = Stage.servers().state;
        State.Pet pet = Stage.pet(Stage.user("13800600001", "secret1", "ranked"), "星星", 0);
        State.Share[] shares = new State.Share[3];
        // Like counts per share: shares[1], with 3, is the one the ranking must put first.
        int[] likes = {1, 3, 2};
        for (int i = 0; i < shares.length; i++) {
            shares[i] = Stage.share(pet, "rank " + i, false);
            for (int l = 0; l < likes[i]; l++) {
                // Each fan gets a distinct number built from the share and like indexes, e.g.
                // share 1 like 2 gives 138006001012. Every like is keyed by its own uid and
                // stamped with the server's clock.
                shares[i].likes.put(Stage.user("1380060010" + i + l, "secret1", "fan").uid, state.now());
            }
        }
        Stage.login("13800600002", "viewer");
        SquareShareRankActivity rank = Stage.start(SquareShareRankActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SquareShareRankActivity.class));
        DayRankFragment today = Stage.fragment(rank, DayRankFragment.class, f -> true);
        ListView rows = (ListView) today.getView().findViewById(R.id.users_recycler_view);
        // The first row shows 3 only when the most-liked share is ranked on top; a 1 or a 2 there
        // would mean a different order.
        Stage.until(() -> rows.getChildCount() > 0 && "3".contentEquals(((TextView) rows.getChildAt(0).findViewById(R.id.number)).getText()));
        assertTrue(rows.getChildAt(0).findViewById(R.id.icon).performClick());
        // The detail screen must receive the top share's id as shareId; 0 is what comes back if
        // the extra is absent.
        assertEquals(shares[1].id, Stage.next(rank, ShareDetailActivity.class).getIntent().getLongExtra("shareId", 0));

        Stage.clickText(rank.findViewById(R.id.pager_tabstrip), "历史榜");
        HistoryRankFragment history = Stage.fragment(rank, HistoryRankFragment.class, f -> true);
        ListView days = (ListView) history.getView().findViewById(R.id.users_recycler_view);
        // The first day row's number1 view is expected to read 3, matching today's top share.
        Stage.until(() -> days.getChildCount() > 0 && "3".contentEquals(((TextView) days.getChildAt(0).findViewById(R.id.number1)).getText()));
        assertTrue(days.getChildAt(0).findViewById(R.id.more).performClick());
        DayRankActivity day = Stage.next(rank, DayRankActivity.class);
        ListView dayRows = (ListView) Stage.fragment(day, DayRankFragment.class, f -> true).getView().findViewById(R.id.users_recycler_view);
        // The single-day screen reuses DayRankFragment and is expected to rank the same top share
        // first.
        Stage.until(() -> dayRows.getChildCount() > 0 && "3".contentEquals(((TextView) dayRows.getChildAt(0).findViewById(R.id.number)).getText()));
    }
}
