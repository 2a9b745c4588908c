/*
 * Ruler-style picker in which a horizontal list of ticks scrolls under a fixed indicator line, and
 * the tick under the line when scrolling stops becomes the reported value. The adapter pads the
 * real ticks with DEFAULT_ADD blank ticks on each side, so list position p stands for (p -
 * DEFAULT_ADD) * unit. A one-shot layout listener snaps the line onto the 30-pixel tick grid and
 * scrolls value 0 under it. From then on the scroll listener reads the centered tick, pulls
 * out-of-range stops back to 0 or the maximum, and notifies only when the value differs from the
 * last one.
 */
package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callara.client.android.petstar.R;
import callara.client.android.utils.LogUtils;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

public class CalibrationSeekBar extends FrameLayout{

    /**
     * DEFAULT_ADD is the number of blank padding ticks before step 0 and after the last step, so
     * both ends can be scrolled under the line.
     */
    private static final int MAX_CALIBRATION = 100;
    private static final float UNIT_VALUE = 1;
    private static final int DEFAULT_ADD = 30;
    private LayoutInflater mLayoutInflater;
    private HListView mRecyclerView;
    private View mLineView;

    private final CalibrationsRecyclerAdapter mCalibrationsRecyclerAdapter = new CalibrationsRecyclerAdapter();

    private int mMaxCalibration = MAX_CALIBRATION;
    /**
     * Always mMaxCalibration + 2 * DEFAULT_ADD, recomputed in initView and setMax, which gives 160
     * items for the default max of 100.
     */
    private int mAdapterCount;
    private float mUnit = UNIT_VALUE;
    /**
     * Starting at -1 means the first idle stop notifies for any non-negative value.
     */
    private float mLastValue = -1;

    private OnValueChangeListener mOnValueChangeListener;

