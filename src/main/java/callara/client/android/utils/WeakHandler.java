/*
 * Posts Runnables to a Handler through a wrapper that holds only weak references. This object
 * keeps each Runnable strongly in a list until it runs, so the Runnable stays alive as long as the
 * WeakHandler is reachable. Once both have been collected, the queued wrapper finds nothing and
 * does nothing.
 */
package callara.client.android.utils;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler 只弱引用投递的 Runnable；Runnable 由本对象强引用，本对象（及其持有者）被回收后不会再执行。
 */
public class WeakHandler {
    /**
     * Created on the thread that constructs this object, and it binds to that thread's Looper.
     */
    private final Handler mHandler = new Handler();
    private final List<Runnable> mRunnables = new ArrayList<Runnable>();

    public final boolean postDelayed(Runnable runnable, long delayMillis) {
        synchronized (mRunnables) {
            // Added before posting, so the Runnable is already strongly held when the wrapper
            // enters the queue.
            mRunnables.add(runnable);
        }
        return mHandler.postDelayed(new WeakRunnable(this, runnable), delayMillis);
    }

    private static class WeakRunnable implements Runnable {
        private final WeakReference<WeakHandler> mOwner;
        private final WeakReference<Runnable> mDelegate;

        WeakRunnable(WeakHandler owner, Runnable delegate) {
            mOwner = new WeakReference<WeakHandler>(owner);
            mDelegate = new WeakReference<Runnable>(delegate);
        }

        @Override
        public void run() {
            Runnable delegate = mDelegate.get();
            WeakHandler owner = mOwner.get();
            if (owner != null) {
                synchronized (owner.mRunnables) {
                    // remove takes out one matching entry, so a Runnable posted twice loses one
                    // entry per run.
                    owner.mRunnables.remove(delegate);
                }
            }
            if (delegate != null) {
                delegate.run();
            }
        }
    }
}
