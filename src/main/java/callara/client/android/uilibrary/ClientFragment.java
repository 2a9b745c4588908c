/*
 * Abstract fragment base with the same helpers as the activity base. It offers opt-in registration
 * on the message and common event buses and unregisters from both when the fragment is destroyed.
 * It also parses breed colors with a fallback color and posts analytics events to the common bus
 * along with the hosting activity.
 */
package callara.client.android.uilibrary;

import android.graphics.Color;
import android.text.TextUtils;

import callara.client.android.library.BaseFragment;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.utils.EventBusUtil;

import java.util.HashMap;

public abstract class ClientFragment extends BaseFragment {

    /**
     * Exceptions from registering are caught and dropped, so a failure leaves the fragment without
     * events and raises nothing.
     */
    public void registerMessageEventBus() {
        try {
            EventBusUtil.getInstance().getMessageEventBus().register(this);
        } catch (Exception e) {
        }
    }

    public void registerCommonEventBus() {
        try {
            EventBusUtil.getInstance().getCommonEventBus().register(this);
        } catch (Exception e) {
        }
    }

    protected void unregisteEventBus() {
        try {
            EventBusUtil.getInstance().getMessageEventBus().unregister(this);
        } catch (Exception e) {
        }
        // Separate try blocks keep a failure on one bus from preventing unregistration from the
        // other.
        try {
            EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisteEventBus();
    }

    /**
     * For example, "#1A2B3C" and "1A2B3C" give the same color, while empty, null or unparseable
     * text yields R.color.vi.
     */
    public int parseBreedColor(String breedColorString) {
        int color;
        try {
            if (!TextUtils.isEmpty(breedColorString)) {
                if (breedColorString.charAt(0) == '#') {
                    color = Color.parseColor(breedColorString);
                } else {
                    color = Color.parseColor("#" + breedColorString);
                }
            } else {
                color = getResources().getColor(R.color.vi);
            }
        } catch (Exception e) {
            color = getResources().getColor(R.color.vi);
        }

        return color;
    }
    
    protected void setMobclickAgentEvent(String eventId, int type) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", type + "");
        
        EventBusUtil.getInstance().getCommonEventBus()
                .post(new MobclickAgentEvent(getActivity(), eventId, map));
    }
    
    protected void setMobclickAgentEvent(String eventId) {
        EventBusUtil.getInstance().getCommonEventBus()
                .post(new MobclickAgentEvent(getActivity(), eventId));
    }
}
