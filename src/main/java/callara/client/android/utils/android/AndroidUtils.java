/*
 * Static helpers for device build strings, distance text, CJK character tests and an app-wide
 * double-click guard. The guard's only state is one shared timestamp.
 */
package callara.client.android.utils.android;

import android.os.Build;

import java.util.Locale;

/**
 * 设备信息、距离格式化、中文判断、防连点
 */
public class AndroidUtils {
    private static long sLastClickTime;

    private AndroidUtils() {
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 距离（米）：不足 1000 米显示 "xxxm"，否则 "x.xkm"
     */
    public static String getDistance(double distance) {
        if (distance < 1000) {
            // The cast truncates, so 999.9 gives "999m".
            return (int) distance + "m";
        }
        // Locale.US keeps a dot as the decimal mark; 1549 gives "1.5km".
        return String.format(Locale.US, "%.1fkm", distance / 1000);
    }

    /**
     * 中文字符（含中文标点、全角字符）
     */
    public static boolean isChinese(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        // Membership is by Unicode block. General Punctuation also covers marks used outside
        // Chinese text, such as the em dash.
        return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }

    /**
     * 距上次点击不足 500ms 时返回 true
     */
    public static synchronized boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        // There is one timestamp for the whole app, and rejected clicks do not update it. For
        // clicks at 0, 300 and 600ms, the first is accepted, the second rejected and the third
        // accepted.
        if (time - sLastClickTime < 500) {
            return true;
        }
        sLastClickTime = time;
        return false;
    }
}
