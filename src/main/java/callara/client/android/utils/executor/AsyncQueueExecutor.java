/*
 * Runs tasks on one shared background thread, either at once or after a delay, through a lazily
 * created singleton.
 */
package callara.client.android.utils.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One background thread: tasks run one after another, in the order they were given.
 */
public class AsyncQueueExecutor implements Executor {

    /**
     * A single-thread scheduled executor gives both the serial order and the delay support.
     */
    private final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();

    private AsyncQueueExecutor() {
    }

    public static AsyncQueueExecutor getInstance() {
        // The holder class, and with it the instance, is created on the first call; class
        // initialization makes this thread-safe without locking.
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final AsyncQueueExecutor INSTANCE = new AsyncQueueExecutor();
    }

    @Override
    public void execute(Runnable runnable) {
        mExecutorService.execute(runnable);
    }

    public void executeDelayed(Runnable runnable, int delayMillis) {
        // The delayed task shares the same thread, so tasks handed to execute before it comes due
        // may run first.
        mExecutorService.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }
}
