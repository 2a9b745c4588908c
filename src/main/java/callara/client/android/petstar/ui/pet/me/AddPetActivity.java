/*
 * Collects a new pet's avatar, name, gender, breed and birthday, then submits them through
 * PetController. Picking an image stores its path and starts an upload right away, and the upload
 * key it returns is sent with the pet. The breed comes back from PetBreedChoiceOneActivity through
 * onActivityResult, and the birthday comes from a lazily created ChoiceDayWindow. The confirm
 * button runs addPet, which checks every field, shows a blocking progress dialog and tracks the
 * request in mLastController so that dismissing the dialog or finishing the screen cancels it.
 * Launch extras control the skip button, the back-key prompt, the result code and the follow-up
 * recommendation screen.
 */
package callara.client.android.petstar.ui.pet.me;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.UploadController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.login.RecommendUserActivity;
import callara.client.android.petstar.ui.publicview.ChoiceDayWindow;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.ValidationUtils;
import callara.client.android.utils.android.ScreenUtils;

public class AddPetActivity extends PetstarActivity {

    /**
     * Matched in onActivityResult to tell the breed picker's result apart from other results this
     * activity receives.
     */
    private static final int REQUEST_CODE_CHOICE_BREED = 12289;

    private TitleBar mTitleBar;

    private SimpleDraweeView mProfileImageView;

    private EditText mPetNameEditText;

    private TextView mChoiceBreedTextView;
    private TextView mChoiceBirthDayTextView;

    private ChoiceDayWindow mChoiceDayWindow;

    private ImageView mGirlView;
    private ImageView mBoyView;

    /**
     * Uses the same values as setGenderOnClick, 1 for boy and 2 for girl, so an untouched form
     * submits 1.
     */
    private int mGender = 1;

    /**
     * Set only by onChoiceImage, and addPet refuses to submit while it is empty.
     */
    private String mPhotoFilePath = null;
    /**
     * Starts at 0, so addPet refuses a pet until a breed is chosen in the picker.
     */
    private int mBreedId = 0;
    /**
     * Start at today's date in onCreate and are replaced by the date window; addPet joins them
     * into the birthday string.
     */
    private int mCurrentYear;
    private int mCurrentMonth;
    private int mCurrentDay;

    /**
     * Holds the pending addPet request so that a second submit, dismissing the dialog or finish()
     * can cancel it.
     */
    private Controller mLastController;

    /**
     * Zero or less means no upload has started yet, or the last one was reported failed; addPet
     * and onFail both rely on this.
     */
    private long mUploadKey;

