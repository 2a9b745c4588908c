/*
 * Plain SocketMessageBody subclass of public fields; unlike the send request shape, targetid here
 * is an int, not a long.
 */
package callara.client.android.library.socket.bean;

public class SendMessageResponseBody extends SocketMessageBody {

    public int error;
    public int targetid;
    public int msgid;
    public int type;
    public long flag;
}
