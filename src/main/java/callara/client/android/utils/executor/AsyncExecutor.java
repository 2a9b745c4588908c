package callara.client.android.utils.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background thread pool; tasks may run at the same time and in any order.
 */
public class AsyncExecutor implements Executor {

    /**
     * A cached pool starts a new thread whenever none is idle, so the number of threads is
     * unbounded; idle threads are reused.
     */
    private final ExecutorService mExecutorService = Executors.newCachedThreadPool();

    private AsyncExecutor() {
    }

    public static AsyncExecutor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static class SingletonHolder {
        public static final AsyncExecutor INSTANCE = new AsyncExecutor();
    }

    @Override
    public void execute(Runnable runnable) {
        mExecutorService.execute(runnable);
    }
}