    private MaterialDialog mMaterialDialog;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AddPetActivity.class));
        }
    }

    /**
     * Passing false shows a plain back button instead of "skip" and turns off both the back-key
     * prompt and the follow-up recommendation screen.
     */
    public static void launch(Activity activity, boolean isShowTipAndRecommentUser) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AddPetActivity.class).putExtra("isShowTipAndRecommentUser", isShowTipAndRecommentUser));
        }
    }

    /**
     * The caller gets RESULT_OK with a "completeTask" extra only after the pet is added.
     */
    public static void launchCompleteTask(Activity activity, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, AddPetActivity.class).putExtra("completeTask", true), requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pet_info);

        initTitleBar();

        mProfileImageView = (SimpleDraweeView) findViewById(R.id.profile_image);
        mPetNameEditText = (EditText) findViewById(R.id.petname_edit);
        mChoiceBreedTextView = (TextView) findViewById(R.id.choice_breed);
        mChoiceBirthDayTextView = (TextView) findViewById(R.id.choice_birthday);

        mGirlView = (ImageView) findViewById(R.id.girl_icon);
        mBoyView = (ImageView) findViewById(R.id.boy_icon);
        findViewById(R.id.girl_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGenderOnClick(false);
            }
        });
        findViewById(R.id.boy_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGenderOnClick(true);
            }
        });

        mProfileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarActionMenu();
            }
        });
        findViewById(R.id.breed_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PetBreedChoiceOneActivity.launch(getActivity(), REQUEST_CODE_CHOICE_BREED);
            }
        });

        // The date shown starts as today, so the date check in addPet passes unless the window
        // reports a zero part. Parts are not zero-padded, so month 3 and day 7 end in "-3-7".
        long currentTime = System.currentTimeMillis();
        mCurrentYear = TimeUtils.getYear(currentTime);
        mCurrentMonth = TimeUtils.getMonth(currentTime);
        mCurrentDay = TimeUtils.getDay(currentTime);
        mChoiceBirthDayTextView.setText(mCurrentYear + "-" + mCurrentMonth + "-" + mCurrentDay);
        findViewById(R.id.birthday_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Created on first tap and reused afterwards; each show passes the current date so
                // the window opens on the last choice.
                if (mChoiceDayWindow == null) {
                    mChoiceDayWindow = new ChoiceDayWindow(AddPetActivity.this);
                    mChoiceDayWindow.setOnChoiceDayListener(new ChoiceDayWindow.OnChoiceDayListener() {
                        @Override
                        public void onChoice(int year, int month, int day) {
                            mCurrentYear = year;
                            mCurrentMonth = month;
                            mCurrentDay = day;
                            mChoiceBirthDayTextView.setText(mCurrentYear + "-" + mCurrentMonth + "-" + mCurrentDay);
                        }
                    });
                }
                mChoiceDayWindow.show(mTitleBar, mCurrentYear, mCurrentMonth, mCurrentDay);
            }
        });

        // Uses the same 32 limit as the length check in addPet.
        EditTextUtil.autoLimitLength(mPetNameEditText, 32);

        getKeyBordHeight();
    }

    /**
     * Only listens when no keyboard height is stored yet, and it saves the height the first time
     * the keyboard opens on the name field.
     */
    private void getKeyBordHeight() {
        if (BaseApplication.getSoftKeyBoardHeight(getContext()) <= 0) {
            KeyBoardUtils.listenKeyBoard(mPetNameEditText, new KeyBoardUtils.OnKeyBoardListener() {
                @Override
                public void onKeyBoardShow(int keyBoardHeight) {
                    // Heights of 200 or less are ignored, and a value is written only when it
                    // differs from the stored one.
                    if (keyBoardHeight > 200) {
                        if (BaseApplication.getSoftKeyBoardHeight(getContext()) != keyBoardHeight) {
                            BaseApplication.saveSoftKeyBoardHeight(getContext(), keyBoardHeight);
                        }
                    }
                }

                @Override
                public void onKeyBoardHide() {
                }
            });
        }
    }

    /**
     * Stores the gender code and lights the chosen icon while greying the other.
     */
    private void setGenderOnClick(boolean isBoy) {
        if (isBoy) {
            mGender = 1;
            mBoyView.setBackgroundResource(R.drawable.icon_pet_boy_light);
            mGirlView.setBackgroundResource(R.drawable.icon_pet_sex_grey);
        } else {
            //点击了小女孩
            mGender = 2;
            mBoyView.setBackgroundResource(R.drawable.icon_pet_sex_grey);
            mGirlView.setBackgroundResource(R.drawable.icon_pet_girl_light);
        }
    }

    @Override
    public void finish() {
        // Cancels any pending request and removes the keyboard listener and the keyboard, so no
        // callback reaches a closed screen.
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
        }
        KeyBoardUtils.clearKeyBoardListener(mPetNameEditText);
        if (mPetNameEditText != null) {
            KeyBoardUtils.hideSoftInput(getContext(), mPetNameEditText);
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setTitleView("添加宠物");
        mTitleBar.setRightView("确定");

        // With no extra this defaults to true, so the plain launch(Activity) shows "skip" and asks
        // before leaving.
        if (getIntent().getBooleanExtra("isShowTipAndRecommentUser", true)) {
            mTitleBar.setLeftView("跳过");
            mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMobclickAgentEvent("addpet_skip");
                    backToHome();
                }
            });
        } else {
            mTitleBar.setLeftViewIsBack();
            mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPet();
            }
        });
    }

    /**
     * Checks the fields in order (avatar, name, breed, birthday) and stops at the first failure
     * with a toast. Otherwise it shows the progress dialog and sends the request. The return value
     * tells only whether the request was sent.
     */
    private boolean addPet() {
        if (TextUtils.isEmpty(mPhotoFilePath)) {
            ToastUtils.show(getContext(), "请添加宠物头像");
            return false;
        }

        String name = mPetNameEditText.getText().toString().trim();

        // The result is checked against 1..32, the same bound EditTextUtil.autoLimitLength applies
        // while typing.
        int length = EditTextUtil.calculateLength(name, true);

        if (ValidationUtils.isEmpty(name)) {
            ToastUtils.show(getContext(), "请添加宠物昵称");
            return false;
        } else if (length > 32 || length <= 0) {
            ToastUtils.show(getContext(), "昵称长度不符合要求");
            return false;
        }

        if (mBreedId <= 0) {
            ToastUtils.show(getContext(), "请为您的宠物选择一个品种");
            return false;
        }

        if (mCurrentYear == 0 || mCurrentMonth == 0 || mCurrentDay == 0) {
            ToastUtils.show(getContext(), "请给宠物选择一个出生年月日");
            return false;
        }


        String brithDay = "";

        if (mCurrentYear != 0 && mCurrentMonth != 0 && mCurrentDay != 0) {
            brithDay = mCurrentYear + "-" + mCurrentMonth + "-" + mCurrentDay;
        }

        // The dialog is indeterminate. Dismissing it cancels the pending request and clears
        // mLastController.
        mMaterialDialog = new MaterialDialog.Builder(getContext())
                .content("正在操作中,请稍候...")
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mLastController != null) {
                            mLastController.cancelController();
                            mLastController = null;
                        }
                    }
                })
                .progress(true, 0)
                .show();

        // Starts an upload if none has started, or if onFail cleared the key after an image upload
        // failure.
        if (mUploadKey <= 0) {
            uploadPhoto();
        }

        // Cancels an earlier request still in flight, so only the newest submit can call back.
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mLastController = PetController.getInstance().addPet(getLoginAccount(), name, mUploadKey, mGender, mBreedId, brithDay, new Listener<Boolean>() {
            @Override
            public void onComplete(Controller controller, Boolean aBoolean, Object... more) {
                if (mMaterialDialog != null) {
                    mMaterialDialog.dismiss();
                }
                // Set only by launchCompleteTask; the result is set before finish() so the caller
                // receives it.
                if (getIntent().getBooleanExtra("completeTask", false)) {
                    Intent intent = new Intent();
                    intent.putExtra("completeTask", true);
                    setResult(Activity.RESULT_OK, intent);
                }
                // The default here is false, unlike in initTitleBar and onKeyDown, so the
                // recommendation screen opens only when the extra was passed as true.
                if (getIntent().getBooleanExtra("isShowTipAndRecommentUser", false)) {
                    RecommendUserActivity.launch(getActivity());
                }
                finish();
            }

            @Override
            public void onFail(Controller controller, ClientException e) {
                if (mMaterialDialog != null) {
                    mMaterialDialog.dismiss();
                }
                // On an image upload failure the key is cleared, so the next submit uploads the
                // photo again; other failures show the server's detail text.
                if (ClientException.isImageUploadFailException(e)) {
                    mUploadKey = 0;
                    ToastUtils.show(getContext(), "头像上传失败");
                } else {
                    ToastUtils.show(getContext(), e.getDetail());
                }
            }

        });
        return true;
    }

    /**
     * Stores the key returned by UploadController; with no chosen photo the key keeps its old
     * value.
     */
    private void uploadPhoto() {
        if (!TextUtils.isEmpty(mPhotoFilePath)) {
            mUploadKey = UploadController.getInstance().uploadFile(getLoginAccount(), 1, mPhotoFilePath, 0L);
        }
    }

    @Override
    protected void onChoiceImage(Uri uri) {
        if (uri != null) {
            // The path is kept for the check in addPet, and the upload starts right away so a key
            // is usually ready by submit time.
            mPhotoFilePath = uri.getPath();
            uploadPhoto();

            // Decodes the image at 64dp square, and setOldController lets the view reuse its
            // current controller.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64.0F), ScreenUtils.dp2px(getContext(), 64.0F))).setProgressiveRenderingEnabled(true).build();

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(mProfileImageView.getController()).build();

            mProfileImageView.setController(controller);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the breed picker is handled; it reads the PetBreedBean
        // under "result" and sets both the label and mBreedId.
        if (requestCode == REQUEST_CODE_CHOICE_BREED && resultCode == Activity.RESULT_OK) {
            PetBreedBean breed = (PetBreedBean) data.getSerializableExtra("result");
            mChoiceBreedTextView.setText(breed.name);
            mBreedId = breed.id;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the skip flow is active (the default), back opens the skip prompt and consumes the
        // key instead of closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && getIntent().getBooleanExtra("isShowTipAndRecommentUser", true)) {
            backToHome();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void backToHome() {
        // The positive button only closes the dialog, while "skip" finishes the activity.
        new MaterialDialog.Builder(this).title("温馨提示").content("跳过此环节可在个人主页”添加宠物“中再次添加").positiveText("继续添加").negativeText("跳过").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog materialDialog) {
                super.onNegative(materialDialog);
                finish();
            }
        }).show();
    }

}
