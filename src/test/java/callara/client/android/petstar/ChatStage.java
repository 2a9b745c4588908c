package callara.client.android.petstar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import callara.client.android.emoji.icon.Emojicon;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.socket.LongPollingService;
import callara.client.android.library.socket.SocketMessageParser;
import callara.client.android.library.socket.bean.SendMessageRequestBody;
import callara.client.android.library.socket.bean.SendMessageResponseBody;
import callara.client.android.library.socket.bean.SocketMessage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.main.MessagesFragment;
import callara.client.android.standin.State;
import callara.client.android.utils.AESHelper;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The message service under Robolectric, and a second user on the message server. */
public final class ChatStage {
    /**
     * Static helpers only.
     */
    private ChatStage() {
    }

    /**
     * The LongPollingService: Robolectric only records startService, so start() creates the one the app asked for (as
     * a device would), lists it as running and waits until the app is logged in on the message server. After the test
     * the service ends and the main looper is drained: an event the message bus posts to the main thread must not be
     * left queued when Robolectric clears the looper, or that bus delivers nothing to the main thread afterwards.
     */
    public static class MessageService extends ExternalResource {
        private ServiceController<LongPollingService> mController;

        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent;
            // Takes every recorded start intent so none is left for a later lookup. Only the first
            // LongPollingService intent builds a service; a second start() in the same test keeps
            // the one already built.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (LongPollingService.class.getName().equals(intent.getComponent().getClassName()) && mController == null) {
                    // startCommand with flags 0 and start id 1, as for a first start.
                    mController = Robolectric.buildService(LongPollingService.class, intent).create().startCommand(0, 1);
                }
            }
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, LongPollingService.class);
            // Code that asks ActivityManager whether LongPollingService runs now finds it listed.
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
            // the server knows the connection as the user's too (the flag may be left from a test before)
            long uid = AccountManager.getInstance().getLoginAccount().getUid();
            Stage.until(() -> MessagePushController.getInstance().isLogin() && Stage.servers().messages.isOnline(uid));
        }

        @Override
        protected void after() {
            if (mController != null) {
                mController.destroy();
                // the service thread reports the closed connection
                for (int i = 0; i < 20; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // Interrupted: stop draining and return.
                        return;
                    }
                }
            }
        }
    }

    /** Logs in a new user and opens the main screen on the messages tab. */
    public static MessagesFragment messagesTab(String mobile) throws Exception {
        Stage.login(mobile, "Me");
        MainActivity main = Stage.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Stage.click(main, R.id.tab_message);
        // The tab click must already have attached the fragment, or this fails with "no messages
        // tab".
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessagesFragment) {
                return (MessagesFragment) fragment;
            }
        }
        throw new AssertionError("no messages tab");
    }

    /** Clicks a row of the messages tab and returns the screen it opens. */
    public static <T extends Activity> T openRow(MessagesFragment messages, int position, Class<T> screen) throws Exception {
        ListView list = (ListView) messages.getView().findViewById(R.id.listview);
        // Stage.row gives the view at that position. The click passes id 0.
        list.performItemClick(Stage.row(list, position), position, 0);
        return Stage.next(messages.getActivity(), screen);
    }

    /** Picks an item of the list dialog shown last (MaterialDialog items). */
    public static void chooseItem(int position) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, 0);
        // Runs what the click posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks an emoji of the page the emoji panel shows first; returns the emoji. */
    public static String clickEmoji(Activity activity, int position) throws Exception {
        Stage.until(() -> activity.findViewById(R.id.Emoji_GridView) != null);
        GridView grid = (GridView) activity.findViewById(R.id.Emoji_GridView);
        String emoji = ((Emojicon) grid.getItemAtPosition(position)).getEmoji();
        grid.performItemClick(null, position, 0);
        return emoji;
    }

    /** Clicks an item of the popup menu shown last (rows and separators are its children). */
    public static void choosePopupItem(int child) {
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(child).performClick();
        // Runs what the click posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only uid and nickname are copied. Other fields stay at their defaults.
     */
    public static UserBean bean(State.User user) {
        UserBean bean = new UserBean();
        bean.uid = user.uid;
        bean.nickName = user.nickName;
        return bean;
    }

    /** Another user, logged in on the message server over a plain socket with the app's own frames. */
    public static class Peer {
        public final State.User user;
        private final SocketChannel channel;
        /**
         * Copy-on-write because the reader thread adds frames while next() iterates and removes on
         * the test thread.
         */
        private final List<SocketMessage> received = new CopyOnWriteArrayList<SocketMessage>();

        public Peer(String nickName) throws Exception {
            State state = Stage.servers().state;
            user = state.newUser();
            user.nickName = nickName;
            // The login key is the new session's key, AES-encrypted and Base64-encoded. The server
            // must decrypt it with this same 16-byte key.
            String key = Base64.getEncoder().encodeToString(
                    AESHelper.encrypt(state.newSession(user.uid).getBytes(), "AES_KEY_16_BYTES".getBytes()));
            channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", Stage.servers().messages.port));
            // The reader starts before the login is sent so the login answer is not missed. It
            // runs as a daemon so a read blocked at test end does not keep the JVM alive.
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        // A frame that fails to parse, or a closed channel, ends the loop. No
                        // frame is read after that.
                        received.add(SocketMessageParser.parserBytesToSocketMessage(channel));
                    }
                } catch (Exception closed) {
                    // the connection ended
                }
            });
            reader.setDaemon(true);
            reader.start();
            send(SocketMessage.getLoginRequestMessage(key));
            // An error of 0 means the server accepted the login.
            assertEquals("{\"error\":0}", next(MessagePushController.MSG_LOGIN_RESPONSE).getContentBody());
        }

        public void send(SocketMessage message) throws Exception {
            channel.write(ByteBuffer.wrap(message.getBytes()));
        }

        /** The first frame with this id not taken yet (waiting for it). */
        public SocketMessage next(int messageId) throws Exception {
            // A one-element array carries the match out of the lambda.
            SocketMessage[] found = new SocketMessage[1];
            Stage.until(() -> {
                for (SocketMessage message : received) {
                    if (message.getMessageID() == messageId) {
                        // Iteration runs over a snapshot, so removing here is allowed. The frame
                        // is taken, so a later next() with the same id waits for a newer one.
                        received.remove(message);
                        found[0] = message;
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }

        /** Sends a chat message to a user and waits for the server's answer. */
        public void send(long toUid, int type, String content, String attachment) throws Exception {
            SendMessageRequestBody body = new SendMessageRequestBody();
            body.type = type;
            body.content = content;
            body.attachment = attachment;
            body.flag = System.currentTimeMillis();
            body.targetid = toUid;
            body.msgtype = 1;
            send(SocketMessage.getSendRequestMessage(body));
            // The server answers error 0 when it accepted the message.
            assertEquals(0, new Gson().fromJson(next(MessagePushController.MSG_SEND_RESPONSE).getContentBody(), SendMessageResponseBody.class).error);
        }

        public void say(long toUid, String text) throws Exception {
            // Text goes as type 1 with no attachment.
            send(toUid, 1, text, null);
        }

        /** The next chat message the server pushes to this user. */
        public MessagePushController.ReceiveMessageBody nextMessage() throws Exception {
            return new Gson().fromJson(next(MessagePushController.MSG_RECEIVE_MESSAGE).getContentBody(),
                    MessagePushController.ReceiveMessageBody.class);
        }
    }
}
