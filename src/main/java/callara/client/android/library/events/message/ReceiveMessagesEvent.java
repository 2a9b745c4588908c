/*
 * Wraps a list of MessageModel; the constructor keeps the caller's list reference rather than a
 * copy, so later changes to that list show through here.
 */
package callara.client.android.library.events.message;

import callara.client.android.library.store.db.model.MessageModel;

import java.util.List;

public class ReceiveMessagesEvent {

    public List<MessageModel> messageModels;

    public ReceiveMessagesEvent(List<MessageModel> messageModels) {
        this.messageModels = messageModels;
    }
}
