/*
 * Holds the title and content strings of a push message, which the constructor stores as passed.
 */
package callara.client.android.library.events.push;

public class ReceivePushMessageEvent {

    public String title;
    public String content;
    public ReceivePushMessageEvent(String title, String content) {
        this.title = title;
        this.content = content;
    }

}
