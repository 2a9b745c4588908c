/*
 * Checks the comments screen reached from the messages tab. ShareStage.review adds a friend's
 * comment to the user's own share, and the first messages row opens UserShareReviewsActivity. The
 * test then checks the commenter's nickname and text in row 0, and that tapping the row starts an
 * activity with the share's id under "shareId".
 */
package callara.client.android.petstar.ui.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.petstar.ChatStage;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MessagesFragment;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.petstar.ui.share.ShareStage;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserShareReviewsActivityTest {

    @Test
    public void showsCommentsOnMyShares() throws Exception {
        MessagesFragment messages = ChatStage.messagesTab("13900000461");
        State.User friend = Stage.user("13900000462", "secret1", "Friend");
        State.Share share = Stage.share(Stage.pet(Stage.me(), "Momo", 0), "my photo", false);
        ShareStage.review(share, friend, "so cute");

        // Row 0 of the messages tab leads to the reviews screen, while the likes test opens row 1,
        // so both tests depend on the order of the messages rows.
        UserShareReviewsActivity reviews = ChatStage.openRow(messages, 0, UserShareReviewsActivity.class);
        ListView list = (ListView) reviews.findViewById(R.id.reviews_list_view);
        Stage.until(() -> list.getAdapter().getCount() > 1);
        assertEquals("Friend", ((TextView) Stage.row(list, 0).findViewById(R.id.nickname)).getText().toString());
        assertEquals("so cute", ((TextView) Stage.row(list, 0).findViewById(R.id.comment)).getText().toString());
        list.performItemClick(Stage.row(list, 0), 0, 0);
        // The extra is read with a default of 0, so a missing "shareId" fails the assertion
        // instead of throwing.
        assertEquals(share.id, shadowOf(reviews).getNextStartedActivity().getLongExtra("shareId", 0));
    }
}
