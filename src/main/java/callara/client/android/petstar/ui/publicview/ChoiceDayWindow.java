/*
 * Shows a full-screen popup with three vertical wheels for picking a year, month and day, and
 * reports the picked date through OnChoiceDayListener. The constructor wires the buttons once.
 * show() builds the year and month adapters, attaches listeners that resize the day wheel to the
 * length of the chosen month, and positions all three wheels on a default date. Wheel positions
 * are zero-based offsets: the year index plus MIN_YEAR, and the month and day indexes plus one.
 * The done button rejects dates after today, and only an accepted date dismisses the popup and
 * reaches the listener.
 */
package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import callara.client.android.library.BaseApplication;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.TimeUtils;

import java.util.Calendar;

public class ChoiceDayWindow {
	
	/**
	 * Receives the picked date with month and day one-based, as converted from the wheel indexes
	 * in the done handler.
	 */
	public interface OnChoiceDayListener {
		
		void onChoice(int year,int month,int day);
	}

	private OnChoiceDayListener mOnChoiceDayListener;
	
	/**
	 * Starting date for the wheels when show() gets an out-of-range default. It is overwritten
	 * each time a default passes the range check, so a later invalid default reuses the last valid
	 * one.
	 */
	private int mCurrentYear = 1990;
	private int mCurrentMonth = 1;
	private int mCurrentDay = 1;
	
	/**
	 * The year wheel covers MIN_YEAR to MAX_YEAR inclusive, so item 0 is 1900 and item 200 is
	 * 2100.
	 */
	private static final int MIN_YEAR = 1900;     
    private NumericWheelAdapter mYearsAdapter;
    private WheelVerticalView mYearsWheel;
    
	private static final int MAX_YEAR = 2100;     
    private NumericWheelAdapter mMonthAdapter;
    private WheelVerticalView mMonthWheel;
    
	private static final int MIN_MONTH = 1;     
	private static final int MAX_MONTH = 12; 
	
	private static final int MIN_DAY = 1;     
	private static final int MAX_DAY = 31; 
    private NumericWheelAdapter mDayAdapter;
    private WheelVerticalView mDayWheel;

    private View mContentView;
    private PopupWindow mPopupWindow;
    private Context mContext;
    
