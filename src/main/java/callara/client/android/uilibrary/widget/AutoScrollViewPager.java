/*
 * A self-rescheduling runnable advances the current page, wrapping to the first page after the
 * last. startAutoScroll and stopAutoScroll arm and cancel it. dispatchTouchEvent pauses scrolling
 * while a finger is down. In border mode it also decides, on each event, whether the parent may
 * take the gesture.
 */
package callara.client.android.uilibrary.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that moves to the next page every interval while auto scroll is on, going back to the
 * first page after the last. A touch pauses it until the finger is lifted.
 */
public class AutoScrollViewPager extends ViewPager {
    /** At the first or last page, a swipe past the border is left to the parent view. */
    public static final int SLIDE_BORDER_MODE_TO_PARENT = 2;

    /**
     * Delay between page changes, in milliseconds.
     */
    private long mInterval = 1500;
    /**
     * 0 by default, which turns off the border handling in dispatchTouchEvent.
     */
    private int mSlideBorderMode;
    private boolean mIsAutoScroll;
    /**
     * Marks a pause caused by a touch, so lifting the finger resumes only scrolling that was
     * running before.
     */
    private boolean mIsStoppedByTouch;
    private float mDownX;

    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            // With fewer than two pages nothing moves, but the runnable keeps rescheduling itself.
            if (adapter != null && adapter.getCount() > 1) {
                int next = getCurrentItem() + 1;
                // Example: with 3 pages on page 2, next is 3, which is not below the count, so it
                // goes back to page 0.
                setCurrentItem(next < adapter.getCount() ? next : 0, true);
            }
            // Reposts itself every time, so it keeps running until stopAutoScroll removes it.
            postDelayed(this, mInterval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public void setSlideBorderMode(int slideBorderMode) {
        mSlideBorderMode = slideBorderMode;
    }

    public void startAutoScroll() {
        mIsAutoScroll = true;
        // Removing first keeps repeated starts from queuing more than one runnable.
        removeCallbacks(mScrollRunnable);
        postDelayed(mScrollRunnable, mInterval);
    }

    public void stopAutoScroll() {
        mIsAutoScroll = false;
        removeCallbacks(mScrollRunnable);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && mIsAutoScroll) {
            mIsStoppedByTouch = true;
            stopAutoScroll();
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mIsStoppedByTouch) {
            mIsStoppedByTouch = false;
            startAutoScroll();
        }

        if (mSlideBorderMode == SLIDE_BORDER_MODE_TO_PARENT && getAdapter() != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                mDownX = ev.getX();
            }
            int current = getCurrentItem();
            float dx = ev.getX() - mDownX;
            // dx is measured from the down point. A rightward drag on the first page or a leftward
            // drag on the last page goes past the border.
            boolean pastBorder = (current == 0 && dx > 0)
                    || (current == getAdapter().getCount() - 1 && dx < 0);
            // The parent may intercept only when the drag goes past a border; otherwise the pager
            // keeps the gesture.
            getParent().requestDisallowInterceptTouchEvent(!pastBorder);
        }
        return super.dispatchTouchEvent(ev);
    }
}
