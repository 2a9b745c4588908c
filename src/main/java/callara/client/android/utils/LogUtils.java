/*
 * A static facade that forwards each call unchanged to Log in the utils.log package, one method
 * per level: d, v, i, w and e. Each level has four overloads: message only, tag and message,
 * message and throwable, and tag, message and throwable. The two-argument forms differ only by the
 * second parameter's type, so passing a Throwable selects the throwable form.
 */
package callara.client.android.utils;

import callara.client.android.utils.log.Log;

public class LogUtils {
    public static void d(String log) {
        Log.d(log);
    }

    public static void v(String log) {
        Log.v(log);
    }

    public static void i(String log) {
        Log.i(log);
    }

    public static void w(String log) {
        Log.w(log);
    }

    public static void e(String log) {
        Log.e(log);
    }

    /**
     * The tag and message reach Log in the same order.
     */
    public static void d(String tag, String log) {
        Log.d(tag, log);
    }

    public static void v(String tag, String log) {
        Log.v(tag, log);
    }

    public static void i(String tag, String log) {
        Log.i(tag, log);
    }

    public static void w(String tag, String log) {
        Log.w(tag, log);
    }

    public static void e(String tag, String log) {
        Log.e(tag, log);
    }

    /**
     * The message comes first and the throwable second, with no tag.
     */
    public static void d(String log, Throwable throwable) {
        Log.d(log, throwable);
    }

    public static void v(String log, Throwable throwable) {
        Log.v(log, throwable);
    }

    public static void i(String log, Throwable throwable) {
        Log.i(log, throwable);
    }

    public static void w(String log, Throwable throwable) {
        Log.w(log, throwable);
    }

    public static void e(String log, Throwable throwable) {
        Log.e(log, throwable);
    }

    /**
     * The full form: tag, message and throwable are forwarded together.
     */
    public static void d(String tag, String log, Throwable throwable) {
        Log.d(tag, log, throwable);
    }

    public static void v(String tag, String log, Throwable throwable) {
        Log.v(tag, log, throwable);
    }

    public static void i(String tag, String log, Throwable throwable) {
        Log.i(tag, log, throwable);
    }

    public static void w(String tag, String log, Throwable throwable) {
        Log.w(tag, log, throwable);
    }

    public static void e(String tag, String log, Throwable throwable) {
        Log.e(tag, log, throwable);
    }
}
