/*
 * Vertical index bar that draws one label per section, centred as a block in the view, and turns
 * touches into section picks. setData supplies the labels, the section positions and the
 * IIndexBarFilter, and it builds the paint, so it must run before the bar is touched. Nothing is
 * drawn until more than one section is set. A press inside the bar, and each move inside it
 * afterwards, maps the touch's y to a label slot. It then reports that y, the slot's section
 * position and the label text to the filter.
 */
package callara.client.android.uilibrary.listviewfilter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import callara.client.android.uilibrary.R;
import callara.client.android.utils.java.StringUtils;

import java.util.List;

public class IndexBarView extends View {

	private boolean mIsIndexing = false;
	private IIndexBarFilter mIndexBarFilter;
	private List<Integer> mListSections;
	private List<?> mListItems;
	private float mSideIndexY;
	/**
	 * Slot index of the last pick, or -1 when no slot is selected.
	 */
	private int mCurrentSectionPosition = -1;
	private Paint mIndexPaint;
	private float mIndexbarMargin;
	private Context mContext;

	public IndexBarView(Context context) {
		super(context);
		mContext = context;
	}

	public IndexBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public IndexBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public void setData(IIndexBarFilter indexBarFilter, List<?> listItems, List<Integer> sections) {
		mListItems = listItems;
		mListSections = sections;
		mIndexBarFilter = indexBarFilter;
		mIndexbarMargin = mContext.getResources().getDimension(R.dimen.index_bar_view_margin);

		mIndexPaint = new Paint();
		mIndexPaint.setColor(mContext.getResources().getColor(R.color.color_black));
		mIndexPaint.setAntiAlias(true);
		mIndexPaint.setTextSize(mContext.getResources().getDimension(R.dimen.index_bar_view_text_size));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mListSections != null && mListSections.size() > 1) {
			// Example: 3 sections with 30px text and a 10px margin give 3 * 30 + 2 * 10 = 110px;
			// in a 310px view the block starts at 100 and the baselines fall at 130, 170 and 210.
			float allIndexHeight = mListSections.size() * mIndexPaint.getTextSize() + (mListSections.size() - 1) * mIndexbarMargin;
			float indexStartY = Math.max(0, (getMeasuredHeight() - allIndexHeight) / 2.0f);
			for (int i = 0; i < mListSections.size(); i++) {
				String sectionText = getSectionText(i);
				float textWidth = StringUtils.getTextWidth(sectionText, mIndexPaint.getTextSize());
				// Each label is centred horizontally, and its start is clamped to 0 when the label
				// is wider than the view.
				float indexStartX = Math.max(0, (getMeasuredWidth() - textWidth) / 2.0f);
				canvas.drawText(getSectionText(i), indexStartX, indexStartY + mIndexPaint.getTextSize() + (mIndexPaint.getTextSize() + mIndexbarMargin) * i, mIndexPaint);
			}
		}
		super.onDraw(canvas);
	}

	public String getSectionText(int sectionPosition) {
		// The label for a slot comes from mListItems at the same index, through toString().
		return mListItems.get(sectionPosition).toString();
	}

	private boolean contains(float x, float y) {
		// For x only the left edge is checked, while y must lie within the view's height.
		return (x >= 0 && y >= 0 && y <= this.getMeasuredHeight());
	}

	private void filterListItem(float y) {
		mSideIndexY = y;
		float allIndexHeight = mListSections.size() * mIndexPaint.getTextSize() + (mListSections.size() - 1) * mIndexbarMargin;
		float indexStartY = Math.max(0, (getMeasuredHeight() - allIndexHeight) / 2.0f);
		// Each slot is the text size plus the margin tall; with the numbers above, y 145 gives
		// (145 - 100) / 40 = 1.125, which is cast to slot 1. The cast truncates toward zero, so
		// any y from just over 60 up to 100 also maps to slot 0.
		mCurrentSectionPosition = (int) ((mSideIndexY - indexStartY) / (mIndexPaint.getTextSize() + mIndexbarMargin));
		if (mCurrentSectionPosition >= 0 && mCurrentSectionPosition < mListSections.size()) {
			// The filter gets the section's stored position from the sections list, not the slot
			// index.
			int sectionIndex = mListSections.get(mCurrentSectionPosition);
			String previewText = getSectionText(mCurrentSectionPosition).toString();

			if (mIndexBarFilter != null) {
				mIndexBarFilter.filterList(mSideIndexY, sectionIndex, previewText);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (contains(ev.getX(), ev.getY())) {
				mIsIndexing = true;
				filterListItem(ev.getY());
				return true;
			} else {
				mCurrentSectionPosition = -1;
				return false;
			}

		case MotionEvent.ACTION_MOVE:
			// Once a press has begun inside the bar, moves outside it return false but leave
			// indexing on, so moving back in resumes the picks.
			if (mIsIndexing) {
				if (contains(ev.getX(), ev.getY())) {
					filterListItem(ev.getY());
					return true;
				} else {
					mCurrentSectionPosition = -1;
					return false;
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			if (mIsIndexing) {
				mIsIndexing = false;
				mCurrentSectionPosition = -1;
			}
			break;
		}

		return false;
	}
}
