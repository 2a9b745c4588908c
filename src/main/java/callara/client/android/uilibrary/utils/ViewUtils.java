package callara.client.android.uilibrary.utils;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Compound-drawable setters for TextViews (each replaces all four drawables with the one given)
 * and a click listener that tells single from double clicks.
 */
public class ViewUtils {
    private ViewUtils() {
    }

    public static void setLeftDrawable(TextView textView, int drawableRes) {
        textView.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
    }

    public static void setTopDrawable(TextView textView, int drawableRes) {
        textView.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
    }

    /**
     * Overload for AnimationDrawable; the animation is not started here.
     */
    public static void setTopDrawable(TextView textView, AnimationDrawable drawable) {
        textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    public static void setRightDrawable(TextView textView, int drawableRes) {
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRes, 0);
    }

    /**
     * A second click within the double-tap timeout gives OnDoubleClick; a click with no second one
     * in that time gives OnSingleClick once the timeout has passed.
     */
    public static void registerDoubleClickListener(View view, final OnDoubleClickListener listener) {
        // Each call keeps its own pending runnable, so the state belongs to one view.
        view.setOnClickListener(new View.OnClickListener() {
            private Runnable mPendingSingleClick;

            @Override
            public void onClick(final View v) {
                // A pending runnable means this is the second click; cancelling it keeps a double
                // click from also giving a single one.
                if (mPendingSingleClick != null) {
                    v.removeCallbacks(mPendingSingleClick);
                    mPendingSingleClick = null;
                    // The pending runnable is cleared, so a third click starts a new wait.
                    listener.OnDoubleClick(v);
                } else {
                    mPendingSingleClick = new Runnable() {
                        @Override
                        public void run() {
                            mPendingSingleClick = null;
                            listener.OnSingleClick(v);
                        }
                    };
                    v.postDelayed(mPendingSingleClick, ViewConfiguration.getDoubleTapTimeout());
                }
            }
        });
    }

    public interface OnDoubleClickListener {
        void OnSingleClick(View v);

        void OnDoubleClick(View v);
    }
}
