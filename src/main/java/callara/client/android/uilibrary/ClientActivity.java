/*
 * Abstract activity base that clears the app's notifications on each resume and offers opt-in
 * registration on two event buses, message and common. It unregisters from both when the activity
 * finishes or is destroyed. It also posts analytics events through the common bus and turns breed
 * color strings into color ints.
 */
package callara.client.android.uilibrary;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import callara.client.android.library.BaseActivity;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.utils.EventBusUtil;

import java.util.HashMap;

public abstract class ClientActivity extends BaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, so any activity coming back to
        // the foreground clears them.
        manager.cancelAll();
    }

    /**
     * Any exception from registering is swallowed, so a failed registration raises nothing and the
     * activity simply gets no events.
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
        // Each bus is unregistered in its own try block, so a failure on the message bus does not
        // skip the common bus.
        try {
            EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        } catch (Exception e) {
        }
    }
    
    protected void setMobclickAgentEvent(String eventId, int type) {
        HashMap<String, String> map = new HashMap<String, String>();
        // The type is sent as a string; for example, type 2 puts "2" under the key "type".
        map.put("type", type + "");
        
        EventBusUtil.getInstance().getCommonEventBus()
                .post(new MobclickAgentEvent(getActivity(), eventId, map));
    }
    
    protected void setMobclickAgentEvent(String eventId) {
        EventBusUtil.getInstance().getCommonEventBus()
                .post(new MobclickAgentEvent(getActivity(), eventId));
    }
    
    @Override
    public void finish() {
        super.finish();
        // Unregistering happens in finish as well as onDestroy, so events stop as soon as the
        // activity is closing.
        unregisteEventBus();
    }

    @Override
    protected void onDestroy() {
        // This runs again after finish, and any exception from unregistering a second time is
        // caught by the try blocks.
        unregisteEventBus();
        super.onDestroy();
    }

    /**
     * Accepts colors with or without a leading '#': "FF8800" is parsed as "#FF8800". Null or empty
     * text, and anything Color.parseColor rejects such as "zz", fall back to R.color.vi.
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
}
