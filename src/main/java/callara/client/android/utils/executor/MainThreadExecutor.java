/*
 * Hands tasks to the main thread, now or after a delay, through one shared Handler.
 */
package callara.client.android.utils.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Posts tasks to the main thread's looper.
 */
public class MainThreadExecutor implements Executor {

    /**
     * Bound to the main looper, so the instance can be created on any thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private MainThreadExecutor() {
    }

    public static MainThreadExecutor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final MainThreadExecutor INSTANCE = new MainThreadExecutor();
    }

    @Override
    public void execute(Runnable runnable) {
        // post returns at once; the task runs on a later loop pass even when the caller is already
        // on the main thread.
        mHandler.post(runnable);
    }

    public void executeDelayed(Runnable runnable, int delayMillis) {
        // The delay counts uptime, so time spent in deep sleep does not count toward it.
        mHandler.postDelayed(runnable, delayMillis);
    }
}
