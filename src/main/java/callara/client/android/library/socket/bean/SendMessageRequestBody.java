/*
 * Plain SocketMessageBody subclass whose six public fields callers set directly; nothing here
 * checks them.
 */
package callara.client.android.library.socket.bean;

public class SendMessageRequestBody extends SocketMessageBody {

    public int type;
    public String attachment;
    public String content;
    public long flag;
    public long targetid;
    public int msgtype;
}
