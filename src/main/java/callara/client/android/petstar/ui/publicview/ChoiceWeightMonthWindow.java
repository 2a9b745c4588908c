/*
 * Popup with one wheel listing ages from three to twelve months plus a final adult entry, inflated
 * from the same layout as the pet age picker. show() preselects the entry for a default value. The
 * done button dismisses the popup and passes the selected entry's value and label to the listener.
 * Month entries carry their month count, and the adult entry carries 1000, which show() recognises
 * to select the last item.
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

public class ChoiceWeightMonthWindow {
    
	public interface OnChoiceBirthMonthListener {
		void onChoice(int monthValue, String birthMonth);
	}
	
	private OnChoiceBirthMonthListener mOnChoiceBirthMonthListener;

    private ArrayWheelAdapter mMonthsAdapter;
    private WheelVerticalView mMonthsWheel;

    private View mContentView;
    private PopupWindow mPopupWindow;
    private Context mContext;
    
    /**
     * Wheel entry pairing a label with its value. toString returns the label for the array
     * adapter.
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
     * Months 3 to 12 sit at indexes 0 to 9, so the index is the month minus 3. The adult entry is
     * last, at index 10.
     */
    public final MonthBean[] mData = {new MonthBean("3个月", 3), new MonthBean("4个月", 4), new MonthBean("5个月", 5),
    								   new MonthBean("6个月", 6), new MonthBean("7个月", 7), new MonthBean("8个月", 8), 
    								   new MonthBean("9个月", 9), new MonthBean("10个月", 10),new MonthBean("11个月", 11),
    								   new MonthBean("12个月", 12), new MonthBean("成年", 1000)};
    
    public ChoiceWeightMonthWindow(Context context) {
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
				// After dismissing, uses the wheel index directly into mData. Nothing is reported
				// without a listener.
				dismiss();
				if (mOnChoiceBirthMonthListener != null) {
					MonthBean monthBean = mData[mMonthsWheel.getCurrentItem()];
					mOnChoiceBirthMonthListener.onChoice(monthBean.month,monthBean.monthName);
				}
			}
		});
	}

    public void setOnChoiceCityListener(OnChoiceBirthMonthListener listener) {
    	mOnChoiceBirthMonthListener = listener;
    }
    
	public void show(View parent, int defautMonth) {
		
		mMonthsAdapter = new ArrayWheelAdapter<MonthBean>(mContext,mData);
		mMonthsWheel.setViewAdapter(mMonthsAdapter);
		// E.g. 5 selects index 2 and 1000 selects the last entry. Values 1, 2 or anything else
		// leave the wheel's current item unchanged.
		if (defautMonth >= 3 && defautMonth <= 12) {
			mMonthsWheel.setCurrentItem(defautMonth - 3);
		} else if (defautMonth == 1000) {
			mMonthsWheel.setCurrentItem(mData.length - 1);
		}
		
		mPopupWindow.showAsDropDown(parent);
    }
	
	public void dismiss() {
		mPopupWindow.dismiss();
	}
}
