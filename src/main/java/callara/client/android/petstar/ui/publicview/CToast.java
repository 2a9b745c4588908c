/*
 * Wraps a long toast with a main-looper handler: show displays it and posts a runnable that calls
 * hide after mDuration milliseconds, and hide removes that runnable before cancelling, so an early
 * hide leaves no delayed call.
 */
package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast shown for an exact duration in milliseconds, which hide() can take down early.
 */
public class CToast {

    private final Toast mToast;
    private final int mDuration;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private CToast(Context context, CharSequence text, int duration) {
        // The toast is always made long; a duration past the system's long display time does not
        // extend it.
        mToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        mDuration = duration;
    }

    public static CToast makeText(Context context, CharSequence text, int duration) {
        return new CToast(context, text, duration);
    }

    public void show() {
        mToast.show();
        mHandler.postDelayed(mHideRunnable, mDuration);
    }

    public void hide() {
        mHandler.removeCallbacks(mHideRunnable);
        mToast.cancel();
    }
}
