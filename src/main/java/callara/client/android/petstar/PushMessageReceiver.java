package callara.client.android.petstar;

import android.content.Context;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushTextMessage;

import callara.client.android.library.events.push.ReceivePushMessageEvent;
import callara.client.android.utils.EventBusUtil;

/**
 * The XG push receiver: a text message pushed to the device goes on the message bus, where the
 * application shows it as a notification.
 */
public class PushMessageReceiver extends XGPushBaseReceiver {

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        // Only text messages are handled; their title and content are posted unchanged, so any
        // subscriber sees exactly what was pushed.
        EventBusUtil.getInstance().getMessageEventBus().post(new ReceivePushMessageEvent(message.getTitle(), message.getContent()));
    }
}
