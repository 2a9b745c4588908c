package callara.client.android.petstar.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.account.Account;
import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.store.db.model.MessageModel;
import callara.client.android.petstar.ChatStage;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.share.ShareStage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class UserMessageActivityTest {

    @Rule
    public final ChatStage.MessageService messageService = new ChatStage.MessageService();

    private UserMessageActivity openChat(String mobile, ChatStage.Peer friend) throws Exception {
        Stage.login(mobile, "Me");
        MainActivity main = Stage.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        messageService.start();
        // The chat is started from the main screen with the peer's user as a bean, and Stage.next
        // picks up the started activity.
        UserMessageActivity.launch(main, ChatStage.bean(friend.user));
        return Stage.next(main, UserMessageActivity.class);
    }

    private static View lastRow(UserMessageActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.listview);
        // The last adapter item is the newest message; Stage.row gives its view.
        return Stage.row(list, list.getAdapter().getCount() - 1);
    }

    private static String fileOnServer(String url) {
        // Everything after the first /files/ is the key; for example a URL ending in
        // /files/image/a.jpg gives image/a.jpg.
        return url.substring(url.indexOf("/files/") + "/files/".length());
    }

    @Test
    public void chatsWithAnotherUserThroughTheMessageServer() throws Exception {
        ChatStage.Peer friend = new ChatStage.Peer("Friend");
        UserMessageActivity chat = openChat("13900000441", friend);
        Account me = chat.getLoginAccount();
        EditText edit = (EditText) chat.findViewById(R.id.message_edit);
        edit.setText("hello friend ");
        // The cursor goes to the end so the emoji is appended after the text.
        edit.setSelection(edit.length());
        Stage.click(chat, R.id.face_btn);
        String emoji = ChatStage.clickEmoji(chat, 0);
        // With text in the box this button sends it; with an empty box, as in the voice test, it
        // switches to voice input.
        Stage.click(chat, R.id.voice_input_text);

        assertEquals("hello friend " + emoji, friend.nextMessage().content);
        // The wait ends when the newest stored message of this chat reaches the sent status.
        Stage.until(() -> me.getLocalMessageStore().getMessages(1, friend.user.uid, 0, 1).get(0).status == MessageModel.STATUS_SENDED);

        friend.say(me.getUid(), "hello back");
        Stage.until(() -> "hello back".equals(((TextView) lastRow(chat).findViewById(R.id.content)).getText().toString()));
        // The store now holds both the sent message and the reply.
        assertEquals(2, me.getLocalMessageStore().getMessages(1, friend.user.uid, 0, 10).size());
        // Showing the reply in the open chat leaves nothing unread for this friend.
        Stage.until(() -> me.getLocalMessageStore().getUnReadedCount(friend.user.uid, 1) == 0);
    }

    @Test
    public void sendsPicturesAndVoicesAndPlaysVoices() throws Exception {
        ChatStage.Peer friend = new ChatStage.Peer("Friend");
        UserMessageActivity chat = openChat("13900000442", friend);

        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cat.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        Stage.click(chat, R.id.add_btn);
        Stage.click(chat, R.id.picture);
        Stage.pick(chat, picture);
        MessagePushController.ReceiveMessageBody got = friend.nextMessage();
        assertEquals(2, got.type);
        // Picture messages are type 2, with the image's width and height, 40 by 30, as JSON
        // content.
        assertEquals("{\"size\":\"40,30\"}", got.content);
        assertTrue(Stage.servers().state.files.containsKey(fileOnServer(got.attachment)));

        Stage.click(chat, R.id.voice_input_text);
        View talk = chat.findViewById(R.id.message_input_voice);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // held until the recording shows a second
        TextView recorded = (TextView) chat.findViewById(R.id.audioRecordView).findViewById(R.id.time);
        // The time label shows whole seconds followed by two apostrophes; a nonzero value means at
        // least a second was recorded.
        Stage.until(() -> recorded.getText().toString().matches("[1-9]\\d*''"));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        got = friend.nextMessage();
        assertEquals(3, got.type);
        // Voice messages are type 3 with the length in seconds as JSON, and their file is stored
        // on the server.
        assertTrue(got.content.matches("\\{\"time\":\"[1-9]\\d*\"\\}"));
        assertTrue(Stage.servers().state.files.containsKey(fileOnServer(got.attachment)));

        // the friend answers with that voice: tapping it downloads and plays it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // The create listener keeps the newest player, which the wait below checks for the started
        // state.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        ListView list = (ListView) chat.findViewById(R.id.listview);
        int rows = list.getAdapter().getCount();
        // The peer sends the same voice back, so its attachment already exists on the server for
        // the download.
        friend.send(chat.getLoginAccount().getUid(), 3, got.content, got.attachment);
        Stage.until(() -> list.getAdapter().getCount() > rows);
        lastRow(chat).findViewById(R.id.content_layout).performClick();
        Stage.until(() -> player[0] != null && shadowOf(player[0]).getState() == ShadowMediaPlayer.State.STARTED);
    }

    /** The texts of the chat's messages, oldest first. */
    private static List<String> messages(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof MessageModel) {
                texts.add(((MessageModel) list.getAdapter().getItem(i)).msg);
            }
        }
        return texts;
    }

    @Test
    public void olderMessagesFollowTheShownOnesAfterASend() throws Exception {
        ChatStage.Peer friend = new ChatStage.Peer("Friend");
        UserMessageActivity first = openChat("13900000444", friend);
        Account me = first.getLoginAccount();
        for (int i = 1; i <= 21; i++) {
            MessageModel line = new MessageModel();
            line.type = MessageModel.TYPE_TEXT;
            line.msg = "line " + i;
            line.time = System.currentTimeMillis() - (22 - i) * 60000L;
            line.targetType = MessageModel.TARGET_TYPE_PRIVATE_MESSAGE;
            line.targetId = friend.user.uid;
            line.isSend = MessageModel.IS_SEND;
            line.user = MessageModel.USER_IS_MYSELF;
            line.status = MessageModel.STATUS_SENDED;
            me.getLocalMessageStore().saveMessage(line);
        }
        UserMessageActivity.launch(first, ChatStage.bean(friend.user));
        UserMessageActivity chat = Stage.next(first, UserMessageActivity.class);
        ListView list = (ListView) chat.findViewById(R.id.listview);
        Stage.until(() -> messages(list).size() == 20);
        ((EditText) chat.findViewById(R.id.message_edit)).setText("one more");
        Stage.click(chat, R.id.voice_input_text);
        // The new message is appended, bringing the count to 21 without loading older lines.
        Stage.until(() -> messages(list).size() == 21);

        list.setSelection(0);
        Stage.frame();
        ShareStage.pull(chat.findViewById(R.id.pull_to_refresh));
        Stage.until(() -> messages(list).contains("line 1"));
        assertEquals(22, messages(list).size());
        assertEquals("line 2", messages(list).get(1));
    }

    @Test
    public void resendsAMessageThatFailed() throws Exception {
        ChatStage.Peer friend = new ChatStage.Peer("Friend");
        UserMessageActivity chat = openChat("13900000443", friend);
        Account me = chat.getLoginAccount();
        // Dropping the user's connection on the message server makes the next send fail.
        Stage.servers().messages.drop(me.getUid());
        Stage.until(() -> !MessagePushController.getInstance().isLogin());
        ((EditText) chat.findViewById(R.id.message_edit)).setText("are you there");
        Stage.click(chat, R.id.voice_input_text);
        Stage.until(() -> ((ListView) chat.findViewById(R.id.listview)).getAdapter().getCount() > 0
                && lastRow(chat).findViewById(R.id.retry).getVisibility() == View.VISIBLE);
        // The failed message is stored with the send-fail status while its retry button shows.
        assertEquals(MessageModel.STATUS_SEND_FAIL, me.getLocalMessageStore().getMessages(1, friend.user.uid, 0, 1).get(0).status);

        // back online (the screen comes on), the user taps retry
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Stage.until(() -> MessagePushController.getInstance().isLogin());
        lastRow(chat).findViewById(R.id.retry).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("are you there", friend.nextMessage().content);
        Stage.until(() -> me.getLocalMessageStore().getMessages(1, friend.user.uid, 0, 1).get(0).status == MessageModel.STATUS_SENDED);
    }
}
