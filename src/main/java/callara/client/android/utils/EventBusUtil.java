package callara.client.android.utils;

import de.greenrobot.event.EventBus;

/**
 * Two separate buses: the common one for app-wide events, the message one for the message service
 * and chat events.
 */
public class EventBusUtil {

    /**
     * Two separate instances: a subscriber on one bus never receives events posted to the other.
     */
    private final EventBus mCommonEventBus = new EventBus();
    private final EventBus mMessageEventBus = new EventBus();

    private EventBusUtil() {
    }

    public static EventBusUtil getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Created on first getInstance; class initialisation makes this thread-safe without locking.
     */
    private static class SingletonHolder {
        public static final EventBusUtil INSTANCE = new EventBusUtil();
    }

    public EventBus getCommonEventBus() {
        return mCommonEventBus;
    }

    public EventBus getMessageEventBus() {
        return mMessageEventBus;
    }
}
