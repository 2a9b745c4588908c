// Stand-in for sephiroth HListView's it.sephiroth.android.library.widget.HListView (library not served).
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A horizontal list: the adapter's items side by side, dividerWidth pixels apart, scrolled by
 * dragging or flinging. Only the items on screen are children (so getChildAt(0) is the first
 * visible one); views scrolled off are handed back to the adapter as convert views.
 * A tap on an item that does not take clicks itself goes to the OnItemClickListener.
 */
public class HListView extends AbsHListView {

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };
    private final SparseArray<ArrayList<View>> mScrapViews = new SparseArray<ArrayList<View>>();
    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private VelocityTracker mVelocityTracker;
    private ListAdapter mAdapter;
    private int mDividerWidth;
    private int mFirstPosition;
    /** Left edge of the first visible item; zero or less. */
    private int mFirstLeft;
    private float mDownX;
    private float mLastX;
    private boolean mDragging;
    private int mLastScrollerX;

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        mScrapViews.clear();
        removeAllViewsInLayout();
        mFirstPosition = 0;
        mFirstLeft = 0;
        mScroller.forceFinished(true);
        requestLayout();
        invalidate();
    }

    public void setDividerWidth(int dividerWidth) {
        mDividerWidth = dividerWidth;
        requestLayout();
    }

    /**
     * Shows the item at position as the first one, at the left edge.
     */
    public void setSelection(int position) {
        mFirstPosition = Math.max(0, position);
        mFirstLeft = 0;
        mScroller.forceFinished(true);
        fill();
    }

    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    public int getLastVisiblePosition() {
        return mFirstPosition + getChildCount() - 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY || mAdapter == null || mAdapter.getCount() == 0) {
            height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        } else {
            // Without a fixed height the list is as tall as its first item.
            View child = obtainView(0, heightMeasureSpec);
            height = resolveSize(child.getMeasuredHeight(), heightMeasureSpec);
            recycleView(child);
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        fill();
    }

    private View obtainView(int position, int parentHeightSpec) {
        int viewType = mAdapter.getItemViewType(position);
        ArrayList<View> scrap = viewType >= 0 ? mScrapViews.get(viewType) : null;
        View convertView = scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
        View child = mAdapter.getView(position, convertView, this);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
        } else if (!checkLayoutParams(params)) {
            params = generateLayoutParams(params);
        }
        ((LayoutParams) params).viewType = viewType;
        child.setLayoutParams(params);
        int widthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, getChildMeasureSpec(parentHeightSpec, 0, params.height));
        return child;
    }

    private void recycleView(View child) {
        int viewType = ((LayoutParams) child.getLayoutParams()).viewType;
        if (viewType >= 0) {
            ArrayList<View> scrap = mScrapViews.get(viewType);
            if (scrap == null) {
                scrap = new ArrayList<View>();
                mScrapViews.put(viewType, scrap);
            }
            scrap.add(child);
        }
    }

    /**
     * Lays out the items that show from mFirstPosition / mFirstLeft on, keeping the list within
     * its ends: no gap before the first item, none after the last unless all items fit.
     */
    private void fill() {
        if (getWidth() == 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            recycleView(getChildAt(i));
        }
        removeAllViewsInLayout();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        if (count == 0) {
            mFirstPosition = 0;
            mFirstLeft = 0;
            invalidate();
            return;
        }
        int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
        mFirstPosition = Math.min(mFirstPosition, count - 1);
        while (mFirstLeft > 0 && mFirstPosition > 0) {
            mFirstPosition--;
            View child = obtainView(mFirstPosition, heightSpec);
            mFirstLeft -= child.getMeasuredWidth() + mDividerWidth;
            recycleView(child);
        }
        if (mFirstPosition == 0 && mFirstLeft > 0) {
            mFirstLeft = 0;
        }
        int left = mFirstLeft;
        int position = mFirstPosition;
        while (position < count && left < getWidth()) {
            View child = obtainView(position, heightSpec);
            int width = child.getMeasuredWidth();
            if (left + width <= 0 && position < count - 1) {
                // Wholly off the left edge: the next item becomes the first.
                recycleView(child);
                left += width + mDividerWidth;
                mFirstPosition = ++position;
                mFirstLeft = left;
                continue;
            }
            addViewInLayout(child, -1, child.getLayoutParams(), true);
            child.layout(left, 0, left + width, child.getMeasuredHeight());
            left += width + mDividerWidth;
            position++;
        }
        int right = left - mDividerWidth;
        if (position == count && right < getWidth() && (mFirstPosition > 0 || mFirstLeft < 0)) {
            // Scrolled past the last item: move everything right to close the gap.
            mFirstLeft += getWidth() - right;
            fill();
            return;
        }
        reportScroll(mFirstPosition, getChildCount(), count);
        invalidate();
    }

    private void moveBy(int dx) {
        mFirstLeft += dx;
        fill();
    }

    private boolean isAtStart() {
        return mFirstPosition == 0 && mFirstLeft >= 0;
    }

    private boolean isAtEnd() {
        int count = getChildCount();
        return count == 0 || (getLastVisiblePosition() == mAdapter.getCount() - 1 && getChildAt(count - 1).getRight() <= getWidth());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        // ACTION_DOWN has already been seen by onInterceptTouchEvent.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                if (mDragging) {
                    reportScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                    int dx = (int) (ev.getX() - mLastX);
                    mLastX += dx;
                    moveBy(dx);
                }
                break;
            case MotionEvent.ACTION_UP:
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) mVelocityTracker.getXVelocity();
                if (mDragging && Math.abs(velocity) > mMinimumVelocity) {
                    mLastScrollerX = 0;
                    mScroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
                    reportScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
                    invalidate();
                } else {
                    if (!mDragging) {
                        // A plain tap is the only item event this stub gives, with no pressed
                        // state, long click or selection. The library's list supports all of
                        // these.
                        clickChildAt(ev.getX());
                    }
                    reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                endTouch();
                break;
        }
        return true;
    }

    private void startTouch(MotionEvent ev) {
        mDownX = mLastX = ev.getX();
        // A touch on a moving list stops it and starts a drag.
        mDragging = !mScroller.isFinished();
        mScroller.forceFinished(true);
    }

    private void checkDragStart(MotionEvent ev) {
        if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
            mDragging = true;
            mLastX = ev.getX();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void endTouch() {
        mDragging = false;
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    private void clickChildAt(float x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()) {
                performItemClick(child, mFirstPosition + i, mAdapter.getItemId(mFirstPosition + i));
                return;
            }
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int x = mScroller.getCurrX();
            int dx = x - mLastScrollerX;
            mLastScrollerX = x;
            moveBy(dx);
            // A fling just stops at either end here. The library's list shows an edge glow when a
            // fling runs into an end.
            if ((dx > 0 && isAtStart()) || (dx < 0 && isAtEnd())) {
                mScroller.forceFinished(true);
            }
            if (mScroller.isFinished()) {
                reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
            } else {
                invalidate();
            }
        }
    }
}
