/*
 * Reports whether the device declares a camera flash; a null PackageManager gives false instead of
 * throwing.
 */
package callara.client.android.utils.android;

import android.content.pm.PackageManager;

/**
 * 设备能力
 */
public class DeviceUtils {

    private DeviceUtils() {
    }

    public static boolean isSupportCameraLedFlash(PackageManager pm) {
        return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