    private AbsHListView.OnScrollListener mOnScrollListener = new AbsHListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsHListView absHListView, int i) {
            // Only a stop is evaluated, so no value is reported while the list is still moving.
            if(i == AbsHListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // The shift by one cancels in the difference, and half the difference is a child
                // index near the middle of the visible children, whose holder carries its adapter
                // position.
                int firstPosition = mRecyclerView.getFirstVisiblePosition() - 1;
                int lastPosition = mRecyclerView.getLastVisiblePosition() - 1;

                View centerView = mRecyclerView.getChildAt((lastPosition - firstPosition) / 2);
                if (centerView != null) {
                    ViewHolder holder = (ViewHolder) centerView.getTag();
                    int nPosition = holder.position - DEFAULT_ADD;
                    float value;
                    if(nPosition < 0) {
                        value = 0;
                        // Below zero the list is scrolled so that position DEFAULT_ADD lands under
                        // the line. (lineLeft + 13) / 30 counts the ticks left of the line: with
                        // the line at 527 that is 18, so position 12 goes to the left edge and
                        // position 30 sits 18 ticks in.
                        LogUtils.d("nPosition:" + nPosition + "   smoothScrollToPosition:" + (DEFAULT_ADD - (mLineView.getLeft() + 13) / 30));
                        mRecyclerView.setSelection(DEFAULT_ADD - (mLineView.getLeft() + 13) / 30);
                        if(mLastValue != value) {
                            if(mOnValueChangeListener != null) mOnValueChangeListener.onValueChange(value);
                        }
                    } else if(nPosition > mMaxCalibration) {
                        // Past the top, the value clamps to max * unit and the same offset puts
                        // position max + DEFAULT_ADD under the line; with max 100 and the line at
                        // 527, the selection is 112.
                        value = mMaxCalibration * mUnit;
                        LogUtils.d("nPosition:" + nPosition + "   smoothScrollToPosition:" + (mMaxCalibration + DEFAULT_ADD - (mLineView.getLeft() + 13) / 30));
                        mRecyclerView.setSelection(mMaxCalibration + DEFAULT_ADD - (mLineView.getLeft() + 13) / 30);
                        if(mLastValue != value) {
                            if (mOnValueChangeListener != null) mOnValueChangeListener.onValueChange(value);
                        }
                    } else {
                        // In range the reported value matches the tick's label, so index 0 reports
                        // 0. This agrees with the clamped branches, which report 0 and
                        // max * unit.
                        value = nPosition * mUnit;
                        if(mLastValue != value) {
                            if (mOnValueChangeListener != null) mOnValueChangeListener.onValueChange(value);
                        }
                    }

                    mLastValue = value;
                }
            }
        }

        @Override
        public void onScroll(AbsHListView absHListView, int i, int i1, int i2) {

        }
    };

    public CalibrationSeekBar(Context context) {
        super(context);
        initView();
    }

    public CalibrationSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CalibrationSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        mLayoutInflater = LayoutInflater.from(getContext());
        mLayoutInflater.inflate(R.layout.view_calibration_seekbar, this);
        mLineView = findViewById(R.id.line);
        mRecyclerView = (HListView) findViewById(R.id.recycler_view);
        mAdapterCount = mMaxCalibration + DEFAULT_ADD * 2;
        mRecyclerView.setAdapter(mCalibrationsRecyclerAdapter);
        mRecyclerView.setOnScrollListener(mOnScrollListener);
        // Placing the line needs the list's measured width, so it waits for a layout pass.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Snap the indicator line to the calibration grid near the list's center
                if(mLineView.getLeft() == 0) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLineView.getLayoutParams();
                    if(layoutParams != null) {
                        // Half the list width (integer division) is rounded up to a multiple of
                        // 30, minus 13. A 1080-pixel list gives ceil(540 / 30) * 30 - 13 = 527,
                        // and a 1000-pixel list gives 17 * 30 - 13 = 497.
                        layoutParams.leftMargin = (int) (Math.ceil((mRecyclerView.getRight() - mRecyclerView.getLeft()) / 2 / 30d) * 30) - 13;
                        mLineView.setLayoutParams(layoutParams);
                    }
                }
                // The listener stays registered until the margin has taken effect and the line has
                // a non-zero left edge. It then removes itself and selects the start position
                // once: for a line at 497 that is 30 - 17 = 13.
                if(mLineView.getLeft() > 0) {
                    mRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int position = DEFAULT_ADD - (mLineView.getLeft() + 13) / 30;
                    mRecyclerView.setSelection(position);
                }
            }
        });
    }

    public void setMax(final int max) {
        // A negative max clamps to 0, leaving one real tick. The adapter refresh updates the count
        // and labels but does not move the current scroll position.
        mMaxCalibration = Math.max(0, max);
        mAdapterCount = mMaxCalibration + DEFAULT_ADD * 2;
        mCalibrationsRecyclerAdapter.notifyDataSetChanged();
    }

    public void setUnit(float unit) {
        mUnit = unit;
        mCalibrationsRecyclerAdapter.notifyDataSetChanged();
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        mOnValueChangeListener = onValueChangeListener;
    }

    public interface OnValueChangeListener {
        void onValueChange(float value);
    }

    private class CalibrationsRecyclerAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            // Must match the three values getItemViewType returns, so recycled views keep the
            // holder class that getView casts to.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Multiples of 10 are labelled type-0 ticks, other multiples of 5 are type 1, and the
            // rest are type 2; for example, 30 gives 0, 35 gives 1 and 36 gives 2.
            return position % 10 == 0 ? 0 : (position % 5 == 0 ? 1 : 2);
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return mAdapterCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            ViewHolder holder;
            if(convertView == null) {
                if(viewType == 0) {
                    convertView = mLayoutInflater.inflate(R.layout.calibration_seekbar_item_1, null);
                    holder = new ViewHolder1(convertView);
                } else if(viewType == 1){
                    convertView = mLayoutInflater.inflate(R.layout.calibration_seekbar_item_2, null);
                    holder = new ViewHolder2(convertView);
                } else {
                    convertView = mLayoutInflater.inflate(R.layout.calibration_seekbar_item_3, null);
                    holder = new ViewHolder3(convertView);
                }
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Set on every bind, whether the view is new or recycled, so the scroll listener
            // always reads the current position from the tag.
            holder.position = position;

            int type = getItemViewType(position);
            if(type == 0) {
                int nPosition = position - DEFAULT_ADD;
                ViewHolder1 holder1 = (ViewHolder1) holder;
                // Padding ticks stay unlabelled. Real labels are truncated to int, so with unit
                // 0.25 the tick at step 10 shows 2.
                if(nPosition < 0 || nPosition > mMaxCalibration) {
                    holder1.num.setText("");
                } else {
                    holder1.num.setText("" + (int)(nPosition * mUnit));
                }
            } else if(type == 1 || type == 2) {
                ViewGroup.LayoutParams layoutParams;
                // Unlabelled ticks are 30 pixels wide, except the one just before each labelled
                // tick, which is 1 pixel wide. A recycled view has its width overwritten because
                // it may carry the other width.
                if(position % 10 == 9) {
                    if(convertView.getLayoutParams() == null) {
                        layoutParams = new AbsHListView.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT);
                    } else {
                        layoutParams = convertView.getLayoutParams();
                        layoutParams.width = 1;
                    }
                } else {
                    if(convertView.getLayoutParams() == null) {
                        layoutParams = new AbsHListView.LayoutParams(30, ViewGroup.LayoutParams.WRAP_CONTENT);
                    } else {
                        layoutParams = convertView.getLayoutParams();
                        layoutParams.width = 30;
                    }
                }
                convertView.setLayoutParams(layoutParams);
            }
            return convertView;
        }
    }

    private class ViewHolder1 extends ViewHolder {
        public TextView num;

        public ViewHolder1(View itemView) {
            super(itemView);
            num = (TextView) itemView.findViewById(R.id.num);
        }
    }

    private class ViewHolder2 extends ViewHolder {

        public ViewHolder2(View itemView) {
            super(itemView);
        }
    }

    private class ViewHolder3 extends ViewHolder {

        public ViewHolder3(View itemView) {
            super(itemView);
        }
    }

    /**
     * Carries only the adapter position, which the scroll listener reads back through the view
     * tag.
     */
    private class ViewHolder {
        public int position;

        public ViewHolder(View itemView) {
        }
    }
}
