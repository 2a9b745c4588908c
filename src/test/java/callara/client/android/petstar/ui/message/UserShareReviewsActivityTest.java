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
        State.Share share = ChatStage.share(messages.getLoginAccount().getUid());
        State state = Stage.servers().state;
        State.Review review = new State.Review();
        review.id = state.nextId();
        review.shareId = share.id;
        review.uid = friend.uid;
        review.type = 1;
        review.createTime = state.now();
        review.content = "so cute";
        state.reviews.put(review.id, review);

        UserShareReviewsActivity reviews = ChatStage.openRow(messages, 0, UserShareReviewsActivity.class);
        ListView list = (ListView) reviews.findViewById(R.id.reviews_list_view);
        Stage.until(() -> list.getAdapter().getCount() > 1);
        assertEquals("Friend", ((TextView) ChatStage.row(list, 0).findViewById(R.id.nickname)).getText().toString());
        assertEquals("so cute", ((TextView) ChatStage.row(list, 0).findViewById(R.id.comment)).getText().toString());
        list.performItemClick(ChatStage.row(list, 0), 0, 0);
        assertEquals(share.id, shadowOf(reviews).getNextStartedActivity().getLongExtra("shareId", 0));
    }
}
