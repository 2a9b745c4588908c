// Stand-in for android-spinnerwheel's antistatic.spinnerwheel.WheelVerticalView (library not served).
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * A vertical wheel of five rows: the current item sits in the middle row between two lines. Drag
 * or fling to turn it (it settles on a whole item), or tap a row to bring it to the middle. Each
 * item passed on the way becomes the current one, so the changing listeners hear every step.
 */
public class WheelVerticalView extends AbstractWheel {

    /**
     * The library's wheel takes its number of visible rows from XML attributes; this stub ignores
     * those attributes and always shows five rows.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int ITEM_HEIGHT_DP = 40;
    private static final int SETTLE_DURATION = 300;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();
    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinimumFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mDownY;
    private float mLastY;
    private boolean mDragging;
    private int mLastScrollerY;
    /** How far the items are drawn below their resting place, in pixels. */
    private float mOffset;

    public WheelVerticalView(Context context) {
        this(context, null);
    }

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mTextPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(0xFFCCCCCC);
        mLinePaint.setStrokeWidth(density);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (VISIBLE_ITEMS * ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private int getItemHeight() {
        return Math.max(1, getHeight() / VISIBLE_ITEMS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemsCount();
        int itemHeight = getItemHeight();
        float center = getHeight() / 2f;
        canvas.drawLine(0, center - itemHeight / 2f, getWidth(), center - itemHeight / 2f, mLinePaint);
        canvas.drawLine(0, center + itemHeight / 2f, getWidth(), center + itemHeight / 2f, mLinePaint);
        float textCenter = (mTextPaint.ascent() + mTextPaint.descent()) / 2;
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = mCurrentItem + i;
            if (count == 0 || (!mIsCyclic && (index < 0 || index >= count))) {
                continue;
            }
            index = (index % count + count) % count;
            float y = center + i * itemHeight + mOffset;
            // Rows fade with their distance from the middle.
            float distance = Math.min(1f, Math.abs(y - center) / (center + 1));
            mTextPaint.setColor(Math.abs(y - center) < itemHeight / 2f ? 0xFF333333 : 0xFF999999);
            mTextPaint.setAlpha((int) (255 * (1 - distance * 0.7f)));
            // The library's wheel gets a View for each item from its adapter and draws that; this
            // stub draws only the adapter's text, with its own paint.
            canvas.drawText(mViewAdapter.getItemText(index).toString(), getWidth() / 2f, y - textCenter, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getItemsCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mDownY = mLastY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mDragging) {
                    scrollItems(event.getY() - mLastY);
                    mLastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getYVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mLastScrollerY = 0;
                if (mDragging && Math.abs(velocity) > mMinimumFlingVelocity) {
                    mScroller.fling(0, 0, 0, (int) velocity, 0, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
                    invalidate();
                } else if (!mDragging && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A tap brings the tapped row to the middle.
                    int rows = Math.round((event.getY() - getHeight() / 2f) / getItemHeight());
                    mScroller.startScroll(0, 0, 0, -rows * getItemHeight() - Math.round(mOffset), SETTLE_DURATION);
                    invalidate();
                } else {
                    settle();
                }
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int y = mScroller.getCurrY();
            scrollItems(y - mLastScrollerY);
            mLastScrollerY = y;
            if (mScroller.isFinished()) {
                settle();
            } else {
                invalidate();
            }
        }
    }

    /**
     * Moves the items by dy pixels; each whole item passed makes the next one current. A wheel
     * that is not cyclic stops at its first and last items.
     */
    private void scrollItems(float dy) {
        int count = getItemsCount();
        int itemHeight = getItemHeight();
        mOffset += dy;
        int target = mCurrentItem - Math.round(mOffset / itemHeight);
        if (!mIsCyclic) {
            target = Math.max(0, Math.min(count - 1, target));
        }
        if (target != mCurrentItem) {
            mOffset -= (mCurrentItem - target) * itemHeight;
            setCurrentItem(target);
        }
        if (!mIsCyclic && ((mCurrentItem == 0 && mOffset > 0) || (mCurrentItem == count - 1 && mOffset < 0))) {
            mOffset = 0;
            mScroller.forceFinished(true);
        }
        invalidate();
    }

    /**
     * Scrolls the rest of the way so the current item rests exactly in the middle.
     */
    private void settle() {
        int dy = Math.round(-mOffset);
        if (dy == 0) {
            mOffset = 0;
            invalidate();
            return;
        }
        mLastScrollerY = 0;
        mScroller.startScroll(0, 0, 0, dy, SETTLE_DURATION);
        invalidate();
    }
}
