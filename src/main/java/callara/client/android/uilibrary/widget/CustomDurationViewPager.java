package callara.client.android.uilibrary.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager whose page-change animation lasts setScrollDurationFactor times the normal duration,
 * and which ignores swipes while disabled (setEnabled(false)).
 */
public class CustomDurationViewPager extends ViewPager {
    private ScrollerCustomDuration mScroller;

    public CustomDurationViewPager(Context context) {
        super(context);
        postInitViewPager();
    }

    public CustomDurationViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        postInitViewPager();
    }

    /**
     * ViewPager keeps its Scroller in a private field, so it is swapped by reflection; if that
     * fails the pager keeps its normal speed.
     */
    private void postInitViewPager() {
        try {
            // Fields are found by name; if either is missing, the exception is swallowed below and
            // paging keeps its normal speed.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            // sInterpolator is static, hence get(null); reusing it keeps the default easing curve.
            mScroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolator.get(null));
            scroller.set(this, mScroller);
        } catch (Exception e) {
        }
    }

    /**
     * Applies to scrolls started after the call, e.g. factor 2 makes the next setCurrentItem
     * animation take twice as long.
     */
    public void setScrollDurationFactor(int factor) {
        // mScroller stays null when the swap failed, and the factor is then ignored.
        if (mScroller != null) {
            mScroller.mScrollFactor = factor;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled, swipes are neither intercepted nor consumed, so children still get their
        // touches.
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onTouchEvent(ev);
    }

    private static class ScrollerCustomDuration extends Scroller {
        private int mScrollFactor = 1;

        ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // For example, a 600 ms scroll with factor 2 runs for 1200 ms.
            super.startScroll(startX, startY, dx, dy, duration * mScrollFactor);
        }
    }
}
