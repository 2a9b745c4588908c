package callara.client.android.library.events;

import android.content.Context;

import java.util.HashMap;

/**
 * An analytics event to record; map, when not null, goes along as its attributes.
 */
public class MobclickAgentEvent {

    public Context context;
    public String eventId;
    /**
     * Null with the two-argument constructor. BaseControllers fills it with a single "type" key
     * and passes BaseApplication.app as context.
     */
    public HashMap<String, String> map;

    public MobclickAgentEvent(Context context, String eventId) {
        this.context = context;
        this.eventId = eventId;
    }

    public MobclickAgentEvent(Context context, String eventId, HashMap<String, String> map) {
        this.context = context;
        this.eventId = eventId;
        this.map = map;
    }
}
