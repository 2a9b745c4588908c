/*
 * Forwards every call to android.util.Log at the same level. Overloads without a tag use TAG, and
 * each message passes through String.valueOf first.
 */
package callara.client.android.utils.log;

/**
 * 日志门面：转给 android.util.Log，没有 tag 时用 TAG
 */
public class Log {
    public static final String TAG = "Client";

    private Log() {
    }

    public static void d(String log) {
        // String.valueOf turns a null message into the text null, so it is logged as that text
        // instead of making android.util.Log throw.
        android.util.Log.d(TAG, String.valueOf(log));
    }

    public static void v(String log) {
        android.util.Log.v(TAG, String.valueOf(log));
    }

    public static void i(String log) {
        android.util.Log.i(TAG, String.valueOf(log));
    }

    public static void w(String log) {
        android.util.Log.w(TAG, String.valueOf(log));
    }

    public static void e(String log) {
        android.util.Log.e(TAG, String.valueOf(log));
    }

    /**
     * d(String, String) and d(String, Throwable) both take two arguments, so a literal null as the
     * second argument matches both and needs a cast to compile.
     */
    public static void d(String tag, String log) {
        android.util.Log.d(tag, String.valueOf(log));
    }

    public static void v(String tag, String log) {
        android.util.Log.v(tag, String.valueOf(log));
    }

    public static void i(String tag, String log) {
        android.util.Log.i(tag, String.valueOf(log));
    }

    public static void w(String tag, String log) {
        android.util.Log.w(tag, String.valueOf(log));
    }

    public static void e(String tag, String log) {
        android.util.Log.e(tag, String.valueOf(log));
    }

    /**
     * android.util.Log appends the throwable's stack trace to the message.
     */
    public static void d(String log, Throwable throwable) {
        android.util.Log.d(TAG, String.valueOf(log), throwable);
    }

    public static void v(String log, Throwable throwable) {
        android.util.Log.v(TAG, String.valueOf(log), throwable);
    }

    public static void i(String log, Throwable throwable) {
        android.util.Log.i(TAG, String.valueOf(log), throwable);
    }

    public static void w(String log, Throwable throwable) {
        android.util.Log.w(TAG, String.valueOf(log), throwable);
    }

    public static void e(String log, Throwable throwable) {
        android.util.Log.e(TAG, String.valueOf(log), throwable);
    }

    /**
     * Tag, message and throwable are all given; the other four levels follow the same pattern.
     */
    public static void d(String tag, String log, Throwable throwable) {
        android.util.Log.d(tag, String.valueOf(log), throwable);
    }

    public static void v(String tag, String log, Throwable throwable) {
        android.util.Log.v(tag, String.valueOf(log), throwable);
    }

    public static void i(String tag, String log, Throwable throwable) {
        android.util.Log.i(tag, String.valueOf(log), throwable);
    }

    public static void w(String tag, String log, Throwable throwable) {
        android.util.Log.w(tag, String.valueOf(log), throwable);
    }

    public static void e(String tag, String log, Throwable throwable) {
        android.util.Log.e(tag, String.valueOf(log), throwable);
    }
}
