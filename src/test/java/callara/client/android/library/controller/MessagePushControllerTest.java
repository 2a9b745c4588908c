/*
 * Drives the message push controller against the test servers from Stage.servers(), one fresh user
 * per test. connect() logs in, has the controller restart its connection, and then starts the
 * service rule, so the service it builds is the one the controller asked for. Tests push frames or
 * break the connection from the server side, then poll with Stage.until. They wait until the local
 * message store, the sticky events on the message bus, the unread count beans or the server's
 * pending queues show the result. Two tests cover an expired session: one reconnects with a new
 * key, and one checks that two relogin requests for the same key log in again only once.
 */
package callara.client.android.library.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.AdBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.message.ReceiveAdEvent;
import callara.client.android.library.store.db.model.MessageModel;
import callara.client.android.library.store.db.model.NoticeModel;
import callara.client.android.petstar.ChatStage;
import callara.client.android.petstar.Stage;
import callara.client.android.standin.MessageServer;
import callara.client.android.standin.State;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.executor.AsyncQueueExecutor;

import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the app does with each kind of frame the message server sends, and how it stays connected. */
@RunWith(RobolectricTestRunner.class)
public class MessagePushControllerTest {

    /**
     * The rule does not start anything itself; connect() calls start(), and the rule ends the
     * service after each test.
     */
    @Rule
    public final ChatStage.MessageService messageService = new ChatStage.MessageService();

    /**
     * The order matters: start() waits on the login account's uid being online, so the login must
     * come first, and restartConnect must run before start() so that a started-service intent is
     * waiting to be built.
     */
    private Account connect(String mobile) throws Exception {
        Account me = Stage.login(mobile, "Me");
        MessagePushController.getInstance().restartConnect("test");
        messageService.start();
        return me;
    }

    @Test
    public void eachPushIsStoredAckedAndAnnounced() throws Exception {
        Account me = connect("13900000501");
        State state = Stage.servers().state;
        MessageServer server = Stage.servers().messages;
        // A sticky ad event must already be there right after connecting, with both lists filled;
        // its reference is kept so a later replacement can be detected by identity.
        ReceiveAdEvent ads = EventBusUtil.getInstance().getMessageEventBus().getStickyEvent(ReceiveAdEvent.class);
        assertFalse(ads.choiceAds.ads.isEmpty());
        assertFalse(ads.findAds.ads.isEmpty());

        // One frame of each kind: a chat from user 10001, a notice naming 10001, the comment and
        // like counts, and a find-ads push carrying one ad.
        server.pushChat(10001, me.getUid(), 1, "welcome", null);
        server.pushNotice(me.getUid(), 1, "Helper 关注了你", 10001, null);
        server.pushCommentCount(me.getUid(), 4, "Helper: nice");
        server.pushLikeCount(me.getUid(), 5, "Helper 赞了你的分享");
        AdBean ad = new AdBean();
        ad.content = "new find ad";
        server.pushAds(me.getUid(), 2, Collections.singletonList(ad));
        // The server keeps every pushed chat and notice pending until the client acknowledges it,
        // so both queues being empty proves both were acked.
        Stage.until(() -> state.pendingMessages.get(me.getUid()).isEmpty() && state.pendingNotices.get(me.getUid()).isEmpty());
        // Type 1 chat with user 10001, first page of up to 10; the pushed text is stored unread,
        // and the chat list gains 10001.
        List<MessageModel> messages = me.getLocalMessageStore().getMessages(1, 10001, 0, 10);
        assertEquals("welcome", messages.get(0).msg);
        assertEquals(MessageModel.STATUS_UNREAD, messages.get(0).status);
        assertEquals(10001, me.getLocalMessageStore().getChats().get(0).chaterId);
        NoticeModel notice = me.getLocalMessageStore().getTopNotice();
        assertEquals(1, notice.type);
        assertEquals(10001, notice.getUser().uid);
        // The count beans and the new ad event arrive on their own paths, so this second wait is
        // needed; `!= ads` is a reference check that the sticky event was replaced.
        Stage.until(() -> BaseApplication.getUnReadLikeCountBean(BaseApplication.app) != null
                && EventBusUtil.getInstance().getMessageEventBus().getStickyEvent(ReceiveAdEvent.class) != ads);
        assertEquals(4, BaseApplication.getUnReadCommentCountBean(BaseApplication.app).num);
        assertEquals(5, BaseApplication.getUnReadLikeCountBean(BaseApplication.app).num);
        ReceiveAdEvent newAds = EventBusUtil.getInstance().getMessageEventBus().getStickyEvent(ReceiveAdEvent.class);
        assertEquals("new find ad", newAds.findAds.ads.get(0).content);
        // The push carried only find ads, so the choice list in the new event must keep its
        // earlier size.
        assertEquals(ads.choiceAds.ads.size(), newAds.choiceAds.ads.size());
    }

