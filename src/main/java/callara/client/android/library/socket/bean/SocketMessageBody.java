package callara.client.android.library.socket.bean;

import callara.client.android.utils.GsonUtils;

/**
 * Base of the JSON bodies carried in a SocketMessage; toString() gives the JSON of the public
 * fields, which is what goes on the wire.
 */
public abstract class SocketMessageBody {

    @Override
    public String toString() {
        // Every subclass inherits this, so a new public field goes on the wire.
        return GsonUtils.getInstance().parseIfNull(this);
    }
}
