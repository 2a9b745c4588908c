package callara.client.android.library.events;

import callara.client.android.library.socket.bean.ReceiveCoinRequestBody;

/**
 * The server granted coins; message may be null.
 */
public class ReceiveCoinEvent {

    /**
     * message.score is the number of coins and message.message is the text; check message for null
     * first.
     */
    public ReceiveCoinRequestBody message;

    public ReceiveCoinEvent(ReceiveCoinRequestBody message) {
        this.message = message;
    }
}
