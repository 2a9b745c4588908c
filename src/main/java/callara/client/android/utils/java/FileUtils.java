/*
 * Checks for and deletes files and directory trees, and clears WebView's on-disk cache by removing
 * its databases and cache folders.
 */
package callara.client.android.utils.java;

import android.content.Context;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * 文件（或目录）是否存在
     */
    public static boolean checkFile(File file) {
        return file != null && file.exists();
    }

    public static void deleteFile(File file) {
        // Directories are ignored here, and the result of delete is not checked.
        if (file != null && file.isFile()) {
            file.delete();
        }
    }

    /**
     * 删除目录及其下所有内容
     */
    public static void deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        // listFiles is null for a plain file or on an I/O error; then only the final delete runs,
        // which still removes a plain file.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDir(file);
                } else {
                    file.delete();
                }
            }
        }
        // Runs after the children are gone, because a directory can only be deleted when it is
        // empty.
        dir.delete();
    }

    /**
     * 清除 WebView 缓存（数据库和缓存目录）
     */
    public static void clearWebViewCache(Context context) {
        // deleteDatabase returns false for a missing database rather than throwing, so every step
        // runs.
        context.deleteDatabase("webview.db");
        context.deleteDatabase("webviewCache.db");
        deleteDir(new File(context.getCacheDir(), "webviewCache"));
        deleteDir(new File(context.getCacheDir(), "org.chromium.android_webview"));
    }
}
