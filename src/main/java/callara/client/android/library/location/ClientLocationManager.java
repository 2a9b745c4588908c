/*
 * Keeps one saved location for the app. A ClientLocation is turned into JSON by GsonUtils and
 * stored under one key in a private SharedPreferences file; it can be read back and parsed on
 * request, or wiped. Each call looks up the preferences through BaseApplication.app, so that field
 * must be set before any method here runs.
 */
package callara.client.android.library.location;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import callara.client.android.library.BaseApplication;
import callara.client.android.utils.GsonUtils;

public class ClientLocationManager {

    /**
     * Holder idiom: the instance is built on the first getInstance call, and Java class
     * initialization makes that one-time creation thread-safe.
     */
    private static class SingletonHolder {
        public static final ClientLocationManager INSTANCE = new ClientLocationManager();
    }

    public static ClientLocationManager getInstance() {
        return ClientLocationManager.SingletonHolder.INSTANCE;
    }

    private ClientLocationManager() {
    }

    /**
     * Returns null when nothing has been stored or the stored text is empty; otherwise the JSON is
     * parsed back into a ClientLocation.
     */
    public ClientLocation getLastClientLocation() {
        SharedPreferences preferences = BaseApplication.app.getSharedPreferences("LastClientLocation", Activity.MODE_PRIVATE);
        String lastClientLocation = preferences.getString("default", null);
        ClientLocation clientLocation = null;
        if (!TextUtils.isEmpty(lastClientLocation)) {
            clientLocation = GsonUtils.getInstance().parseIfNull(ClientLocation.class, lastClientLocation);
        }
        return clientLocation;
    }

    public void saveLastClientLocation(ClientLocation clientLocation) {
        String lastClientLocation = GsonUtils.getInstance().parseIfNull(clientLocation);
        SharedPreferences sharedPreferences = BaseApplication.app.getSharedPreferences("LastClientLocation", Activity.MODE_PRIVATE);
        // commit writes synchronously, so the value is already persisted when this method returns.
        sharedPreferences.edit().putString("default", lastClientLocation).commit();
    }

    public void clearLastClientLocation() {
        SharedPreferences.Editor editor = BaseApplication.app.getSharedPreferences("LastClientLocation", Activity.MODE_PRIVATE).edit();
        // Clears the whole preference file, not only the default key.
        editor.clear();
        editor.commit();
    }
}