    @Test
    public void reconnectsAfterTheServerDropsTheConnectionAndGetsWhatWasKept() throws Exception {
        Account me = connect("13900000503");
        // Once the server drops the connection, the two chats pushed next cannot be delivered and
        // stay pending on the server.
        Stage.servers().messages.drop(me.getUid());
        Stage.until(() -> !MessagePushController.getInstance().isLogin());
        Stage.servers().messages.pushChat(10001, me.getUid(), 1, "one", null);
        Stage.servers().messages.pushChat(10001, me.getUid(), 1, "two", null);
        // the screen comes on: the service checks its connection
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Both queued chats must reach the store as unread (count 2) and be acked, so the
        // reconnect also delivers what the server kept.
        Stage.until(() -> me.getLocalMessageStore().getUnReadedCount(10001, 1) == 2
                && Stage.servers().state.pendingMessages.get(me.getUid()).isEmpty());
        assertTrue(MessagePushController.getInstance().isLogin());
    }

    @Test
    public void aSendTheServerRefusesIsMarkedFailed() throws Exception {
        Account me = connect("13900000504");
        UserBean nobody = new UserBean();
        // The server refuses a send to this uid, so the message stays stored locally with a
        // send-fail status instead of being sent.
        nobody.uid = 99999999;
        MessagingController.getInstance().sendTextMessageToUser(me, nobody, "anyone?");
        Stage.until(() -> me.getLocalMessageStore().getMessages(1, nobody.uid, 0, 1).size() == 1
                && me.getLocalMessageStore().getMessages(1, nobody.uid, 0, 1).get(0).status == MessageModel.STATUS_SEND_FAIL);
    }

    @Test
    public void anExpiredSessionLogsInAgainAndReconnects() throws Exception {
        Account me = connect("13900000505");
        String expired = me.getSessionKey();
        // The key is expired before the drop, so the reconnect's login with it fails; the
        // controller must log in again and reconnect with a new key.
        Stage.servers().state.expireSession(expired);
        Stage.servers().messages.drop(me.getUid());
        Stage.until(() -> !MessagePushController.getInstance().isLogin());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Stage.until(() -> MessagePushController.getInstance().isLogin());
        assertFalse(expired.equals(AccountManager.getInstance().getLoginAccount().getSessionKey()));
    }

    /**
     * No service runs here; relogin is called directly, and the empty listeners ignore the
     * outcome.
     */
    @Test
    public void twoExpiriesOfOneKeyLogInAgainOnce() throws Exception {
        Account me = Stage.login("13900000506", "Me");
        String expired = me.getSessionKey();
        Stage.servers().state.expireSession(expired);
        // two calls failed on the same key, each asks for a relogin: the second finds the key renewed
        String[] renewed = new String[1];
        boolean[] done = new boolean[1];
        UserController.getInstance().relogin(me, new Listener<Boolean>() {
        });
        AsyncQueueExecutor.getInstance().execute(() -> renewed[0] = me.getSessionKey()); // between the two
        UserController.getInstance().relogin(me, new Listener<Boolean>() {
        });
        // The test relies on the executor running tasks in submission order, with each relogin's
        // work on that queue; done is then set only after both relogins finish.
        AsyncQueueExecutor.getInstance().execute(() -> done[0] = true);
        Stage.until(() -> done[0]);
        assertFalse(expired.equals(renewed[0]));
        // The key read between the two calls is already new, and the second relogin leaves it
        // unchanged, so only one new login happened.
        assertEquals(renewed[0], me.getSessionKey());
    }
}
