/*
 * Formats a byte count as a short readable size in 1024-based units.
 */
package callara.client.android.utils.android;

import java.text.DecimalFormat;

/**
 * 文件大小显示
 */
public class SizeUtils {

    private SizeUtils() {
    }

    public static String formetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Below 1024 the raw count is shown without decimals, e.g. 512B.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            // Example: 1536 bytes gives 1536 / 1024.0 = 1.5, formatted as 1.50KB.
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }
}
