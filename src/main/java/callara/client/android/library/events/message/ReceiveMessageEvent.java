/*
 * Wraps a single MessageModel in a public field, which the constructor stores as given without
 * checks.
 */
package callara.client.android.library.events.message;

import callara.client.android.library.store.db.model.MessageModel;

public class ReceiveMessageEvent {

    public MessageModel messageModel;

    public ReceiveMessageEvent(MessageModel messageModel) {
        this.messageModel = messageModel;
    }
}
