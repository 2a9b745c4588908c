/*
 * Classifies the current connection as none, WiFi or other. The two boolean checks are derived
 * from that single code, so each call queries ConnectivityManager again.
 */
package callara.client.android.utils.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * 0 无网络，1 WiFi，2 其他（移动网络等）
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that exists but is not yet connected counts as no network.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Any connected type other than WiFi gives 2, not only mobile networks.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public static boolean isNetworkAvailable(Context context) {
        return getNetworkType(context) > 0;
    }

    public static boolean isWifiConnected(Context context) {
        return getNetworkType(context) == 1;
    }
}
