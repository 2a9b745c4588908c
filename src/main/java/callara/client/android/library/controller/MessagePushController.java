/*
 * Connects the app to LongPollingService: it starts and stops the service, and reacts to the
 * service's connection callbacks by logging in with the account's encrypted session key and
 * sending heartbeats. It also turns each pushed message into local store writes, acks and bus
 * events. The volatile isLogin flag ties these paths together. The login answer sets it, any
 * disconnect, connect failure, passive logout or stopConnect clears it, and heartbeats and
 * sendChatMessage are gated on it. Callbacks reach this class only after getInstance has run once,
 * because the constructor is what registers it as the service listener.
 */
package callara.client.android.library.controller;

import android.util.Base64;

import com.google.gson.JsonElement;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.events.AdminKickEvent;
import callara.client.android.library.events.ReceiveCoinEvent;
import callara.client.android.library.events.TokenExpireEvent;
import callara.client.android.library.events.message.ChatRecordChangeEvent;
import callara.client.android.library.events.message.ConnectMessageServiceEvent;
import callara.client.android.library.events.message.LoginMessageServiceEvent;
import callara.client.android.library.events.message.PassiveLogoutEvent;
import callara.client.android.library.events.message.ReceiveAdEvent;
import callara.client.android.library.events.message.ReceiveCommentEvent;
import callara.client.android.library.events.message.ReceiveLikeEvent;
import callara.client.android.library.events.message.ReceiveMessageEvent;
import callara.client.android.library.events.message.ReceiveMessagesEvent;
import callara.client.android.library.events.message.ReceiveNoticeEvent;
import callara.client.android.library.events.message.SendMessageEvent;
import callara.client.android.library.exception.SocketException;
import callara.client.android.library.socket.LongPollingService;
import callara.client.android.library.socket.bean.ReceiveAdMessageRequestBody;
import callara.client.android.library.socket.bean.ReceiveCoinRequestBody;
import callara.client.android.library.socket.bean.ReceiveUnReadMessageCountRequestBody;
import callara.client.android.library.socket.bean.SendMessageResponseBody;
import callara.client.android.library.socket.bean.SocketMessage;
import callara.client.android.library.socket.bean.SocketMessageBody;
import callara.client.android.library.store.db.model.ChatModel;
import callara.client.android.library.store.db.model.MessageModel;
import callara.client.android.library.store.db.model.NoticeModel;
import callara.client.android.utils.AESHelper;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.GsonUtils;
import callara.client.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Front of LongPollingService: starts and stops it, logs in on the socket after each connect,
 * sends the heartbeat and chat messages, and turns what the server pushes into stored messages,
 * notices and counts plus the events the screens listen to. Events of the message service go to
 * the message bus; AdminKickEvent, ReceiveCoinEvent and TokenExpireEvent to the common bus.
 */
public class MessagePushController implements LongPollingService.LongPollingServiceListener {

    /*
     * Server -> client message ids (the client -> server ids are in SocketMessage: 81001 login,
     * 81002 send, 81004 heartbeat, 81005 logout, 81009 message ack, 81018 notice ack).
     */
    /** Answer to 81001: {"error":int}; 0 logged in, 100 session expired (the app logs in again). */
    public static final int MSG_LOGIN_RESPONSE = 82001;
    /** Answer to 81002: SendMessageResponseBody; error 0 sent, flag = flag of the request. */
    public static final int MSG_SEND_RESPONSE = 82002;
    /** One chat message: ReceiveMessageBody; acked with 81009 carrying the same body. */
    public static final int MSG_RECEIVE_MESSAGE = 82003;
    /** Messages kept while offline: {"messages":[ReceiveMessageBody]}; each acked with 81009. */
    public static final int MSG_RECEIVE_MESSAGES = 82004;
    /** One notice: ReceiveNoticeBody; acked with 81018 carrying the same body. */
    public static final int MSG_RECEIVE_NOTICE = 82005;
    /** Unread comments on my shares: ReceiveUnReadMessageCountRequestBody {num (total), content, createTime}. */
    public static final int MSG_RECEIVE_COMMENT_COUNT = 82006;
    /** Unread likes of my shares: ReceiveUnReadMessageCountRequestBody {num (total), content, createTime}. */
    public static final int MSG_RECEIVE_LIKE_COUNT = 82007;
    /** Ads of the choice feed: ReceiveAdMessageRequestBody {ads:[AdBean]}. */
    public static final int MSG_RECEIVE_CHOICE_ADS = 82008;
    /** Ads of the find tab: ReceiveAdMessageRequestBody {ads:[AdBean]}. */
    public static final int MSG_RECEIVE_FIND_ADS = 82009;
    /** Coins earned: ReceiveCoinRequestBody {message, score}. */
    public static final int MSG_RECEIVE_COIN = 82010;
    /** The account logged in elsewhere; no body. */
    public static final int MSG_PASSIVE_LOGOUT = 82011;
    /** Kicked by an administrator: {"content":str}, the text to show. */
    public static final int MSG_ADMIN_KICK = 82012;

