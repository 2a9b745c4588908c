/*
 * Result screen for the weight test. It reads the weight, the breed name and the server's
 * WeightTestBean from the intent, and closes at once if the bean is missing. refreshData()
 * compares the weight with a band around the breed's standard weight. It picks one of three
 * verdicts, sets the matching text and colour, and rotates the icon to a verdict-specific angle.
 * It then shows the band rounded to one decimal, along with the bean's height and weight
 * descriptions.
 */
package callara.client.android.petstar.ui.find.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;

import callara.client.android.library.bean.WeightTestBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;

public class WeightManagerResultActivity extends PetstarActivity {

	public static void launch(Activity activity, String breedName, float weight, WeightTestBean weightTestBean) {
		if(activity != null) {
			Intent intent = new Intent(activity, WeightManagerResultActivity.class);
			intent.putExtra("breedName", breedName);
			intent.putExtra("weight", weight);
			intent.putExtra("result", weightTestBean);
			activity.startActivity(intent);
		}
	}
	
	private TextView mResultInfoTextView;
	private TextView mResultInfo2TextView;
	private TextView mWeightTextView;
	private TextView mStandardInfoTextView;
	private TextView mBreedNameTextView;
	private TextView mHeightRangeTextView;
	private TextView mWeightRangeTextView;
	private ImageView mIcon;
	private TextView mweightFlagTextView;
	
	private TitleBar mTitleBar;
	private float mWeight;
	private String mBreedName;
	private WeightTestBean mWeightTestBean;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the extra is missing this gives -1. That falls below any band whose standard weight
		// is non-negative, so the result would read as underweight.
		mWeight = getIntent().getFloatExtra("weight", -1);
		mBreedName = getIntent().getStringExtra("breedName");
		
		mWeightTestBean = (WeightTestBean) getIntent().getSerializableExtra("result");
		// The screen finishes before setContentView, so refreshData never runs with a null bean.
		if(mWeightTestBean == null) {
			finish();
			return;
		}
		
		setContentView(R.layout.activity_weight_manager_result);
		
		mIcon = (ImageView) findViewById(R.id.icon);
		mWeightTextView = (TextView) findViewById(R.id.result_weight);
		mweightFlagTextView = (TextView) findViewById(R.id.result_weight_flag);
		mResultInfoTextView = (TextView) findViewById(R.id.result_info);
		mResultInfo2TextView = (TextView) findViewById(R.id.result_info_2);
		mStandardInfoTextView = (TextView) findViewById(R.id.result_info_3);
		mBreedNameTextView = (TextView) findViewById(R.id.breed_name);
		mHeightRangeTextView = (TextView) findViewById(R.id.height_range);
		mWeightRangeTextView = (TextView) findViewById(R.id.weight_range);
		
		initTitleBar();
		refreshData();
	}
	
	private void refreshData() {
		// The standard range is 72%..128% of the breed's standard weight
		float standardLowWeight = mWeightTestBean.standardWeight * 0.72f;
		float standardUpWeight = mWeightTestBean.standardWeight * 1.28f;
		
		// Both comparisons are strict, so the band edges count as standard. With a standardWeight
		// of 10 the band is 7.2 to 12.8: a weight of 13 takes this branch, 7 takes the next one,
		// and exactly 12.8 or 7.2 reaches the else branch.
		if(standardUpWeight < mWeight) {
	        // Each verdict rotates the icon by its own angle after a one-second delay with
	        // overshoot: 150° over 1800 ms for heavy, 30° over 500 ms for light, and 90° over 900
	        // ms for standard.
	        ObjectAnimator rotationXAnimRight = ObjectAnimator.ofFloat(mIcon, "rotation", 0f, 150f).setDuration(1800);
	        rotationXAnimRight.setInterpolator(new OvershootInterpolator());
	        rotationXAnimRight.setStartDelay(1000);
	        rotationXAnimRight.start();
		    mResultInfoTextView.setText("偏重");
		    mResultInfo2TextView.setText("偏重");
		    // Both off-standard verdicts use this same colour, and the standard branch uses a
		    // different one. The three views are always coloured together.
		    mWeightTextView.setTextColor(Color.parseColor("#FFD202"));
		    mResultInfoTextView.setTextColor(Color.parseColor("#FFD202"));
		    mweightFlagTextView.setTextColor(Color.parseColor("#FFD202"));
		} else if(standardLowWeight > mWeight) {
			ObjectAnimator rotationXAnimRight = ObjectAnimator.ofFloat(mIcon, "rotation", 0f, 30f).setDuration(500);
	        rotationXAnimRight.setInterpolator(new OvershootInterpolator());
	        rotationXAnimRight.setStartDelay(1000);
	        rotationXAnimRight.start();
		    mResultInfoTextView.setText("偏轻");
		    mResultInfo2TextView.setText("偏轻");
		    mWeightTextView.setTextColor(Color.parseColor("#FFD202"));
		    mResultInfoTextView.setTextColor(Color.parseColor("#FFD202"));
		    mweightFlagTextView.setTextColor(Color.parseColor("#FFD202"));
		} else {
			ObjectAnimator rotationXAnimRight = ObjectAnimator.ofFloat(mIcon, "rotation", 0f, 90f).setDuration(900);
	        rotationXAnimRight.setInterpolator(new OvershootInterpolator());
	        rotationXAnimRight.setStartDelay(1000);
	        rotationXAnimRight.start();
	        
		    mResultInfoTextView.setText("标准");
		    mResultInfo2TextView.setText("标准");
		    mWeightTextView.setTextColor(Color.parseColor("#76C043"));
		    mResultInfoTextView.setTextColor(Color.parseColor("#76C043"));
		    mweightFlagTextView.setTextColor(Color.parseColor("#76C043"));
		}
		
		// Rounds to one decimal by scaling by 10. With a standardWeight of 8.3, the low bound
		// 5.976 becomes round(59.76)=60, giving 6.0, and the high bound 10.624 becomes
		// round(106.24)=106, giving 10.6, so the text reads "6.0-10.6kg".
		float minWeight = Math.round(standardLowWeight*10)/10f;
		float maxWeight = Math.round(standardUpWeight*10)/10f;
		
		// The weight itself is shown unrounded, exactly as the seek bar produced it.
		mWeightTextView.setText(String.valueOf(mWeight));
		mStandardInfoTextView.setText(minWeight + "-" + maxWeight + "kg");
		mBreedNameTextView.setText(mBreedName);
		mHeightRangeTextView.setText(mWeightTestBean.heightDesc);
		mWeightRangeTextView.setText(mWeightTestBean.weightDesc);
	}
	
	/**
	 * Back arrow that finishes the screen, a fixed title, and a hidden right view.
	 */
	private void initTitleBar() {
		mTitleBar = (TitleBar) findViewById(R.id.titleBar);
		mTitleBar.setLeftViewIsBack();
		mTitleBar.setTitleView("测试结果");
		mTitleBar.setRightViewIsGone();
		mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
