/*
 * Collects stateless static helpers for byte and string conversion, manifest and device checks,
 * clipboard use and picking an image URL by network type. The private constructor keeps the class
 * from being instantiated.
 */
package callara.client.android.utils;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import callara.client.android.utils.android.NetworkUtils;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 杂项工具
 */
public class Helper {
    /**
     * Replacing every match with an empty string drops all whitespace runs, so " a\tb\n" becomes
     * "ab".
     */
    private static final Pattern BLANK = Pattern.compile("\\s*|\t|\r|\n");

    private Helper() {
    }

    /**
     * int 转 4 字节，高位在前（big-endian）
     */
    public static byte[] int2Bytes(int value) {
        // Unsigned shifts followed by byte casts keep the low 8 bits of each part. For example,
        // 0x01020304 gives {1, 2, 3, 4}, and -1 gives four 0xFF bytes.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * 4 字节（高位在前）转 int
     */
    public static int bytes2Int(byte[] bytes) {
        // Masking with 0xFF stops negative bytes from sign-extending, so bytes2Int(int2Bytes(x))
        // returns x for every int. Bytes after index 3 are ignored, and an array shorter than four
        // throws.
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    /**
     * 渠道号：manifest 中 meta-data "UMENG_CHANNEL" 的数值，取不到时为 0
     */
    public static int getChannelNumber(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object channel = info.metaData.get("UMENG_CHANNEL");
                if (channel != null) {
                    // The value is trimmed first, so " 12 " gives 12. A missing package or a
                    // non-numeric value is caught, and the method returns 0.
                    return Integer.parseInt(channel.toString().trim());
                }
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * 文件扩展名（不含点），没有扩展名时为 ""
     */
    public static String getFileExtension(String fileName) {
        // Splits at the last dot, so "a.tar.gz" gives "gz" and "a." gives "". A dot in a directory
        // part also counts: "dir.v1/file" gives "v1/file".
        int index = fileName.lastIndexOf('.');
        return index >= 0 ? fileName.substring(index + 1) : "";
    }

    /**
     * 去掉扩展名的文件名
     */
    public static String getFileNameNoExtension(String fileName) {
        int index = fileName.lastIndexOf('.');
        // Uses the same last-dot split, so "a.tar.gz" gives "a.tar" and a name without a dot comes
        // back unchanged.
        return index >= 0 ? fileName.substring(0, index) : fileName;
    }

    /**
     * 应用是否在后台
     */
    public static boolean isBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only this app's own process entry decides. Any importance other than foreground counts
        // as background, and a null list or a missing entry returns false.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * 是否运行在模拟器上
     */
    public static boolean isEmulator(Context context) {
        // True if any one of the build properties matches one of the listed markers. The context
        // argument is not read.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu");
    }

    /**
     * 解析颜色字符串，失败时返回 defaultColor
     */
    public static int parseColor(String color, int defaultColor) {
        try {
            // Color.parseColor throws on null, unknown names or a bad format; each of these cases
            // returns defaultColor.
            return Color.parseColor(color);
        } catch (Exception e) {
            return defaultColor;
        }
    }

    /**
     * 去掉所有空白字符（空格、制表、回车、换行）
     */
    public static String replaceBlank(String str) {
        // A null input gives "" rather than null.
        return str == null ? "" : BLANK.matcher(str).replaceAll("");
    }

    /**
     * 复制文本到剪贴板
     */
    public static void setPrimaryClip(Context context, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is always "text"; only the content varies.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * WiFi 下使用高质量图片
     */
    public static boolean useHighImage(Context context) {
        return NetworkUtils.isWifiConnected(context);
    }

    /**
     * 大图的地址：WiFi 下 800，否则 640
     */
    public static String useShareImage(Context context, String url) {
        // Which URL form is returned depends on the Wi-Fi state at the moment of the call.
        return useHighImage(context) ? ImageDisplayer.getS800PicUrl(url) : ImageDisplayer.getS640PicUrl(url);
    }
}
