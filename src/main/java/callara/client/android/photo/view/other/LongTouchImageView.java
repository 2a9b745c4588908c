/*
 * Image view that fires repeated long-touch callbacks while pressed. Once a press has lasted 1500
 * ms, onLongTouch runs and the check reschedules itself every 1500 ms until the finger lifts or
 * the gesture is cancelled, which then reports onLongTouchUp. Every touch is still passed on to
 * ImageView's own handling.
 */
package callara.client.android.photo.view.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class LongTouchImageView extends ImageView {

    private boolean isTouch = false;

    private OnLongTouchListener mOnLongTouchListener;

    public LongTouchImageView(Context context) {
        super(context);
    }
    
    public LongTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isTouch = true;
                checkLongTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isTouch = false;
                removeCallbacks(mLongTouchRunnable);
                // This is sent on every up or cancel, even for a tap shorter than 1500 ms, when
                // onLongTouch never ran.
                if (mOnLongTouchListener != null) {
                    mOnLongTouchListener.onLongTouchUp();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
    
    private void checkLongTouch() {
        postDelayed(mLongTouchRunnable, 1500);
    }

    // Removed on up, so a new press starts its own count.
    private final Runnable mLongTouchRunnable = new Runnable() {
        @Override
        public void run() {
            // Both checks gate the repeat: once isTouch is false or no listener is set, the chain
            // of reposts stops.
            if (isTouch && mOnLongTouchListener != null) {
                mOnLongTouchListener.onLongTouch();
                checkLongTouch();
            }
        }
    };

    public void setOnLongTouchListener(OnLongTouchListener listener) {
        mOnLongTouchListener = listener;
    }
    
    public interface OnLongTouchListener {

        void onLongTouch();

        void onLongTouchUp();
    }

}
