/*
 * Keeps per-user launch flags in a local preferences store named "app" plus the given uuid: first
 * login, first open, first open of the installed version, and first open on the current day. Each
 * flag is saved inverted under a not_first_ key, so a key that reads false means the event still
 * counts as a first. A setter called with isopen true writes false and so marks it as first again.
 * Setters and getters build the same store name and key, so they must receive the same uuid.
 */
package callara.client.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import callara.client.android.utils.android.LocalPreferencesHelper;

import java.util.Calendar;

/**
 * 客户端操作工具
 */

public class ClientUtils {
    private ClientUtils() {
    }

    /**
     * 设置app首次登录的状态
     */
    public static void setFirstLoginApp(Context context, String uuid, boolean isopen) {
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "app" + uuid);
        localPreferencesHelper.saveOrUpdate("not_first_login", !isopen);
    }

    /*
    * 是否是app首次登录
    */
    public static boolean isFirstLoginApp(Context context, String uuid) {
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "app" + uuid);
        return !localPreferencesHelper.getBoolean("not_first_login");
    }

    /**
     * 设置app首次进入的状态
     */
    public static void setFirstOpenApp(Context context, String uuid, boolean isopen) {
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "app" + uuid);
        localPreferencesHelper.saveOrUpdate("not_first_open", !isopen);
    }

    /*
    * 是否是app首次进入
    */
    public static boolean isFirstOpenApp(Context context, String uuid) {
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "app" + uuid);
        return !localPreferencesHelper.getBoolean("not_first_open");
    }

    /**
     * 设置app首次进入当前版本的状态
     */
    public static void setFirstOpenAppCurrentVersion(Context context, String uuid, boolean isopen) {
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "app" + uuid);
        try {
            // The key includes the installed versionCode, for example not_first_open_12, so a
            // version not yet recorded reads as a first open.
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            localPreferencesHelper.saveOrUpdate("not_first_open_" + versionCode, !isopen);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    /*
    * 是否是app首次进入当前版本
    */
    public static boolean isFirstOpenAppCurrentVersion(Context context, String uuid) {
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "app" + uuid);
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return !localPreferencesHelper.getBoolean("not_first_open_" + versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Reached only when the package lookup fails; the version is then treated as already
        // opened.
        return false;
    }

    /**
     * 设置app的当天首次打开的状态
     */
    public static void setFirstOpenToday(Context context, String uuid, boolean isopen) {
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "app" + uuid);
        Calendar calendar = Calendar.getInstance();
        // The key uses the day of year, 1 to 366, from the device's default time zone; for
        // example, the 45th day gives not_first_open_today_45.
        localPreferencesHelper.saveOrUpdate("not_first_open_today_" + calendar.get(Calendar.DAY_OF_YEAR), !isopen);
    }

    /*
    * 是否是当天的第一次打开app
    */
    public static boolean isFirstOpenToday(Context context, String uuid) {
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "app" + uuid);
        Calendar calendar = Calendar.getInstance();
        return !localPreferencesHelper.getBoolean("not_first_open_today_" + calendar.get(Calendar.DAY_OF_YEAR));
    }
}
