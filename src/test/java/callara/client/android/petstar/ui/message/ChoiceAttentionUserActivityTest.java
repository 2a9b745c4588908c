/*
 * Adds follows for the logged-in user straight into the server state and opens the chat-partner
 * picker from the messages tab's title-bar popup. It checks that only the followed friend is
 * listed and that picking them starts a chat with that user.
 */
package callara.client.android.petstar.ui.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.bean.UserBean;
import callara.client.android.petstar.ChatStage;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MessagesFragment;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChoiceAttentionUserActivityTest {

    @Test
    public void startsAChatWithSomeoneIFollow() throws Exception {
        MessagesFragment messages = ChatStage.messagesTab("13900000451");
        State state = Stage.servers().state;
        State.User friend = Stage.user("13900000452", "secret1", "Friend");
        // Follows are written with the server's current time before the picker opens, so it loads
        // them on start.
        state.user(messages.getLoginAccount().getUid()).follows.put(friend.uid, state.now());
        state.user(messages.getLoginAccount().getUid()).follows.put(10001L, state.now());

        messages.getView().findViewById(R.id.title_bar_right).performClick();
        ChatStage.choosePopupItem(0);
        ChoiceAttentionUserActivity choice = Stage.next(messages.getActivity(), ChoiceAttentionUserActivity.class);
        ListView list = (ListView) choice.findViewById(R.id.search_listview);
        // header, the one user who is not a special user, footer
        Stage.until(() -> list.getAdapter().getCount() == 3);
        assertEquals("Friend", ((TextView) Stage.row(list, 1).findViewById(R.id.nickname)).getText().toString());

        // Position 1 is the friend's row after the header at 0; the started chat carries the
        // chosen user as a serialized UserBean.
        list.performItemClick(Stage.row(list, 1), 1, 0);
        UserBean chatWith = (UserBean) shadowOf(choice).getNextStartedActivity().getSerializableExtra("user");
        assertEquals(friend.uid, chatWith.uid);
    }
}