    /** Error of MSG_LOGIN_RESPONSE meaning the session is no longer valid. */
    public static final int LOGIN_ERROR_SESSION_EXPIRED = 100;

    /** Key of the AES encryption of the session key in the login message (the frame key). */
    private static final byte[] SESSION_KEY_AES_KEY = "AES_KEY_16_BYTES".getBytes();

    private static final String TAG = "MessagePushController";

    /**
     * A chat message from the server. user is the sender (uid, nickName, icon); msgtype 1 is a
     * private message; type and content as in SendMessageRequestBody (6 = news, content
     * {"image","newsList"}); time in ms.
     */
    public static class ReceiveMessageBody extends SocketMessageBody {
        /**
         * Server-assigned id, copied to MessageModel.messageId and echoed back through the ack
         * body.
         */
        public long msgid;
        public long flag;
        public int type;
        public String content;
        public String attachment;
        public long time;
        public int msgtype;
        /**
         * Must be present: saveReceiveMessage reads user.uid and user.nickName, so a null user
         * throws there and onReceive's catch drops the message without storing or acking it.
         */
        public UserBean user;
    }

    public static class ReceiveMessagesBody extends SocketMessageBody {
        /**
         * If this list is null, the for loop in onReceive throws, and nothing of the batch is
         * stored or posted.
         */
        public List<ReceiveMessageBody> messages;
    }

    /**
     * A notice: type 1 followed you, 2 friend joined, 3 help answered, 4 system; user its sender;
     * common one of NoticeAddFriendBean / NoticeReviewHelpBean / NoticeSystemUserBean as JSON.
     */
    public static class ReceiveNoticeBody extends SocketMessageBody {
        public long noticeId;
        public int type;
        public String content;
        public long time;
        public UserBean user;
        /**
         * Kept as a raw JsonElement so any of the three bean shapes parses, then stored as JSON
         * text by onReceiveNotice.
         */
        public JsonElement common;
    }

    /**
     * Volatile so a value written by a service callback is seen by callers of isLogin and
     * sendChatMessage on other threads.
     */
    private volatile boolean isLogin;

    /**
     * Registering here means the listener is set exactly once, when SingletonHolder is first
     * loaded.
     */
    private MessagePushController() {
        LongPollingService.setLongPollingServiceListener(this);
    }

    public static MessagePushController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is loaded, and the instance built, only on the first getInstance call;
     * class loading makes this single creation thread-safe.
     */
    private static class SingletonHolder {
        public static final MessagePushController INSTANCE = new MessagePushController();
    }

    public void startService() {
        LongPollingService.startService(BaseApplication.app);
    }

    public void stopService() {
        LongPollingService.stopService(BaseApplication.app);
    }

    public boolean isServiceRunning() {
        return LongPollingService.isServiceRunning(BaseApplication.app);
    }

    public boolean isConnect() {
        // Reads the static field once, so the null check and the isConnect call use the same
        // service object even if the field changes meanwhile.
        LongPollingService service = LongPollingService.service;
        return service != null && service.isConnect();
    }

    public boolean isLogin() {
        return isLogin;
    }

