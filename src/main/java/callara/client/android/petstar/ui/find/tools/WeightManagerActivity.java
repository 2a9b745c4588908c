/*
 * Form screen that collects a dog's breed, gender, age month and weight, then requests a weight
 * assessment and opens the result screen. Breed and gender come back from other activities through
 * onActivityResult, keyed by two request codes. The month comes from a popup window, and the
 * weight comes from a seek bar listener. done() checks the four fields in order, then calls
 * FindController.weightTest while a progress dialog is shown. Dismissing that dialog cancels the
 * stored controller.
 */
package callara.client.android.petstar.ui.find.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.bean.WeightTestBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.find.ChoiceGenderActivity;
import callara.client.android.petstar.ui.pet.me.PetBreedChoiceThreeActivity;
import callara.client.android.petstar.ui.publicview.CalibrationSeekBar;
import callara.client.android.petstar.ui.publicview.ChoiceWeightMonthWindow;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

public class WeightManagerActivity extends PetstarActivity {

	public static void launch(Activity activity) {
		if(activity != null) {
			Intent intent = new Intent(activity, WeightManagerActivity.class);
			activity.startActivity(intent);
		}
	}
	
	/**
	 * The two codes only need to differ so that onActivityResult can tell which chooser replied.
	 */
	private static final int REQUEST_CODE_CHOICE_BREED = 4098;
	private static final int REQUEST_CODE_CHOICE_GENDER = 2049;
	
	private TextView mBreedTextView;
	private TextView mBrithMonthTextView;
	private CalibrationSeekBar mCalibrationSeekBar;
	private TextView mWeightTextView;
	private TitleBar mTitleBar;
	private MaterialDialog mMaterialDialog;
	private Controller mLastController;
	private Button mDoneButton;
	private PetBreedBean mDefaultPetBreedBean;
	private TextView mGenderView;
	
