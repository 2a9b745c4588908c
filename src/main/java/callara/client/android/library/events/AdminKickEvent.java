package callara.client.android.library.events;

/**
 * The user was kicked out by an administrator; content is the message to show.
 */
public class AdminKickEvent {

    public String content;

    /**
     * Stores content unchanged; a null value is not rejected.
     */
    public AdminKickEvent(String content) {
        this.content = content;
    }
}
