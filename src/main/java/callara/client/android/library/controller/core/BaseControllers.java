package callara.client.android.library.controller.core;

import android.database.Cursor;
import android.os.Looper;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.library.store.db.LocalSqliteHelper;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.AsyncQueueExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.util.HashMap;

/**
 * Base of the controllers: work runs on the async executors, listener hooks run on the main
 * thread and are dropped once the controller is cancelled.
 */
public abstract class BaseControllers {

    /** Least time, from the controller's creation, before a network result is handed over. */
    public static final int MIN_CALL_COMPLETE_TIME = 500;

    /**
     * An open cursor together with the helper that owns it; the receiver closes both.
     */
    public static class CursorResult {
        /**
         * Both stay open until the receiver closes them, and the helper must outlive the cursor.
         */
        public Cursor cursor;
        public LocalSqliteHelper localSqliteHelper;

        public CursorResult(Cursor cursor, LocalSqliteHelper localSqliteHelper) {
            this.cursor = cursor;
            this.localSqliteHelper = localSqliteHelper;
        }
    }

    protected void runToAsyncThread(Runnable runnable) {
        AsyncExecutor.getInstance().execute(runnable);
    }

    protected void runToAsyncCommandQueue(Runnable runnable) {
        AsyncQueueExecutor.getInstance().execute(runnable);
    }

    /**
     * Start and cache hooks pass isResult false, so they are never delayed; they are only dropped
     * once the controller is cancelled.
     */
    protected void callStart(final Controller controller) {
        callListener(controller, false, new ListenerCall() {
            @Override
            public void call(Listener<Object> listener) {
                listener.onStart(controller);
            }
        });
    }

    protected void callCacheComplete(final Controller controller, final Object result, final Object... otherResults) {
        callListener(controller, false, new ListenerCall() {
            @Override
            public void call(Listener<Object> listener) {
                listener.onCacheComplete(controller, result, otherResults);
            }
        });
    }

    protected void callCacheFail(final Controller controller) {
        callListener(controller, false, new ListenerCall() {
            @Override
            public void call(Listener<Object> listener) {
                listener.onCacheFail(controller);
            }
        });
    }

    /**
     * Final hooks (complete and fail) pass true and may be held back until MIN_CALL_COMPLETE_TIME
     * has passed.
     */
    protected void callComplete(final Controller controller, final Object result, final Object... otherResults) {
        callListener(controller, true, new ListenerCall() {
            @Override
            public void call(Listener<Object> listener) {
                listener.onComplete(controller, result, otherResults);
            }
        });
    }

    /** First part of a result delivered in several parts; the listener sees it as onComplete. */
    protected void callFirstComplete(Controller controller, Object result) {
        // There is no separate hook, so this counts as a complete and is delayed like any other
        // result.
        callComplete(controller, result);
    }

    /** A later part of a result delivered in several parts; the listener sees it as onComplete. */
    protected void callProgressComplete(Controller controller, Object result) {
        callComplete(controller, result);
    }

    protected void callFail(final Controller controller, final ClientException exception) {
        callListener(controller, true, new ListenerCall() {
            @Override
            public void call(Listener<Object> listener) {
                listener.onFail(controller, exception);
            }
        });
    }

    protected void setMobclickAgentEvent(String eventId) {
        // Posted on the common bus; whoever subscribes there records it.
        EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(BaseApplication.app, eventId));
    }

    protected void setMobclickAgentEvent(String eventId, int type) {
        HashMap<String, String> map = new HashMap<String, String>();
        // The type goes as a string, so 3 becomes "3".
        map.put("type", type + "");
        EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(BaseApplication.app, eventId, map));
    }

    private interface ListenerCall {
        void call(Listener<Object> listener);
    }

    /**
     * Runs the hook on the main thread: at once when already there, else posted. A final result
     * (isResult) of a controller without callCompleteNow waits until MIN_CALL_COMPLETE_TIME has
     * passed since the controller was made.
     */
    @SuppressWarnings("unchecked")
    private void callListener(final Controller controller, boolean isResult, final ListenerCall call) {
        // Unchecked cast: the listener's T is not checked against the result's type, so a mismatch
        // fails inside the hook.
        final Listener<Object> listener = (Listener<Object>) controller.getListener();
        // With no listener, or once cancelled, nothing is run or posted at all.
        if (listener == null || controller.isCancel()) {
            return;
        }
        long delay = 0;
        if (isResult && !controller.isCallCompleteNow()) {
            // Example: created at 1000 and the result comes at 1200, so the delay is 300 ms. A
            // result at 1700 gives -200, which means no wait.
            delay = controller.getCreateTime() + MIN_CALL_COMPLETE_TIME - System.currentTimeMillis();
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Checked again because cancel may come while the runnable waits in the queue.
                if (!controller.isCancel()) {
                    call.call(listener);
                }
            }
        };
        // With a delay, or off the main thread, the hook is always posted. Math.max turns a
        // negative delay into 0.
        if (delay <= 0 && Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MainThreadExecutor.getInstance().executeDelayed(runnable, (int) Math.max(delay, 0));
        }
    }
}
