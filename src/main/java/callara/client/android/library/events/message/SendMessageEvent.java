/*
 * Pairs a MessageModel with an optional ClientException; the one-argument constructor leaves
 * exception null, and the two-argument constructor also records the failure.
 */
package callara.client.android.library.events.message;

import callara.client.android.library.store.db.model.MessageModel;
import callara.client.android.utils.ClientException;

public class SendMessageEvent {
    public MessageModel messageModel;
    public ClientException exception;

    public SendMessageEvent(MessageModel messageModel) {
        this.messageModel = messageModel;
    }

    public SendMessageEvent(MessageModel messageModel, ClientException exception) {
        this.messageModel = messageModel;
        this.exception = exception;
    }
}
