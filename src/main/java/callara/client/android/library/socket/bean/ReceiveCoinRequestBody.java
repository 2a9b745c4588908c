package callara.client.android.library.socket.bean;

/**
 * Coins granted by the server: the text to show and the number of coins.
 */
public class ReceiveCoinRequestBody extends SocketMessageBody {

    /**
     * The field names are the JSON keys read from the pushed body.
     */
    public String message;
    public int score;
}