    public ChoiceDayWindow(Context context) {
    	mContext = context;
    	mContentView = LayoutInflater.from(context).inflate(R.layout.choice_day_window,null);
    	// Full-screen focusable popup that does not react to outside touches. Setting a background
    	// drawable is what lets a PopupWindow handle the back key and dismiss.
    	mPopupWindow = new PopupWindow(mContentView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,true);
    	mPopupWindow.setFocusable(true);
    	mPopupWindow.setTouchable(true);
    	mPopupWindow.setOutsideTouchable(false);
    	mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
    	
		mYearsWheel = (WheelVerticalView) mContentView.findViewById(R.id.years);
		mMonthWheel = (WheelVerticalView) mContentView.findViewById(R.id.months);
		mDayWheel = (WheelVerticalView) mContentView.findViewById(R.id.days);

        // Tapping the root area closes the popup without reporting a choice, the same as cancel.
        mContentView.findViewById(R.id.pop_root_layout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        
        mContentView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        mContentView.findViewById(R.id.done).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Converts wheel indexes back to calendar values, e.g. year item 90 becomes 1990
				// and month item 0 becomes 1.
				int year = mYearsWheel.getCurrentItem() + MIN_YEAR;
				int month = mMonthWheel.getCurrentItem() + 1;
				int day = mDayWheel.getCurrentItem() + 1;
				
				long currentTime = System.currentTimeMillis();
				int currentYear = TimeUtils.getYear(currentTime);
				int currentMonth = TimeUtils.getMonth(currentTime);
				int currentDay = TimeUtils.getDay(currentTime);
				
				// Compares year, then month, then day against today's values from TimeUtils. A
				// later date only shows a toast, and the popup stays open so the user can adjust.
				if ((year > currentYear) || (year == currentYear && month > currentMonth) 
						|| (year == currentYear && currentMonth == month && day > currentDay)) {
					ToastUtils.show(BaseApplication.app, "不能选择未来的时间");
					return;
				}
				
				// The popup is dismissed before the callback runs, so a listener that reopens the
				// window finds it closed.
				dismiss();
				
				if (mOnChoiceDayListener != null) {
					mOnChoiceDayListener.onChoice(year, month, day);
				}
			}
		});
	}

    public void setOnChoiceDayListener(OnChoiceDayListener listener) {
    	mOnChoiceDayListener = listener;
    }
    
	public void show(View parent, int defaultYear, int defaultMonth, int defaultDay) {
        mYearsAdapter = new NumericWheelAdapter(mContext, MIN_YEAR, MAX_YEAR);
        mYearsWheel.setViewAdapter(mYearsAdapter);
        mYearsWheel.setCyclic(true);
        // On a year change, computes the length of the selected month in the new year and rebuilds
        // the day adapter only if the count differs. E.g. going from 2020 to 2021 with February
        // selected shrinks 29 days to 28 and selects the new last day.
        mYearsWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
				Calendar calendar = Calendar.getInstance();  
				// The day is set to 1 before the year and month, so a lenient Calendar cannot roll
				// into the next month when today is past the end of the target month, e.g. the
				// 31st with February.
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.YEAR, newValue + MIN_YEAR);
				// The month wheel index is already the zero-based Calendar.MONTH value.
				calendar.set(Calendar.MONTH, mMonthWheel.getCurrentItem()); 
				int day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				if (mDayAdapter.getItemsCount() > day) {
					mDayAdapter = new NumericWheelAdapter(mContext, 1, day);
					mDayWheel.setViewAdapter(mDayAdapter);
					mDayWheel.setCyclic(true);
					mDayWheel.setCurrentItem(day - 1);
				} else if(mDayAdapter.getItemsCount() < day) {
					mDayAdapter = new NumericWheelAdapter(mContext, 1, day);
					mDayWheel.setViewAdapter(mDayAdapter);
					mDayWheel.setCyclic(true);
				}
			}
        });
        
        mMonthAdapter = new NumericWheelAdapter(mContext, MIN_MONTH, MAX_MONTH);
        mMonthWheel.setViewAdapter(mMonthAdapter);
        mMonthWheel.setCyclic(true);
        // A month change always rebuilds the day adapter. Shrinking selects the new last day,
        // while growing sets no index.
        mMonthWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
				Calendar calendar = Calendar.getInstance();  
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.YEAR, mYearsWheel.getCurrentItem() + MIN_YEAR);
				calendar.set(Calendar.MONTH, newValue); 
				int day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				if (mDayAdapter.getItemsCount() > day) {
					mDayAdapter = new NumericWheelAdapter(mContext, 1, day);
					mDayWheel.setViewAdapter(mDayAdapter);
					mDayWheel.setCyclic(true);
					mDayWheel.setCurrentItem(day - 1);
				} else {
					mDayAdapter = new NumericWheelAdapter(mContext, 1, day);
					mDayWheel.setViewAdapter(mDayAdapter);
					mDayWheel.setCyclic(true);
				}
			}
        });
        
        // An out-of-range default leaves mCurrentYear, mCurrentMonth and mCurrentDay unchanged.
        // The check allows day 31 in any month, and the day-wheel step below handles that case.
        if (defaultYear < MIN_YEAR || defaultMonth < MIN_MONTH || defaultMonth > MAX_MONTH 
        		|| defaultDay < MIN_DAY || defaultDay > MAX_DAY) {
        } else {
        	mCurrentYear = defaultYear;
    		mCurrentMonth = defaultMonth;
    		mCurrentDay = defaultDay;
        }
		
        // Builds the initial day adapter from the month length of the default arguments, e.g. 2000
        // and 2 give 29 items.
        Calendar calendar = Calendar.getInstance();  
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, defaultYear);
        calendar.set(Calendar.MONTH, defaultMonth - 1); 
        int day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        mDayAdapter = new NumericWheelAdapter(mContext, 1, day);
        mDayWheel.setViewAdapter(mDayAdapter);
        mDayWheel.setCyclic(true);
        
		// The year offset of 1900 equals MIN_YEAR, matching the conversion in the done handler.
		mYearsWheel.setCurrentItem(mCurrentYear - 1900);
		mMonthWheel.setCurrentItem(mCurrentMonth - 1);
		// A remembered day past the end of that month falls back to the first item, e.g. day 31 in
		// a 30-day month selects day 1.
		mDayWheel.setCurrentItem((mCurrentDay > day) ? 0 : mCurrentDay - 1);
		mPopupWindow.showAsDropDown(parent);
    }
	
	public void dismiss() {
		mPopupWindow.dismiss();
	}
}
