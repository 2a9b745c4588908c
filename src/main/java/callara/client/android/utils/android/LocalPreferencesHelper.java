/*
 * Wraps one private SharedPreferences file, chosen by name, to read and write boolean flags.
 */
package callara.client.android.utils.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 以名字区分的 SharedPreferences 封装
 */
public class LocalPreferencesHelper {
    private final SharedPreferences mPreferences;

    public LocalPreferencesHelper(Context context, String name) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        // A key that was never saved reads as false.
        return mPreferences.getBoolean(key, false);
    }

    public void saveOrUpdate(String key, boolean value) {
        // commit writes to disk synchronously, so the caller waits until the value is stored.
        mPreferences.edit().putBoolean(key, value).commit();
    }
}
