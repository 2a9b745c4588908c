/*
 * Popup with a single wheel of pet ages: one to twelve months, then whole years up to twelve, each
 * entry carrying its age in months. show() fills the wheel and preselects the entry matching a
 * default age in months. The done button dismisses the popup and passes the selected entry's month
 * count and label to the listener. The wheel index maps directly into mData, so the array order is
 * the wheel order.
 */
package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import callara.client.android.petstar.R;

public class ChoicePetAgeWindow {
	
	public interface OnChoiceBirthMonthListener {
		void onChoice(int monthValue,String birthMonth);
	}
	
	private OnChoiceBirthMonthListener mOnChoiceBirthMonthListener;

    private ArrayWheelAdapter mMonthsAdapter;
    private WheelVerticalView mMonthsWheel;

    private View mContentView;
    private PopupWindow mPopupWindow;
    private Context mContext;
    
    /**
     * Wheel entry pairing a display label with its age in months. toString returns the label, so
     * the array adapter displays it.
     */
    private static class MonthBean {
    	public MonthBean(String monthName, int month) {
    		this.monthName = monthName;
    		this.month = month;
		}
    	
    	public int month;
    	public String monthName;
    	@Override
    	public String toString() {
    		return monthName;
    	}
    }
    
    /**
     * Twelve monthly entries sit at indexes 0 to 11. Yearly entries follow from index 12, with
     * values in multiples of twelve months, from 24 for two years up to 144.
     */
    public final MonthBean[] mData = {new MonthBean("1个月", 1), new MonthBean("2个月", 2), new MonthBean("3个月", 3), 
    							 new MonthBean("4个月", 4), new MonthBean("5个月", 5), new MonthBean("6个月", 6), 
    							 new MonthBean("7个月", 7), new MonthBean("8个月", 8), new MonthBean("9个月", 9), 
    							 new MonthBean("10个月", 10), new MonthBean("11个月", 11), new MonthBean("12个月", 12),
    							 new MonthBean("2岁", 24), new MonthBean("3岁", 36), 
    							 new MonthBean("4岁", 48), new MonthBean("5岁", 60), 
    							 new MonthBean("6岁", 72), new MonthBean("7岁", 84), 
    							 new MonthBean("8岁", 96), new MonthBean("9岁", 108), 
    							 new MonthBean("10岁", 120), new MonthBean("11岁", 132),
    							 new MonthBean("12岁", 144),};
    
    public ChoicePetAgeWindow(Context context) {
    	mContext = context;
    	mContentView = LayoutInflater.from(context).inflate(R.layout.choice_birth_month_window,null);
    	mPopupWindow = new PopupWindow(mContentView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,true);
    	mPopupWindow.setFocusable(true);
    	mPopupWindow.setTouchable(true);
    	mPopupWindow.setOutsideTouchable(false);
    	mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
    	
		mMonthsWheel = (WheelVerticalView) mContentView.findViewById(R.id.months);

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
				// Reads the wheel only when a listener is set, and uses the selected index
				// directly into mData.
				dismiss();
				if (mOnChoiceBirthMonthListener != null) {
					MonthBean monthBean = mData[mMonthsWheel.getCurrentItem()];
					mOnChoiceBirthMonthListener.onChoice(monthBean.month, monthBean.monthName);
				}
			}
		});
	}

    public void setOnChoiceCityListener(OnChoiceBirthMonthListener listener) {
    	mOnChoiceBirthMonthListener = listener;
    }
    
	public void show(View parent, int defautAge) {
		// Zero is treated as one month, so the wheel starts at the first entry.
		if (defautAge == 0) {
			defautAge = 1;
		}
		
		mMonthsAdapter = new ArrayWheelAdapter<MonthBean>(mContext,mData);
		mMonthsWheel.setViewAdapter(mMonthsAdapter);
		
		// Ages 1 to 12 map to index age minus 1, e.g. 6 selects index 5.
		if (defautAge >= 1 && defautAge <= 12) {
			mMonthsWheel.setCurrentItem(defautAge-1);
		} else {
			// Ages above a year are listed by whole years after the twelve month entries
			int index = defautAge / 12;
			// Integer division drops leftover months, e.g. 30 gives index 2 and selects item 12,
			// the two-year entry, while 36 selects item 13.
			mMonthsWheel.setCurrentItem(11 + index - 1);
		}
		
		mPopupWindow.showAsDropDown(parent);
    }
	
	public void dismiss() {
		mPopupWindow.dismiss();
	}
}
