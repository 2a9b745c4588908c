package callara.client.android.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import callara.client.android.library.bean.AdBean;
import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.socket.bean.ReceiveAdMessageRequestBody;
import callara.client.android.library.socket.bean.ReceiveCoinRequestBody;
import callara.client.android.library.socket.bean.ReceiveUnReadMessageCountRequestBody;
import callara.client.android.library.socket.bean.SendMessageRequestBody;
import callara.client.android.library.socket.bean.SendMessageResponseBody;
import callara.client.android.utils.AESHelper;
import callara.client.android.utils.ZipUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the app's TCP message server (tests and the start class; SERVER.md §5), on 127.0.0.1 at an
 * ephemeral port. Frames as SocketMessageParser writes them: [flag0][flag1][int32 id][int32 length]
 * [body], body UTF-8 JSON, flag1 0x80 = AES ("AES_KEY_16_BYTES"), 0x40 = gzip. Client ids are those
 * of SocketMessage (81001 login, 81002 send, 81004 heartbeat, 81005 logout, 81009 / 81018 acks),
 * answers and pushes use the ids of MessagePushController. Chat messages and notices stay in the
 * State until the receiver acks them and are sent again at its next login.
 */
public class MessageServer {

    public static final int LOGIN = 81001;
    public static final int SEND = 81002;
    public static final int HEARTBEAT = 81004;
    public static final int LOGOUT = 81005;
    public static final int MESSAGE_ACK = 81009;
    public static final int NOTICE_ACK = 81018;
    public static final int PASSIVE_LOGOUT = MessagePushController.MSG_PASSIVE_LOGOUT;

    private static final byte[] KEY = "AES_KEY_16_BYTES".getBytes();

    public final int port;
    private final State state;
    private final ServerSocket serverSocket;
    private final ExecutorService threads = ApiServer.daemonThreads("stand-in-messages");
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();

