/*
 * Models one socket frame as a message ID, gzip and encryption flags, a content string and that
 * string's byte length, and offers static factories for fixed request and reply frames.
 * setContentBody keeps the byte length in step with the body. getBytes hands the whole object to
 * SocketMessageParser for serialisation. getContentBody(Class) reads the body back through
 * GsonUtils as a typed object.
 */
package callara.client.android.library.socket.bean;

import android.text.TextUtils;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.socket.SocketMessageParser;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.GsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 套接字消息：消息ID、是否gzip压缩、是否加密，以及UTF8格式的包体及其字节长度。
 */
public class SocketMessage {

    private int mMessageID;
    private boolean isGzip;
    private boolean isEncrypted;
    /**
     * Byte count of mContentBody, kept by setContentBody; it stays 0 for frames built without a
     * body.
     */
    private int mContentLength;
    private String mContentBody;

    public int getMessageID() {
        return mMessageID;
    }

    public void setMessageID(int messageID) {
        mMessageID = messageID;
    }

    public boolean isGzip() {
        return isGzip;
    }

    public void setGzip(boolean isGzip) {
        this.isGzip = isGzip;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public void setEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    public int getContentLength() {
        return mContentLength;
    }

    /**
     * Overrides the derived length; a later setContentBody call replaces whatever is set here.
     */
    public void setContentLength(int contentLength) {
        mContentLength = contentLength;
    }

    public String getContentBody() {
        return mContentBody;
    }

    /**
     * A ClientException from parsing is swallowed and null is returned, so callers must check for
     * null.
     */
    public <T> T getContentBody(Class<T> clazz) {
        T t = null;
        try {
            t = GsonUtils.getInstance().parse(clazz, mContentBody);
        } catch (ClientException e) {
        }
        return t;
    }

    public void setContentBody(String contentBody) {
        mContentBody = contentBody;
        // Null and empty both give length 0, so body-less frames such as the heartbeat report
        // zero.
        if (TextUtils.isEmpty(mContentBody)) {
            mContentLength = 0;
        } else {
            // String.getBytes() uses the platform default charset, UTF-8 on Android: "ab" gives 2,
            // while a two-character CJK string gives 6, so this is not the character count.
            mContentLength = mContentBody.getBytes().length;
        }
    }

    @Override
    public String toString() {
        return "MessageID=" + mMessageID + "   isGzip=" + isGzip + "   isEncrypted=" + isEncrypted + "   ContentLength=" + mContentLength + "   ContentBody=" + mContentBody;
    }

    /**
     * Any ClientException from the parser reaches the caller.
     */
    public byte[] getBytes() throws ClientException {
        return SocketMessageParser.parserSocketMessageToBytes(this);
    }

    /**
     * Wraps the given session key with fixed plat, version and packet_id fields; the frame is
     * flagged encrypted but not gzip.
     */
    public static SocketMessage getLoginRequestMessage(String enCryptSessionKey) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("key", enCryptSessionKey);
            jsonObject.put("plat", 1);
            jsonObject.put("version", 100);
            jsonObject.put("packet_id", BaseApplication.PACKAGE_ID);
        } catch (JSONException e) {
        }
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setMessageID(81001);
        socketMessage.setContentBody(jsonObject.toString());
        socketMessage.setEncrypted(true);
        return socketMessage;
    }

    /**
     * No body is set, so the content stays null and the length keeps its default of 0.
     */
    public static SocketMessage getHeartRequestMessage() {
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setMessageID(81004);
        socketMessage.setEncrypted(true);
        return socketMessage;
    }

    public static SocketMessage getSendRequestMessage(SocketMessageBody body) {
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setMessageID(81002);
        // The wire text is whatever the body's toString() returns, so the body type decides the
        // content.
        socketMessage.setContentBody(body.toString());
        socketMessage.setEncrypted(true);
        return socketMessage;
    }

    /**
     * Same shape as the send factory with a different message ID; every factory here sets
     * encryption and none sets gzip.
     */
    public static SocketMessage getReceiveMessageResponseMessage(SocketMessageBody body) {
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setMessageID(81009);
        socketMessage.setContentBody(body.toString());
        socketMessage.setEncrypted(true);
        return socketMessage;
    }

    public static SocketMessage getReceiveNoticeMessageResponseMessage(SocketMessageBody body) {
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setMessageID(81018);
        socketMessage.setContentBody(body.toString());
        socketMessage.setEncrypted(true);
        return socketMessage;
    }

    /**
     * Like the heartbeat, a body-less encrypted frame told apart only by its message ID.
     */
    public static SocketMessage getLogoutRequestMessage() {
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setMessageID(81005);
        socketMessage.setEncrypted(true);
        return socketMessage;
    }
}
