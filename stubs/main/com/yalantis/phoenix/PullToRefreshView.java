// Stand-in for the app's fork of Phoenix, com.yalantis.phoenix.PullToRefreshView (library not served).
package com.yalantis.phoenix;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.yalantis.phoenix.refresh_view.BaseRefreshView;
import com.yalantis.phoenix.refresh_view.PetstarRefreshView;

/**
 * Holds one content view that can be pulled down while the scroll target (the content, or the
 * view named by setListenerScrollerTarget or the callback) is at its top. The content follows
 * the finger at half speed, up to the total drag distance; the PetstarRefreshView drawable shows
 * in the space above it. Released at the full distance, the content stays there, the drawable
 * animates and the OnRefreshListener is told; otherwise it slides back. setRefreshComplete and
 * setRefreshFail end a refresh and slide the content back. No pull starts while disabled or
 * refreshing.
 */
public class PullToRefreshView extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface ListenerScrollerTargetCallBack {
        View getScrollerTarget();
    }

    private static final int DRAG_MAX_DISTANCE_DP = 64;
    private static final float DRAG_RATE = .5f;
    private static final int ANIMATION_DURATION = 300;

    private final BaseRefreshView mRefreshView;
    private final int mTotalDragDistance;
    private final int mTouchSlop;
    private View mTarget;
    private View mListenerScrollerTarget;
    private ListenerScrollerTargetCallBack mListenerScrollerTargetCallBack;
    private OnRefreshListener mListener;
    private ValueAnimator mOffsetAnimator;
    private boolean mRefreshing;
    private boolean mIsBeingDragged;
    private float mInitialMotionY;
    private int mCurrentOffsetTop;

    public PullToRefreshView(Context context) {
        this(context, null);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTotalDragDistance = (int) (DRAG_MAX_DISTANCE_DP * getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshView = new PetstarRefreshView(context, this);
        mRefreshView.setCallback(this);
    }

    public int getTotalDragDistance() {
        return mTotalDragDistance;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setListenerScrollerTarget(View target) {
        mListenerScrollerTarget = target;
    }

    public void setListenerScrollerTargetCallBack(ListenerScrollerTargetCallBack callBack) {
        mListenerScrollerTargetCallBack = callBack;
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    /**
     * The fork's two flags cannot be told from its callers, which all pass (false, false); the
     * refresh simply ends, as with setRefreshComplete().
     */
    public void setRefreshComplete(boolean flag1, boolean flag2) {
        setRefreshing(false);
    }

    public void setRefreshFail() {
        setRefreshing(false);
    }

    private void setRefreshing(boolean refreshing) {
        if (refreshing) {
            mRefreshing = true;
            animateOffsetTo(mTotalDragDistance);
            mRefreshView.start();
            if (mListener != null) {
                mListener.onRefresh();
            }
        } else {
            if (mRefreshing) {
                mRefreshing = false;
                mRefreshView.stop();
            }
            animateOffsetTo(0);
        }
    }

    private void animateOffsetTo(int offsetTop) {
        if (mOffsetAnimator != null) {
            mOffsetAnimator.cancel();
        }
        mOffsetAnimator = ValueAnimator.ofInt(mCurrentOffsetTop, offsetTop);
        mOffsetAnimator.setDuration(ANIMATION_DURATION);
        mOffsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setTargetOffsetTop((Integer) animation.getAnimatedValue() - mCurrentOffsetTop);
            }
        });
        mOffsetAnimator.start();
    }

    private void setTargetOffsetTop(int offset) {
        if (mTarget == null || offset == 0) {
            return;
        }
        mTarget.offsetTopAndBottom(offset);
        mRefreshView.offsetTopAndBottom(offset);
        mCurrentOffsetTop = mTarget.getTop() - getPaddingTop();
        invalidate();
    }

    private boolean canChildScrollUp() {
        View target = mListenerScrollerTargetCallBack != null ? mListenerScrollerTargetCallBack.getScrollerTarget()
                : mListenerScrollerTarget != null ? mListenerScrollerTarget : mTarget;
        return target != null && ViewCompat.canScrollVertically(target, -1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mTarget == null && getChildCount() > 0) {
            mTarget = getChildAt(0);
        }
        if (mTarget != null) {
            mTarget.measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mTarget != null) {
            int left = getPaddingLeft();
            int top = getPaddingTop() + mCurrentOffsetTop;
            mTarget.layout(left, top, left + mTarget.getMeasuredWidth(), top + mTarget.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mCurrentOffsetTop > 0) {
            int saveCount = canvas.save();
            canvas.translate(0, getPaddingTop());
            canvas.clipRect(0, 0, getWidth(), mCurrentOffsetTop);
            mRefreshView.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mRefreshView || super.verifyDrawable(who);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionY = ev.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - mInitialMotionY > mTouchSlop) {
                    mIsBeingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch.
                mInitialMotionY = ev.getY();
                mIsBeingDragged = false;
                return !canChildScrollUp();
            case MotionEvent.ACTION_MOVE:
                // Only the first pointer's y is followed here. Phoenix's PullToRefreshView tracks
                // an active pointer id and switches to another finger when that one lifts.
                float dy = ev.getY() - mInitialMotionY;
                if (!mIsBeingDragged && dy > mTouchSlop) {
                    mIsBeingDragged = true;
                }
                if (mIsBeingDragged) {
                    // The pull stops dead at the total drag distance here. Phoenix's view lets the
                    // content go past that distance with slingshot-style tension, and it starts
                    // the refresh from how far the pull went.
                    int offsetTop = (int) Math.max(0, Math.min(mTotalDragDistance, dy * DRAG_RATE));
                    setTargetOffsetTop(offsetTop - mCurrentOffsetTop);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    if (mCurrentOffsetTop >= mTotalDragDistance) {
                        setRefreshing(true);
                    } else {
                        animateOffsetTo(0);
                    }
                }
                break;
        }
        return true;
    }
}