	/**
	 * 0 means no gender has been chosen yet. The gender chooser returns 1 or 2.
	 */
	private int mGender;
	/**
	 * -1 marks "not chosen". done() rejects it because it is neither 1000 nor within 3 to 12.
	 */
	private int mDefaultMonth = -1;
	/**
	 * Written only by the seek bar listener, so it stays 0 until the user drags the bar, and
	 * done() refuses 0.
	 */
	private float mWeight = 0.0f;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weight_manager);
		
		initTitleBar();
		
		mBreedTextView = (TextView) findViewById(R.id.breed_txt);
		mBreedTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PetBreedChoiceThreeActivity.launch(getActivity(), REQUEST_CODE_CHOICE_BREED, 1, "狗狗", false);
			}
		});
		mBrithMonthTextView = (TextView) findViewById(R.id.brith_month_txt);
		mBrithMonthTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ChoiceWeightMonthWindow choiceWeightMonthWindow = new ChoiceWeightMonthWindow(getContext());
				choiceWeightMonthWindow.setOnChoiceCityListener(new ChoiceWeightMonthWindow.OnChoiceBirthMonthListener() {
					@Override
					public void onChoice(int id, String name) {
						mBrithMonthTextView.setText(name);
						// The chosen entry's id becomes the month sent to the server, and it is
						// passed back to show() the next time the window opens.
						mDefaultMonth = id;
					}
				});
				choiceWeightMonthWindow.show(mTitleBar, mDefaultMonth);
			}
		});
		
		mWeightTextView = (TextView) findViewById(R.id.weight);
		mWeightTextView.setText("0.0kg");
		
		mCalibrationSeekBar = (CalibrationSeekBar) findViewById(R.id.calibrationSeekBar);
		
		mCalibrationSeekBar.setMax(150);
		mCalibrationSeekBar.setUnit(0.5f);
		mCalibrationSeekBar.setOnValueChangeListener(new CalibrationSeekBar.OnValueChangeListener() {
			@Override
			public void onValueChange(float value) {
				mWeight = value;
				// The text shows the raw float with a kg suffix, for example 12.5 becomes
				// "12.5kg".
				mWeightTextView.setText(value + "kg");
			}
		});
		
		mGenderView = (TextView) findViewById(R.id.gender);
		findViewById(R.id.sex_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ChoiceGenderActivity.launch(getActivity(), mGender, REQUEST_CODE_CHOICE_GENDER, true);
			}
		});
		mDoneButton = (Button) findViewById(R.id.done);
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				done();
			}
		});
	}
	
	/**
	 * Each check shows its own toast and returns at the first failure, so only one problem is
	 * reported per tap.
	 */
	private void done() {
		if(mDefaultPetBreedBean == null) {
			ToastUtils.show(getContext(), "请选择狗狗品种");
			return;
		}
		
		if(mGender == 0) {
			ToastUtils.show(getContext(), "请选择狗狗性别");
			return;
		}
		
		// A month passes if it is exactly 1000 or between 3 and 12 inclusive. For example, -1
		// (unset) fails, 2 fails, 12 passes and 1000 passes.
		if(mDefaultMonth != 1000 && (mDefaultMonth < 3 || mDefaultMonth > 12)) {
			ToastUtils.show(getContext(), "请选择狗狗年龄");
			return;
		}
		
		if(mWeight <= 0.0f) {
			ToastUtils.show(getContext(), "请选择狗狗体重");
			return;
		}
		
		// The request carries the breed id, gender and month, but not mWeight. The weight only
		// travels to the result screen. The returned controller is kept so that the dialog's
		// dismiss listener can cancel it.
		mLastController = FindController.getInstance().weightTest(getLoginAccount(), 1, mDefaultPetBreedBean.id,
				mGender, mDefaultMonth, new Listener<WeightTestBean>() {
					
					@Override
					public void onStart(Controller controller) {
						// The request can finish after the activity is gone. Each callback checks
						// getContext() before touching the UI.
						if(getContext() != null) {
							mMaterialDialog = new MaterialDialog.Builder(getContext()).content("正在处理中,请稍候...")
									.dismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
									    	// This listener also runs when onComplete or onFail
									    	// dismisses the dialog, so it cancels and clears
									    	// mLastController in those cases too.
									    	if(mLastController!=null){
									    		mLastController.cancelController();
									    		mLastController = null;
									    	}
										}
									}).progress(true, 0).show();
						}
					}
					
					@Override
					public void onComplete(Controller controller, WeightTestBean result, Object... extras) {
						if(getContext() != null) {
							if(mMaterialDialog != null && mMaterialDialog.isShowing()) {
								mMaterialDialog.dismiss();
							}

							// Passes the breed name, the local seek bar weight and the server's
							// WeightTestBean, which the result screen needs to classify the
							// weight.
							WeightManagerResultActivity.launch(getActivity(), mDefaultPetBreedBean.name, mWeight, result);
						}
					}
					
					@Override
					public void onFail(Controller controller, ClientException e) {
						if(getContext() != null) {
							if(mMaterialDialog != null && mMaterialDialog.isShowing()) {
								mMaterialDialog.dismiss();
							}
							ToastUtils.show(getContext(), e.getDetail());
						}
					}
				});
	}
	
	private void initTitleBar() {
		mTitleBar = (TitleBar) findViewById(R.id.titleBar);
		mTitleBar.setLeftViewIsBack();
		mTitleBar.setTitleView("体重测试");
		mTitleBar.setRightViewIsGone();
		mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Replies that are cancelled, lack data, or carry a null "result" bean leave the previous
		// breed selection unchanged.
		if(requestCode == REQUEST_CODE_CHOICE_BREED && resultCode == RESULT_OK && data != null) {
			PetBreedBean petBreedBean = (PetBreedBean) data.getSerializableExtra("result");
			if(petBreedBean != null) {
				mDefaultPetBreedBean = petBreedBean;
				mBreedTextView.setText(mDefaultPetBreedBean.name);
			}
		} else if(requestCode == REQUEST_CODE_CHOICE_GENDER && resultCode == RESULT_OK && data != null) {
			// A missing extra yields 0, which keeps done() blocked. A value other than 1 or 2 is
			// stored but leaves the old label in place.
			mGender = data.getIntExtra("result_gender", 0);
			if(mGender == 1) {
				mGenderView.setText("GG");
			} else if(mGender == 2) {
				mGenderView.setText("MM");
			}
		}
	}
}
