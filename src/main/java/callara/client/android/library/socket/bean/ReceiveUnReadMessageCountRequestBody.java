/*
 * Extends SocketMessageBody with public fields num, content and createTime, which callers fill
 * directly.
 */
package callara.client.android.library.socket.bean;

public class ReceiveUnReadMessageCountRequestBody extends SocketMessageBody {

    public int num;
    public String content;
    public long createTime;

}