    private class Connection implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        volatile long uid;
        volatile String sessionId;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    in.readUnsignedByte();
                    int flags = in.readUnsignedByte();
                    int id = in.readInt();
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    if ((flags & 0x40) != 0) {
                        body = ZipUtils.unGZip(body);
                    }
                    if ((flags & 0x80) != 0 && body.length > 0) {
                        body = AESHelper.decrypt(body, KEY);
                    }
                    if (id == LOGOUT) {
                        break;
                    }
                    synchronized (state) {
                        receive(this, id, new String(body, "UTF-8"));
                    }
                }
            } catch (IOException e) {
                // the client went away
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                close();
            }
        }

        synchronized void write(int id, String body) {
            try {
                byte[] data = body == null ? new byte[0] : AESHelper.encrypt(body.getBytes("UTF-8"), KEY);
                out.writeByte(0xC0);
                out.writeByte(data.length == 0 ? 0x00 : 0x80);
                out.writeInt(id);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    MessageServer(State state) throws IOException {
        this.state = state;
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        port = serverSocket.getLocalPort();
    }

    void start() {
        threads.execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Connection connection = new Connection(serverSocket.accept());
                        connections.add(connection);
                        threads.execute(connection);
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    private void receive(Connection connection, int id, String body) {
        switch (id) {
            case LOGIN:
                String key = new JsonParser().parse(body).getAsJsonObject().get("key").getAsString();
                String sessionId = new String(AESHelper.decrypt(Base64.getDecoder().decode(key), KEY));
                State.User user = state.sessionUser(sessionId);
                JsonObject result = new JsonObject();
                result.addProperty("error", user == null ? MessagePushController.LOGIN_ERROR_SESSION_EXPIRED : 0);
                if (user != null) {
                    // known as the user's before the answer, so that what follows the login reaches it
                    connection.uid = user.uid;
                    connection.sessionId = sessionId;
                }
                connection.write(MessagePushController.MSG_LOGIN_RESPONSE, result.toString());
                if (user != null) {
                    onLogin(connection, user);
                }
                break;
            case SEND:
                SendMessageRequestBody request = state.gson.fromJson(body, SendMessageRequestBody.class);
                SendMessageResponseBody response = new SendMessageResponseBody();
                response.flag = request.flag;
                response.targetid = (int) request.targetid;
                response.type = request.type;
                State.User sender = connection.uid == 0 ? null : state.user(connection.uid);
                if (sender == null) {
                    response.error = ApiError.SESSION_EXPIRED;
                } else if (state.user(request.targetid) == null) {
                    response.error = ApiError.USER_MISSING;
                } else {
                    response.msgid = (int) state.chat(sender, request.targetid, request.type, request.content,
                            request.attachment, request.flag, request.msgtype).msgid;
                }
                connection.write(MessagePushController.MSG_SEND_RESPONSE, state.gson.toJson(response));
                break;
            case MESSAGE_ACK:
                acked(state.pendingMessages, connection.uid, body, "msgid");
                break;
            case NOTICE_ACK:
                acked(state.pendingNotices, connection.uid, body, "noticeId");
                break;
            default:
                // HEARTBEAT and unknown ids need no answer
                break;
        }
    }

    private static void acked(Map<Long, ? extends Map<Long, ?>> pending, long uid, String body, String idKey) {
        Map<Long, ?> list = pending.get(uid);
        if (list != null) {
            list.remove(new JsonParser().parse(body).getAsJsonObject().get(idKey).getAsLong());
        }
    }

    /** What waits for a user at login: kept messages (one batch), kept notices, and the ads. */
    private void onLogin(Connection connection, State.User user) {
        Map<Long, MessagePushController.ReceiveMessageBody> messages = state.pendingMessages.get(user.uid);
        if (messages != null && !messages.isEmpty()) {
            MessagePushController.ReceiveMessagesBody batch = new MessagePushController.ReceiveMessagesBody();
            batch.messages = new ArrayList<MessagePushController.ReceiveMessageBody>(messages.values());
            connection.write(MessagePushController.MSG_RECEIVE_MESSAGES, state.gson.toJson(batch));
        }
        Map<Long, MessagePushController.ReceiveNoticeBody> notices = state.pendingNotices.get(user.uid);
        if (notices != null) {
            for (MessagePushController.ReceiveNoticeBody notice : notices.values()) {
                connection.write(MessagePushController.MSG_RECEIVE_NOTICE, state.gson.toJson(notice));
            }
        }
        for (int placeType = 1; placeType <= 2; placeType++) {
            List<AdBean> ads = new ArrayList<AdBean>();
            for (AdBean ad : state.catalogue.ads) {
                if (ad.placeType == placeType) {
                    ads.add(ad);
                }
            }
            connection.write(placeType == 1 ? MessagePushController.MSG_RECEIVE_CHOICE_ADS
                    : MessagePushController.MSG_RECEIVE_FIND_ADS, state.gson.toJson(adsBody(ads)));
        }
    }

    private static ReceiveAdMessageRequestBody adsBody(List<AdBean> ads) {
        ReceiveAdMessageRequestBody body = new ReceiveAdMessageRequestBody();
        body.ads = ads;
        return body;
    }

    /** Sends a frame to every connection logged in as uid; body null = empty body. */
    public void send(long uid, int messageId, Object body) {
        String json = body == null ? null : state.gson.toJson(body);
        for (Connection connection : connections) {
            if (connection.uid == uid) {
                connection.write(messageId, json);
            }
        }
    }

    /** Closes the connections logged in with these sessions, first sending messageId (0 = nothing). */
    public void endSessions(Collection<String> sessionIds, int messageId) {
        for (Connection connection : connections) {
            if (sessionIds.contains(connection.sessionId)) {
                if (messageId != 0) {
                    connection.write(messageId, null);
                }
                connection.close();
            }
        }
    }

    /** Drops the user's connections as a network failure would; the sessions stay valid. */
    public void drop(long uid) {
        for (Connection connection : connections) {
            if (connection.uid == uid) {
                connection.close();
            }
        }
    }

    public boolean isOnline(long uid) {
        for (Connection connection : connections) {
            if (connection.uid == uid) {
                return true;
            }
        }
        return false;
    }

    // ---- pushes a test can make

    /** Ads of one placement (1 choice feed, 2 find tab). */
    public void pushAds(long uid, int placeType, List<AdBean> ads) {
        send(uid, placeType == 1 ? MessagePushController.MSG_RECEIVE_CHOICE_ADS
                : MessagePushController.MSG_RECEIVE_FIND_ADS, adsBody(ads));
    }

    public void pushCommentCount(long uid, int num, String content) {
        send(uid, MessagePushController.MSG_RECEIVE_COMMENT_COUNT, unread(num, content));
    }

    public void pushLikeCount(long uid, int num, String content) {
        send(uid, MessagePushController.MSG_RECEIVE_LIKE_COUNT, unread(num, content));
    }

    private ReceiveUnReadMessageCountRequestBody unread(int num, String content) {
        ReceiveUnReadMessageCountRequestBody body = new ReceiveUnReadMessageCountRequestBody();
        body.num = num;
        body.content = content;
        body.createTime = state.now();
        return body;
    }

    public void pushCoin(long uid, String message, int score) {
        ReceiveCoinRequestBody body = new ReceiveCoinRequestBody();
        body.message = message;
        body.score = score;
        send(uid, MessagePushController.MSG_RECEIVE_COIN, body);
    }

    /** A notice (type 1 followed you, 2 friend joined, 3 help answered, 4 system) from fromUid; returns its id. */
    public long pushNotice(long uid, int type, String content, long fromUid, Object common) {
        synchronized (state) {
            State.User from = state.user(fromUid);
            return state.notice(uid, type, content, from == null ? null : state.briefUserBean(from), common);
        }
    }

    /** A chat message from fromUid (e.g. 10001 helper, 10005 news with type 6); returns its id. */
    public long pushChat(long fromUid, long toUid, int type, String content, String attachment) {
        synchronized (state) {
            return state.chat(state.user(fromUid), toUid, type, content, attachment, System.currentTimeMillis(), 1).msgid;
        }
    }

    /** "Logged in elsewhere": the user's sessions end and its connections get 82011. */
    public void passiveLogout(long uid) {
        synchronized (state) {
            endSessions(state.expireSessions(uid), PASSIVE_LOGOUT);
        }
    }

    /** Kicked by an administrator: the user's sessions end and its connections get 82012 {content}. */
    public void adminKick(long uid, String content) {
        synchronized (state) {
            JsonObject body = new JsonObject();
            body.addProperty("content", content);
            send(uid, MessagePushController.MSG_ADMIN_KICK, body);
            endSessions(state.expireSessions(uid), 0);
        }
    }
}