    /** Starts the service, or makes the running one connect again at once. */
    public void restartConnect(String why) {
        // With no running service, startService is used instead and why is not passed anywhere.
        LongPollingService service = LongPollingService.service;
        if (service == null) {
            startService();
        } else {
            // Disconnect first so connectNow opens a fresh connection; onDisConnect then clears
            // isLogin until the new login answer arrives.
            service.disConnect(why);
            service.connectNow();
        }
    }

    public void stopConnect() {
        // Cleared before stopping, so sendChatMessage fails at once rather than waiting for
        // onDisConnect.
        isLogin = false;
        stopService();
    }

    public void sendChatMessage(SocketMessage socketMessage) throws SocketException {
        LongPollingService service = LongPollingService.service;
        // All three must hold; for example, a connected socket whose login answer carried error
        // 100 still throws here.
        if (service == null || !service.isConnect() || !isLogin) {
            throw new SocketException("消息服务未连接");
        }
        send(service, socketMessage);
    }

    private void send(LongPollingService service, SocketMessage socketMessage) throws SocketException {
        // SocketException is caught first so it passes through unwrapped; any other
        // ClientException is wrapped in a new SocketException.
        try {
            service.sendPackage(socketMessage.getBytes());
        } catch (SocketException e) {
            throw e;
        } catch (ClientException e) {
            throw new SocketException(e);
        }
    }

    /**
     * For heartbeats, login and acks: it checks only that a service exists, not connection or
     * login, and logs failures instead of throwing.
     */
    private void sendQuietly(SocketMessage socketMessage) {
        LongPollingService service = LongPollingService.service;
        if (service != null) {
            try {
                send(service, socketMessage);
            } catch (SocketException e) {
                LogUtils.e(TAG, "send failed", e);
            }
        }
    }

    private EventBus getMessageBus() {
        return EventBusUtil.getInstance().getMessageEventBus();
    }

    /**
     * The event carries no data; listeners read isConnect and isLogin themselves.
     */
    private void postConnectState() {
        getMessageBus().post(new ConnectMessageServiceEvent());
    }

    @Override
    public void onHeartTime() {
        // No heartbeat before the login answer, so a socket that never logs in gets none.
        if (isLogin) {
            sendQuietly(SocketMessage.getHeartRequestMessage());
        }
    }

    @Override
    public void onCheck() {
        LongPollingService service = LongPollingService.service;
        // Only reconnects a service that exists but is down; a stopped service is left stopped.
        if (service != null && !service.isConnect()) {
            service.connectNow();
        }
    }

    @Override
    public void onReConnect() {
        postConnectState();
    }

    @Override
    public void onConnected() {
        postConnectState();
        Account account = AccountManager.getInstance().getLoginAccount();
        String sessionKey = account.getSessionKey();
        // Visitors and accounts without a session key stay connected but never log in, so isLogin
        // stays false and sendChatMessage keeps throwing.
        if (!account.isVistor() && sessionKey != null && sessionKey.length() > 0) {
            // The session key is AES-encrypted, then Base64 with NO_WRAP so the text has no line
            // breaks.
            byte[] key = AESHelper.encrypt(sessionKey.getBytes(), SESSION_KEY_AES_KEY);
            sendQuietly(SocketMessage.getLoginRequestMessage(Base64.encodeToString(key, Base64.NO_WRAP)));
        }
    }

    @Override
    public void onConnectFail() {
        // Both failure callbacks clear the login, since a new connection must log in again.
        isLogin = false;
        postConnectState();
    }

    @Override
    public void onDisConnect() {
        isLogin = false;
        postConnectState();
    }

