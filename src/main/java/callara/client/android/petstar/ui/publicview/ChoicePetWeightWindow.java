/*
 * Popup with one wheel offering three labelled size categories coded 1 to 3. show() fills the
 * wheel from mData and preselects the entry for a default code. The done button dismisses the
 * popup and passes the selected entry's code and label to the listener. Because mData is in code
 * order, wheel index n corresponds to code n + 1.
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

public class ChoicePetWeightWindow {
	
	public interface OnChoiceWeightListener {
		void onChoice(int weightValue,String wightName);
	}
	
	private OnChoiceWeightListener mOnChoiceWeightListener;

    private ArrayWheelAdapter mWeightsAdapter;
    private WheelVerticalView mWeightsWheel;

    private View mContentView;
    private PopupWindow mPopupWindow;
    private Context mContext;
    
    /**
     * Wheel entry holding a label and its numeric code. toString supplies the label to the array
     * adapter.
     */
    private static class WeightBean {
    	public WeightBean(String weightName, int weight) {
    		this.weightName = weightName;
    		this.weight = weight;
		}
    	
    	public int weight;
    	public String weightName;
    	@Override
    	public String toString() {
    		return weightName;
    	}
    }
    
    /**
     * Codes run 1, 2, 3 in array order, which show() relies on when converting a code to an index.
     */
    private final WeightBean[] mData = {new WeightBean("大型犬",1), new WeightBean("中型犬", 2), new WeightBean("小型犬", 3)};
    
    public ChoicePetWeightWindow(Context context) {
    	mContext = context;
    	mContentView = LayoutInflater.from(context).inflate(R.layout.choice_pet_weight_window,null);
    	mPopupWindow = new PopupWindow(mContentView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,true);
    	mPopupWindow.setFocusable(true);
    	mPopupWindow.setTouchable(true);
    	mPopupWindow.setOutsideTouchable(false);
    	mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
    	
		mWeightsWheel = (WheelVerticalView) mContentView.findViewById(R.id.weights);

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
				// Dismisses first, then reports the entry at the wheel's current index if a
				// listener is set.
				dismiss();
				if (mOnChoiceWeightListener != null) {
					WeightBean monthBean = mData[mWeightsWheel.getCurrentItem()];
					mOnChoiceWeightListener.onChoice(monthBean.weight, monthBean.weightName);
				}
			}
		});
	}

    public void setOnChoiceWeightListener(OnChoiceWeightListener listener) {
    	mOnChoiceWeightListener = listener;
    }
    
	public void show(View parent, int defaultWeight) {
		
		mWeightsAdapter = new ArrayWheelAdapter<WeightBean>(mContext,mData);
		mWeightsWheel.setViewAdapter(mWeightsAdapter);
		
		// Only codes 1 to 3 preselect an entry, e.g. 2 selects index 1. Any other value leaves the
		// wheel on whatever item it already shows.
		if (defaultWeight >= 1 && defaultWeight < 4) {
			mWeightsWheel.setCurrentItem(defaultWeight - 1);
		}
		
		mPopupWindow.showAsDropDown(parent);
    }
	
	public void dismiss() {
		mPopupWindow.dismiss();
	}
}
