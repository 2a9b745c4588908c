package callara.client.android.petstar.ui.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.petstar.ChatStage;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MessagesFragment;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserShareLikesActivityTest {

    @Test
    public void showsLikesOfMyShares() throws Exception {
        MessagesFragment messages = ChatStage.messagesTab("13900000471");
        State.User friend = Stage.user("13900000472", "secret1", "Friend");
        State.Share share = Stage.share(Stage.pet(Stage.me(), "Momo", 0), "my photo", false);
        share.likes.put(friend.uid, Stage.servers().state.now());

        UserShareLikesActivity likes = ChatStage.openRow(messages, 1, UserShareLikesActivity.class);
        ListView list = (ListView) likes.findViewById(R.id.likes_list_view);
        // The condition asks for more than one adapter item even though a single like exists, so
        // the list holds at least one item besides the like's row before the row checks run.
        Stage.until(() -> list.getAdapter().getCount() > 1);
        assertEquals("Friend", ((TextView) Stage.row(list, 0).findViewById(R.id.nickname)).getText().toString());
        list.performItemClick(Stage.row(list, 0), 0, 0);
        assertEquals(friend.uid, shadowOf(likes).getNextStartedActivity().getLongExtra("uid", 0));
    }
}
