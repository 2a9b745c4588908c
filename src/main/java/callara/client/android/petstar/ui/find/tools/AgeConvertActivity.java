/*
 * Collects a pet kind, a body size for dogs, and an age from popup pickers, then asks
 * FindController for the matching human age and opens the result screen. The picker choices are
 * kept as integer indexes in shared fields. Those indexes seed the next popup and feed both
 * validation and the request, while the label texts shown in the views are what is handed on for
 * display. A progress dialog covers the request, and dismissing it cancels the stored controller.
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

import callara.client.android.library.bean.AgeConvertBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.ChoicePetAgeWindow;
import callara.client.android.petstar.ui.publicview.ChoicePetWeightWindow;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.android.AndroidUtils;

public class AgeConvertActivity extends PetstarActivity {
    /**
     * These are the kind codes sent with the request and passed to the result screen, which treats
     * 1 as dog and 2 as cat.
     */
    public static final int PET_TYPE_DOG = 1;
    public static final int PET_TYPE_CAT = 2;
    private MaterialDialog mMaterialDialog;
    /**
     * Handle of the running request, kept so the dialog's dismiss listener can cancel it; it is
     * null when no request is pending.
     */
    private Controller mLastController;

    private TitleBar mTitleBar;
    private TextView mDogChoiceView;
    private TextView mCatChoiceView;
    private TextView mDogWeightTextView;
    private TextView mDogAgeTextView;
    private TextView mCatAgeTextView;
    private Button mDoneButton;
    /**
     * Picker indexes, where 0 means nothing chosen yet; the done button refuses to proceed while a
     * required one is 0. Each is also passed back to its popup so it reopens at the last choice.
     */
    private int mDefaultDogWeight;
    private int mDefaultDogMonth;
    private int mDefaultCatMonth;
    /**
     * Starts as dog, so the dog checks apply until the cat label is tapped.
     */
    private int mPetType = PET_TYPE_DOG;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AgeConvertActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_age_convert);

        initTitleBar();

        mDogChoiceView = (TextView) findViewById(R.id.dog);
        mCatChoiceView = (TextView) findViewById(R.id.cat);
        mDogWeightTextView = (TextView) findViewById(R.id.dog_weight_txt);
        mDogAgeTextView = (TextView) findViewById(R.id.dog_age_txt);
        mCatAgeTextView = (TextView) findViewById(R.id.cat_age_txt);
        mDoneButton = (Button) findViewById(R.id.done);
        mDogChoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching kinds only swaps the visible section and the highlight color. Earlier
                // picks of the other kind are kept, so switching back restores its prior
                // selection.
                mPetType = PET_TYPE_DOG;
                findViewById(R.id.dog_content).setVisibility(View.VISIBLE);
                findViewById(R.id.cat_content).setVisibility(View.GONE);
                mDogChoiceView.setTextColor(getResources().getColor(R.color.vi));
                mCatChoiceView.setTextColor(getResources().getColor(R.color.black));
            }
        });

        mCatChoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPetType = PET_TYPE_CAT;
                findViewById(R.id.dog_content).setVisibility(View.GONE);
                findViewById(R.id.cat_content).setVisibility(View.VISIBLE);
                mDogChoiceView.setTextColor(getResources().getColor(R.color.black));
                mCatChoiceView.setTextColor(getResources().getColor(R.color.vi));
            }
        });

        mDogWeightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChoicePetWeightWindow choicePetWeightWindow = new ChoicePetWeightWindow(getContext());
                choicePetWeightWindow.setOnChoiceWeightListener(new ChoicePetWeightWindow.OnChoiceWeightListener() {
                    @Override
                    public void onChoice(int mItem, String item) {
                        // Index and label are stored together: the index drives validation and the
                        // request, while the label is what the result screen shows.
                        mDefaultDogWeight = mItem;
                        mDogWeightTextView.setText(item);
                    }
                });
                // The popup is anchored to the title bar.
                choicePetWeightWindow.show(mTitleBar, mDefaultDogWeight);
            }
        });
        mDogAgeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChoicePetAgeWindow choiceAgeWindow = new ChoicePetAgeWindow(getContext());
                choiceAgeWindow.setOnChoiceCityListener(new ChoicePetAgeWindow.OnChoiceBirthMonthListener() {
                    @Override
                    public void onChoice(int mItem, String item) {
                        mDogAgeTextView.setText(item);
                        mDefaultDogMonth = mItem;
                    }
                });
                choiceAgeWindow.show(mTitleBar, mDefaultDogMonth);
            }
        });
        mCatAgeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChoicePetAgeWindow choiceAgeWindow = new ChoicePetAgeWindow(getContext());
                choiceAgeWindow.setOnChoiceCityListener(new ChoicePetAgeWindow.OnChoiceBirthMonthListener() {
                    @Override
                    public void onChoice(int mItem, String item) {
                        mCatAgeTextView.setText(item);
                        mDefaultCatMonth = mItem;
                    }
                });
                choiceAgeWindow.show(mTitleBar, mDefaultCatMonth);
            }
        });

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops rapid repeat taps so a double click does not start a second request.
                if (AndroidUtils.isFastDoubleClick()) {
                    return;
                }
                // Dogs need both size and age, while cats need only age. For example, a dog with
                // size index 2 and month 0 stops at the age prompt.
                if (mPetType == PET_TYPE_DOG) {
                    if (mDefaultDogWeight == 0) {
                        ToastUtils.show(getContext(), "请选择狗狗体型");
                        return;
                    } else if (mDefaultDogMonth == 0) {
                        ToastUtils.show(getContext(), "请选择狗狗年龄");
                        return;
                    }
                } else if (mPetType == PET_TYPE_CAT) {
                    if (mDefaultCatMonth == 0) {
                        ToastUtils.show(getContext(), "请选择猫咪年龄");
                        return;
                    }
                }

                // Weight is sent for cats too, holding whatever dog size was last picked, or 0;
                // the month argument is chosen by kind.
                mLastController = FindController.getInstance().ageConvert(
                        getLoginAccount(),
                        mPetType,
                        mDefaultDogWeight,
                        mPetType == PET_TYPE_DOG ? mDefaultDogMonth : mDefaultCatMonth,
                        new Listener<AgeConvertBean>() {
                            @Override
                            public void onStart(Controller controller) {
                                // Any dismissal of this dialog runs the listener, which cancels
                                // mLastController and clears it. That includes the back press and
                                // the dismiss calls in onComplete and onFail. The listener reads
                                // the field at dismissal time, after ageConvert has returned and
                                // stored the handle.
                                mMaterialDialog = new MaterialDialog.Builder(getContext())
                                        .content("正在处理中,请稍候...")
                                        .dismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {
                                                if (mLastController != null) {
                                                    mLastController.cancelController();
                                                    mLastController = null;
                                                }
                                            }
                                        })
                                        .progress(true, 0).show();
                            }

                            @Override
                            public void onComplete(Controller controller, AgeConvertBean result, Object... extras) {
                                // Skips UI work when getContext() returns null, guarding against
                                // callbacks that arrive after the screen has gone.
                                if (getContext() != null) {
                                    if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
                                        mMaterialDialog.dismiss();
                                    }
                                    // Dogs use the overload that also carries the size label; cats
                                    // use the one without it.
                                    if (mPetType == PET_TYPE_DOG) {
                                        AgeConvertResultActivity.launch(getActivity(), mPetType, mDogAgeTextView.getText().toString(), mDogWeightTextView.getText().toString(), result);
                                    } else if (mPetType == PET_TYPE_CAT) {
                                        AgeConvertResultActivity.launch(getActivity(), mPetType, mCatAgeTextView.getText().toString(), result);
                                    }
                                }
                            }

                            @Override
                            public void onFail(Controller controller, ClientException error) {
                                if (getContext() != null) {
                                    if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
                                        mMaterialDialog.dismiss();
                                    }
                                    // Shows the failure detail from the exception as a toast after
                                    // hiding the progress dialog.
                                    ToastUtils.show(getContext(), error.getDetail());
                                }
                            }
                        });
            }
        });
    }

    /**
     * Sets the title, hides the right view, and makes the left back view close the screen.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("年龄转换");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
