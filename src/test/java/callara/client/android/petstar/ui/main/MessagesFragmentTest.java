/*
 * Robolectric tests of the messages tab: its fixed rows for comments, likes and notices, chats
 * that arrive from peers, unread badges, and deleting a conversation by long press. The
 * MessageService rule provides the message connection, which each test starts after opening the
 * tab. openMessagesTab sets the fragment and list fields that the helpers read.
 */
package callara.client.android.petstar.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.account.Account;
import callara.client.android.petstar.ChatStage;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.message.NoticesActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.message.UserShareLikesActivity;
import callara.client.android.petstar.ui.message.UserShareReviewsActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentTest {

    @Rule
    public final ChatStage.MessageService messageService = new ChatStage.MessageService();

    private MessagesFragment fragment;
    private ListView list;

    private void openMessagesTab(String mobile) throws Exception {
        fragment = ChatStage.messagesTab(mobile);
        list = (ListView) fragment.getView().findViewById(R.id.listview);
    }

    private String text(int position, int id) {
        return Stage.text(Stage.row(list, position), id);
    }

    /** The unread badge of a row, "" when none shows. */
    private String badge(int position) {
        return badge(Stage.row(list, position).findViewById(R.id.icon_root_view));
    }

    /** The unread badge BadgeUtils put on the view, "" when none shows. */
    private static String badge(View view) {
        // The badge is looked up in the view's tag; a badge that exists but is not VISIBLE counts
        // as none.
        View badge = (View) view.getTag();
        return badge != null && badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : "";
    }

    private String title() {
        return Stage.text(fragment.getView(), R.id.title_bar_title);
    }

    @Test
    public void showsMyConversationsAndDeletesOne() throws Exception {
        openMessagesTab("13900000431");
        Account me = fragment.getLoginAccount();
        assertEquals("消息(连接中)", title());
        messageService.start();
        Stage.until(() -> title().equals("消息"));
        // Three fixed rows come first, and chats are added after them.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("评论", text(0, R.id.name));
        assertEquals("赞", text(1, R.id.name));
        assertEquals("通知", text(2, R.id.name));

        ChatStage.Peer friend = new ChatStage.Peer("Friend");
        friend.say(me.getUid(), "hi there");
        Stage.until(() -> list.getAdapter().getCount() == 4);
        assertEquals("Friend", text(3, R.id.name));
        assertEquals("hi there", text(3, R.id.lastmsg));
        // A single message from a new peer gives a fourth row with an unread badge of 1.
        assertEquals("1", badge(3));

        // the long press is consumed: no chat opens when the finger lifts
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, Stage.row(list, 3), 3, 0));
        // Choosing the first item of the long-press menu deletes the conversation, from the local
        // store as well.
        ChatStage.chooseItem(0);
        Stage.until(() -> list.getAdapter().getCount() == 3);
        assertTrue(me.getLocalMessageStore().getChats().isEmpty());
    }

    @Test
    public void unreadCountsResetWhenTheirScreenOpens() throws Exception {
        openMessagesTab("13900000432");
        Account me = fragment.getLoginAccount();
        messageService.start();
        ChatStage.Peer friend = new ChatStage.Peer("Friend");
        // Unread counts of 2 comments, 3 likes, 1 notice and 1 chat add up to the 7 on the tab.
        Stage.servers().messages.pushCommentCount(me.getUid(), 2, "Friend: nice");
        Stage.servers().messages.pushLikeCount(me.getUid(), 3, "Friend 赞了你的分享");
        Stage.servers().messages.pushNotice(me.getUid(), 1, "Friend 关注了你", friend.user.uid, null);
        friend.say(me.getUid(), "hi");
        Stage.until(() -> list.getAdapter().getCount() == 4 && badge(0).equals("2") && badge(1).equals("3") && badge(2).equals("1"));
        assertEquals("1", badge(3));
        // the messages tab shows the unread total
        Stage.until(() -> badge(fragment.getActivity().findViewById(R.id.tab_message)).equals("7"));

        List<Class<? extends Activity>> screens = Arrays.asList(UserShareReviewsActivity.class, UserShareLikesActivity.class,
                NoticesActivity.class, UserMessageActivity.class);
        // Each row opens its own screen; after a reload, that row's badge must be gone.
        for (int row = 0; row < screens.size(); row++) {
            ChatStage.openRow(fragment, row, screens.get(row));
            fragment.reLoadMessageData();
            // The row index is copied to a final local so the lambda can use it.
            final int position = row;
            Stage.until(() -> badge(position).isEmpty());
        }
    }

    @Test
    public void theConversationPressedIsDeletedThoughANewerOneArrivedMeanwhile() throws Exception {
        openMessagesTab("13900000433");
        Account me = fragment.getLoginAccount();
        messageService.start();
        new ChatStage.Peer("Friend").say(me.getUid(), "hi");
        Stage.until(() -> list.getAdapter().getCount() == 4);
        // The long press picks Friend's row; Other's message then arrives and takes row 3 before
        // the menu item is chosen.
        list.getOnItemLongClickListener().onItemLongClick(list, Stage.row(list, 3), 3, 0);
        new ChatStage.Peer("Other").say(me.getUid(), "hello");
        Stage.until(() -> list.getAdapter().getCount() == 5 && "Other".equals(text(3, R.id.name)));
        ChatStage.chooseItem(0);
        Stage.until(() -> list.getAdapter().getCount() == 4);
        // Friend's conversation was deleted, not the one now at row 3.
        assertEquals("Other", text(3, R.id.name));
    }
}