    @Override
    public void onReceive(SocketMessage socketMessage) {
        try {
            // Read once per message; every store write below goes to this account's
            // LocalMessageStore.
            Account account = AccountManager.getInstance().getLoginAccount();
            switch (socketMessage.getMessageID()) {
                case MSG_LOGIN_RESPONSE:
                    // optInt returns 0 when "error" is missing, so such an answer counts as logged
                    // in.
                    int error = new JSONObject(socketMessage.getContentBody()).optInt("error");
                    // Example: error 100 sets isLogin false, posts the login event, then
                    // TokenExpireEvent on the common bus. Error 7 sets isLogin false and posts
                    // only the login event.
                    isLogin = error == 0;
                    getMessageBus().post(new LoginMessageServiceEvent());
                    if (error == LOGIN_ERROR_SESSION_EXPIRED) {
                        EventBusUtil.getInstance().getCommonEventBus().post(new TokenExpireEvent(account));
                    }
                    break;
                case MSG_SEND_RESPONSE:
                    onSendResponse(account, socketMessage.getContentBody(SendMessageResponseBody.class));
                    break;
                case MSG_RECEIVE_MESSAGE:
                    ReceiveMessageBody body = socketMessage.getContentBody(ReceiveMessageBody.class);
                    getMessageBus().post(new ReceiveMessageEvent(saveReceiveMessage(account, body)));
                    getMessageBus().post(new ChatRecordChangeEvent());
                    break;
                case MSG_RECEIVE_MESSAGES:
                    List<MessageModel> messageModels = new ArrayList<MessageModel>();
                    // Each message is stored and acked in turn; if one throws, earlier ones stay
                    // stored and acked while later ones are skipped and no ReceiveMessagesEvent is
                    // posted.
                    for (ReceiveMessageBody messageBody : socketMessage.getContentBody(ReceiveMessagesBody.class).messages) {
                        messageModels.add(saveReceiveMessage(account, messageBody));
                    }
                    getMessageBus().post(new ReceiveMessagesEvent(messageModels));
                    getMessageBus().post(new ChatRecordChangeEvent());
                    break;
                case MSG_RECEIVE_NOTICE:
                    onReceiveNotice(account, socketMessage.getContentBody(ReceiveNoticeBody.class));
                    break;
                case MSG_RECEIVE_COMMENT_COUNT:
                    // The count bean is saved before the events, so listeners reading
                    // BaseApplication see the new total.
                    BaseApplication.saveUnReadCommentCountBean(BaseApplication.app, socketMessage.getContentBody(ReceiveUnReadMessageCountRequestBody.class));
                    getMessageBus().post(new ReceiveCommentEvent());
                    getMessageBus().post(new ChatRecordChangeEvent());
                    break;
                case MSG_RECEIVE_LIKE_COUNT:
                    BaseApplication.saveUnReadLikeCountBean(BaseApplication.app, socketMessage.getContentBody(ReceiveUnReadMessageCountRequestBody.class));
                    getMessageBus().post(new ReceiveLikeEvent());
                    getMessageBus().post(new ChatRecordChangeEvent());
                    break;
                case MSG_RECEIVE_CHOICE_ADS:
                case MSG_RECEIVE_FIND_ADS:
                    // The sticky event keeps the ads of the other placement.
                    ReceiveAdMessageRequestBody ads = socketMessage.getContentBody(ReceiveAdMessageRequestBody.class);
                    // Example: the sticky event holds choice A and find B, and find ads C arrive;
                    // the new sticky event holds A and C. On the first ads, last is null, so the
                    // other placement is null.
                    ReceiveAdEvent last = getMessageBus().getStickyEvent(ReceiveAdEvent.class);
                    ReceiveAdMessageRequestBody choiceAds = last == null ? null : last.choiceAds;
                    ReceiveAdMessageRequestBody findAds = last == null ? null : last.findAds;
                    if (socketMessage.getMessageID() == MSG_RECEIVE_CHOICE_ADS) {
                        choiceAds = ads;
                    } else {
                        findAds = ads;
                    }
                    // postSticky replaces the previous ReceiveAdEvent, so late subscribers get
                    // both placements' latest ads.
                    getMessageBus().postSticky(new ReceiveAdEvent(choiceAds, findAds));
                    break;
                case MSG_RECEIVE_COIN:
                    EventBusUtil.getInstance().getCommonEventBus().post(new ReceiveCoinEvent(socketMessage.getContentBody(ReceiveCoinRequestBody.class)));
                    break;
                case MSG_PASSIVE_LOGOUT:
                    // Only the login flag is cleared; the connection stays open and the next login
                    // answer can set it again.
                    isLogin = false;
                    getMessageBus().post(new PassiveLogoutEvent());
                    break;
                case MSG_ADMIN_KICK:
                    // optString gives an empty string when "content" is missing; isLogin is left
                    // unchanged here.
                    String content = new JSONObject(socketMessage.getContentBody()).optString("content");
                    EventBusUtil.getInstance().getCommonEventBus().post(new AdminKickEvent(content));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any parse, null or store error ends only this message; the service keeps delivering
            // later ones.
            LogUtils.e(TAG, "bad message " + socketMessage, e);
        }
    }

    /** The sent message with the answer's flag becomes sent (with the server's id) or failed. */
    private void onSendResponse(Account account, SendMessageResponseBody body) throws ClientException {
        // The answer is matched to the local message by the flag sent with it; with no match it is
        // ignored.
        MessageModel messageModel = account.getLocalMessageStore().getSendMessageByFlag(body.flag);
        if (messageModel != null) {
            // Only success stores the server's msgid; a failed message keeps its local id and
            // carries the server error code in the event's ClientException.
            if (body.error == 0) {
                messageModel.status = MessageModel.STATUS_SENDED;
                messageModel.messageId = body.msgid;
                account.getLocalMessageStore().updateMessage(messageModel);
                getMessageBus().post(new SendMessageEvent(messageModel));
            } else {
                messageModel.status = MessageModel.STATUS_SEND_FAIL;
                account.getLocalMessageStore().updateMessage(messageModel);
                getMessageBus().post(new SendMessageEvent(messageModel, new ClientException(body.error, "发送失败")));
            }
        }
    }

    /** Stores the message as unread, makes it the last one of the sender's chat and acks it. */
    private MessageModel saveReceiveMessage(Account account, ReceiveMessageBody body) throws ClientException {
        // The message is saved before the chat, so chat.lastMsg serializes this model after
        // saveMessage has run.
        MessageModel messageModel = new MessageModel();
        messageModel.messageId = body.msgid;
        messageModel.flag = body.flag;
        messageModel.isSend = MessageModel.IS_RECEIVE;
        messageModel.type = body.type;
        messageModel.msg = body.content;
        messageModel.attachment = body.attachment;
        messageModel.time = body.time;
        messageModel.status = MessageModel.STATUS_UNREAD;
        // Received messages are filed under the sender, so targetId is the sender's uid and
        // targetType the msgtype, which is 1 for a private chat.
        messageModel.targetId = body.user.uid;
        messageModel.targetType = body.msgtype;
        messageModel.user = GsonUtils.getInstance().parseIfNull(body.user);
        account.getLocalMessageStore().saveMessage(messageModel);

        // A new ChatModel for the sender is saved each time, carrying this message as lastMsg and
        // its time as the chat time.
        ChatModel chat = new ChatModel();
        chat.chaterId = body.user.uid;
        chat.chaterType = body.msgtype;
        chat.chaterName = body.user.nickName;
        chat.chaterIcon = body.user.icon;
        chat.chaterBody = messageModel.user;
        chat.lastMsg = GsonUtils.getInstance().parseIfNull(messageModel);
        chat.time = messageModel.time;
        account.getLocalMessageStore().saveChat(chat);

        // The ack is sent only after both store writes succeed; if either throws, the message is
        // not acked.
        sendQuietly(SocketMessage.getReceiveMessageResponseMessage(body));
        return messageModel;
    }

    private void onReceiveNotice(Account account, ReceiveNoticeBody body) throws ClientException {
        NoticeModel noticeModel = new NoticeModel();
        noticeModel.noticeId = body.noticeId;
        noticeModel.type = body.type;
        noticeModel.content = body.content;
        noticeModel.time = body.time;
        // Notices reuse MessageModel's unread status constant.
        noticeModel.status = MessageModel.STATUS_UNREAD;
        noticeModel.user = GsonUtils.getInstance().parseIfNull(body.user);
        // A missing common stays null rather than becoming the text "null".
        noticeModel.common = body.common == null ? null : body.common.toString();
        account.getLocalMessageStore().saveNotice(noticeModel);
        // As with messages, the ack follows the save, and the events follow the ack.
        sendQuietly(SocketMessage.getReceiveNoticeMessageResponseMessage(body));
        getMessageBus().post(new ReceiveNoticeEvent());
        getMessageBus().post(new ChatRecordChangeEvent());
    }
}
