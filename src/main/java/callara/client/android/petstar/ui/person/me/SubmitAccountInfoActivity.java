/*
 * Collects the owner profile (avatar, nickname, gender and city) that completes a sign-up, checks
 * it, and sends one registration request. The two launch overloads pack the sign-up values into
 * Intent extras; onCreate reads them back, closes at once on a register type outside 1 to 4, wires
 * the views, and registers on the common event bus so a LocationChangeEvent can fill in the city.
 * Choosing an avatar uploads it straight away and keeps the returned key; register() reuses that
 * key, keeps at most one request running through mLastController, and on success opens
 * MainActivity, plus AddPetActivity when isClickAddPet is set. Three completion flags only change
 * the add-pet button background, while checkBeforRegister repeats the real checks and shows a
 * toast for the first one that fails.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.UploadController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.LocationChangeEvent;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.ValidationUtils;
import callara.client.android.utils.android.ActivitiesHelper;
import callara.client.android.utils.android.ScreenUtils;

import java.io.File;

public class SubmitAccountInfoActivity extends PetstarActivity {
    /**
     * Request code for the city picker; onActivityResult reads a location only when both this code
     * and RESULT_OK match.
     */
    private static final int REQUEST_CODE_CHOICE_CITY = 0x3001;
    /**
     * Read from the "registerType" extra; -1 when missing. The phone-number launch always puts 1
     * here, and only type 1 gets the phone, verify code and password checks.
     */
    private int mRegisterType;
    private String mUserName;
    private String mPassWord;
    private String mToken;
    private String mNickName;
    /**
     * Holds 1 for the boy icon and 2 for the girl icon once setGenderOnClick has run; any other
     * incoming value ends up stored as 2.
     */
    private int mGender;
    private String mVerifyCode;
    private String mCountryCode;
    private long mExpireTime;
    private String mIcon;

    private TitleBar mTitleBar;
    private SimpleDraweeView mProfileImageView;
    private EditText mNickNameEditText;
    private ImageView mSexGirlRadioButton;
    private ImageView mSexBoyRadioButton;
    private Button mRegisterDoneButton;
    private Button mAddPetButton;
    private TextView mChoiceCityButton;
    private RelativeLayout mChoiceCityLayout;
    private ClientLocation mCurrentLocation;

    private String mPhotoFilePath = null;
    private Controller mLastController;
    /**
     * Key returned by UploadController for the avatar; 0 or less means no upload has been started,
     * and an image-upload failure resets it to 0 so the next register() uploads again.
     */
    private long mUploadKey;
    /**
     * Read by the success callback to decide whether AddPetActivity opens after MainActivity; set
     * before register() and cleared when register() returns false.
     */
    private boolean isClickAddPet = false;
    private MaterialDialog mMaterialDialog;
    /**
     * These three flags only pick the add-pet button background in setCompleteButtonBg;
     * registration itself is gated by checkBeforRegister.
     */
    private boolean isPhotoPathComplete;
    private boolean isNickNameComplete;
    private boolean isLocationComplete;

    /**
     * Carries a caller-chosen register type with a token, expiry, nickname, gender and icon, but
     * no password or verify code.
     */
    public static void launch(Activity activity, int registerType, String userName, String
            token,long expireTime,
                              String nickName, int gender, String icon) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, SubmitAccountInfoActivity.class)
                    .putExtra("registerType", registerType)
                    .putExtra("userName", userName)
                    .putExtra("token", token)
                    .putExtra("expireTime",expireTime)
                    .putExtra("nickName", nickName)
                    .putExtra("gender", gender)
                    .putExtra("icon", icon));
        }
    }

    /**
     * Phone-number sign-up: the type is fixed to 1 and no nickname, gender, token or icon is sent,
     * so onCreate reads gender -1 and token null.
     */
    public static void launch(Activity activity, String userName, String
            passWord, String verifyCode) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, SubmitAccountInfoActivity.class)
                    .putExtra("registerType", 1)
                    .putExtra("userName", userName)
                    .putExtra("passWord", passWord)
                    .putExtra("verifyCode", verifyCode));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_person_info);
        // The -1 default makes a missing "registerType" fail the 1..4 range check below.
        mRegisterType = getIntent().getIntExtra("registerType", -1);
        mUserName = getIntent().getStringExtra("userName");
        mPassWord = getIntent().getStringExtra("passWord");
        mVerifyCode = getIntent().getStringExtra("verifyCode");
        mNickName = getIntent().getStringExtra("nickName");
        mGender = getIntent().getIntExtra("gender", -1);
        mToken = getIntent().getStringExtra("token");
        mExpireTime = getIntent().getLongExtra("expireTime", -1);
        mCountryCode = getIntent().getStringExtra("countryCode");
        mIcon = getIntent().getStringExtra("icon");
        // The country code is always "86", whatever the "countryCode" extra held.
        mCountryCode = "86";

        // For example, type 0 or 5 finishes right away and skips all view setup and listeners.
        if (mRegisterType < 1 || mRegisterType > 4) {
            finish();
        } else {
            initTitleBar();
            mProfileImageView = (SimpleDraweeView) findViewById(R.id.profile_image);
            mNickNameEditText = (EditText) findViewById(R.id.nickname_edit);
            mSexGirlRadioButton = (ImageView) findViewById(R.id.sex_girl);
            mSexBoyRadioButton = (ImageView) findViewById(R.id.sex_boy);
            mRegisterDoneButton = (Button) findViewById(R.id.register_done_button);
            mAddPetButton = (Button) findViewById(R.id.add_pet_button);
            mChoiceCityButton = (TextView) findViewById(R.id.choice_city);
            mChoiceCityLayout = (RelativeLayout) findViewById(R.id.choice_city_layout);
            // A nickname passed in counts as complete for the button background, and the cursor is
            // placed after its last character.
            if (!TextUtils.isEmpty(mNickName)) {
                mNickNameEditText.setText(mNickName);
                mNickNameEditText.setSelection(mNickName.length());
                isNickNameComplete = true;
            }
            // With the phone launch mGender is -1, which takes the else branch, so the girl icon
            // is lit and mGender becomes 2.
            setGenderOnClick(mGender);
            setOnListener();
            // Registered as sticky, so a LocationChangeEvent posted earlier as a sticky event can
            // reach onEventMainThread without waiting for a new one.
            EventBusUtil.getInstance().getCommonEventBus().registerSticky(this);
            mSexBoyRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setGenderOnClick(1);
                }
            });

            mSexGirlRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setGenderOnClick(2);
                }
            });

            // The downloaded icon goes through onChoiceImage like a picked image, so it is shown
            // and uploaded too.
            if (!TextUtils.isEmpty(mIcon)) {
                BusinessControllers.getInstance().downloadPic(getLoginAccount(), mIcon, new Listener<File>() {
                    @Override
                    public void onComplete(Controller c, File result, Object... results) {
                        // Only use the downloaded avatar if the user has not picked one yet
                        if (TextUtils.isEmpty(mPhotoFilePath)) {
                            onChoiceImage(Uri.fromFile(result));
                        }
                    }
                });
            }
            // Only needed while the nickname field can raise the keyboard, so it runs after the
            // view lookups.
            getKeyBordHeight();
        }
    }

    /**
     * 1 selects boy; every other value, -1 included, selects girl, so one icon is always lit.
     */
    private void setGenderOnClick(int gender) {
        if (gender == 1) {
            mGender = 1;
            mSexBoyRadioButton.setBackgroundResource(R.drawable.icon_boy_light);
            mSexGirlRadioButton.setBackgroundResource(R.drawable.icon_girl_grey);
        } else {
            mGender = 2;
            mSexBoyRadioButton.setBackgroundResource(R.drawable.icon_boy_grey);
            mSexGirlRadioButton.setBackgroundResource(R.drawable.icon_girl_light);
        }
    }

    private void setOnListener() {
        mChoiceCityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current location to the picker; the chosen one comes back through
                // onActivityResult with this request code.
                EditLocationActivity.launch(getActivity(), mCurrentLocation, REQUEST_CODE_CHOICE_CITY);
            }
        });
        mProfileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarActionMenu();
            }
        });

        mRegisterDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt shows only after validation passes; both buttons call register(), and
                // the positive one also asks for the add-pet screen after sign-up.
                if (checkBeforRegister()) {
                    new MaterialDialog.Builder(SubmitAccountInfoActivity.this)
                            .title("温馨提示")
                            .content("现在添加宠物可免费获得宠币，宠币可以免费兑换礼品。")
                            .positiveText("确定")
                            .negativeText("取消")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    super.onNegative(dialog);
                                    register();
                                }

                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    super.onPositive(dialog);
                                    // Set before register() because the success callback reads it;
                                    // cleared when register() returns false, which happens only
                                    // when its own checks fail.
                                    isClickAddPet = true;
                                    if (!register()) {
                                        isClickAddPet = false;
                                    }
                                }
                            })
                            .show();
                }
            }
        });

        mAddPetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the dialog's positive button, but with no prompt.
                isClickAddPet = true;
                if (!register()) {
                    isClickAddPet = false;
                }
            }
        });
        // Caps the nickname at 32 units as counted by EditTextUtil and refreshes the flag on each
        // change; for example, nowlength 0 after clearing the field marks it incomplete.
        EditTextUtil.autoLimitLength(mNickNameEditText, 32, new EditTextUtil.OnLimitLengthListener() {
            @Override
            public void limit(long maxlength, long nowlength) {
                if (nowlength <= maxlength && nowlength > 0) {
                    isNickNameComplete = true;
                } else {
                    isNickNameComplete = false;
                }
                setCompleteButtonBg();
            }
        });
    }

    /**
     * Measures the soft keyboard height only while none has been saved, that is while the stored
     * value is 0 or less.
     */
    private void getKeyBordHeight() {
        int keyBordHeight = BaseApplication.getSoftKeyBoardHeight(getContext());
        if (keyBordHeight <= 0) {
            KeyBoardUtils.listenKeyBoard(mNickNameEditText, new KeyBoardUtils.OnKeyBoardListener() {
                @Override
                public void onKeyBoardShow(int keyBoardHeight) {
                    // Heights of 200 or less are ignored; for example, 180 is never saved, while
                    // 620 is saved unless it already matches the stored value.
                    if (keyBoardHeight > 200 && BaseApplication.getSoftKeyBoardHeight(getContext()) != keyBoardHeight) {
                        BaseApplication.saveSoftKeyBoardHeight(getContext(), keyBoardHeight);
                    }
                }

                @Override
                public void onKeyBoardHide() {
                }
            });
        }
    }

    /**
     * Cancels any pending request, hides the keyboard and drops both listeners so no callback
     * reaches this activity after it closes.
     */
    @Override
    public void finish() {
        super.finish();
        // Also guards the early finish from onCreate, where no request was made.
        if (mLastController != null) {
            mLastController.cancelController();
        }
        if (mNickNameEditText != null) {
            KeyBoardUtils.hideSoftInput(getContext(), mNickNameEditText);
        }
        KeyBoardUtils.clearKeyBoardListener(mNickNameEditText);
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    /**
     * Called by the event bus on the main thread; stores the new location, then refreshes the city
     * label.
     */
    public void onEventMainThread(LocationChangeEvent locationChangeEvent) {
        initGpsLocationData(locationChangeEvent);
        refreshCityView();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("主人资料");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * A null event leaves the location and the completion flag as they were.
     */
    private void initGpsLocationData(LocationChangeEvent locationChangeEvent) {
        if (locationChangeEvent != null) {
            mCurrentLocation = locationChangeEvent.clientLocation;
            isLocationComplete = true;
            setCompleteButtonBg();
        }
    }

    private void refreshCityView() {
        if (mCurrentLocation != null) {
            // The label shows the province name, a space, then the city name.
            mChoiceCityButton.setText(mCurrentLocation.provinceName + " " + mCurrentLocation.cityName);
        }
    }

    /**
     * Checks run in this order: avatar path, empty nickname, nickname length 1 to 32, city, user
     * name, and for type 1 the phone number, a 4-character verify code, a non-empty password and a
     * password of 6 to 16 characters; the first failure shows its toast and returns false, so a
     * 33-unit nickname stops at the length message.
     */
    private boolean checkBeforRegister() {
        boolean passCheck = false;
        if (TextUtils.isEmpty(mPhotoFilePath)) {
            ToastUtils.show(getContext(), "请添加主人头像");
        } else {
            String nickName = this.mNickNameEditText.getText().toString().trim();
            int nickNameLength = EditTextUtil.calculateLength(nickName, true);
            if (ValidationUtils.isEmpty(nickName)) {
                ToastUtils.show(getContext(), "请添加主人昵称");
            } else {
                if (nickNameLength > 32 || nickNameLength <= 0) {
                    ToastUtils.show(getContext(), "昵称长度不符合要求");
                } else {
                    if (mCurrentLocation == null) {
                        ToastUtils.show(getContext(), "请选择所在的城市");
                    } else {
                        if (ValidationUtils.isEmpty(mUserName)) {
                            ToastUtils.show(getContext(), "用户名不能为空");
                        } else {
                            passCheck = true;
                            if (mRegisterType == 1) {
                                if (!ValidationUtils.isChinaMobileNumberValidation(mUserName)) {
                                    ToastUtils.show(getContext(), "请填写正确的手机号");
                                    passCheck = false;
                                } else if (!ValidationUtils.length(String.valueOf(mVerifyCode), 4, 4)) {
                                    ToastUtils.show(getContext(), "请填写正确的验证码");
                                    passCheck = false;
                                } else if (ValidationUtils.isEmpty(mPassWord)) {
                                    ToastUtils.show(getContext(), "密码不能为空");
                                    passCheck = false;
                                } else if (!ValidationUtils.length(mPassWord, 6, 16)) {
                                    ToastUtils.show(getContext(), "密码长度不符合要求");
                                    passCheck = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return passCheck;
    }


    /**
     * Returns true once the request has been sent, not when registration succeeds; the outcome
     * arrives through the listener below.
     */
    private boolean register() {
        boolean passCheck = false;
        if (!checkBeforRegister()) {
            passCheck = false;
        } else {
            String nickName = this.mNickNameEditText.getText().toString().trim();
            // Dismissing this progress dialog cancels and clears the running request, so closing
            // it stops the registration.
            mMaterialDialog = new MaterialDialog.Builder(getContext())
                    .content("正在注册中,请稍候...").dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (mLastController != null) {
                                mLastController.cancelController();
                                mLastController = null;
                            }
                        }
                    }).progress(true, 0).show();
            // Starts the avatar upload only when no key is held yet; onChoiceImage usually starts
            // it first.
            if (mUploadKey <= 0) {
                uploadPhoto();
            }

            // Cancels an earlier request so only one is ever in flight.
            if (mLastController != null) {
                mLastController.cancelController();
            }
            // Sends both the nickname extra and the trimmed text typed by the user; the city id
            // falls back to 0 when no location is set.
            mLastController = UserController.getInstance().register(Account.newAccount(0L),
                    mRegisterType,
                    mUserName,
                    this.mPassWord, mToken, mExpireTime, mNickName,
                    this.mVerifyCode,
                    mCountryCode, nickName, mUploadKey,
                    mGender,
                    mCurrentLocation != null ? mCurrentLocation.cityId : 0,
                    new Listener<Boolean>() {
                        @Override
                        public void onComplete(Controller controller, Boolean result, Object... attach) {
                            if (mMaterialDialog != null) {
                                mMaterialDialog.dismiss();
                            }
                            // Both branches open MainActivity and close every other activity
                            // except MainActivity; the add-pet branch then also opens
                            // AddPetActivity with true.
                            if (isClickAddPet) {
                                MainActivity.launch(getActivity());
                                ActivitiesHelper.getInstance().closeExcept(MainActivity.class);
                                AddPetActivity.launch(getActivity(), true);
                            } else {
                                MainActivity.launch(getActivity());
                                ActivitiesHelper.getInstance().closeExcept(MainActivity.class);
                            }
                        }

                        @Override
                        public void onFail(Controller controller, ClientException error) {
                            if (mMaterialDialog != null) {
                                mMaterialDialog.dismiss();
                            }
                            // After an image-upload failure the key is reset to 0, so the next
                            // attempt uploads the file again; an HttpException shows its own
                            // detail text, and any other error shows a general failure message.
                            if (ClientException.isImageUploadFailException(error)) {
                                mUploadKey = 0;
                                ToastUtils.show(getContext(), "头像上传失败");
                            } else if (error instanceof HttpException) {
                                ToastUtils.show(getContext(), error.getDetail());
                            } else {
                                ToastUtils.show(getContext(), "注册失败");
                            }
                        }
                    });

            passCheck = true;
        }
        return passCheck;
    }

    /**
     * Does nothing when no avatar path is set; otherwise it replaces mUploadKey with the key for a
     * new upload of that file.
     */
    private void uploadPhoto() {
        if (!TextUtils.isEmpty(mPhotoFilePath)) {
            mUploadKey = UploadController.getInstance().uploadFile(getLoginAccount(),
                    1,
                    mPhotoFilePath, 0);
        }
    }

    @Override
    protected void onChoiceImage(Uri data) {
        if (data != null) {
            mPhotoFilePath = data.getPath();
            uploadPhoto();
            ImageRequest imageRequest =
                    ImageRequestBuilder
                            .newBuilderWithSource(data)
                            .setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64), ScreenUtils.dp2px(getContext(), 64)))
                            .setProgressiveRenderingEnabled(true)
                            .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(mProfileImageView.getController())
                    .build();
            mProfileImageView.setController(controller);
            // Marked complete only for a non-null URI; a null URI leaves the path, flag and key as
            // they were.
            isPhotoPathComplete = true;
            setCompleteButtonBg();
        }
    }

    /**
     * The selector background appears only when location, nickname and photo are all complete;
     * otherwise the pressed-style background is used.
     */
    private void setCompleteButtonBg() {
        if (isLocationComplete && isNickNameComplete && isPhotoPathComplete) {
            mAddPetButton.setBackgroundResource(R.drawable.corners_vi_button_selector);
        } else {
            mAddPetButton.setBackgroundResource(R.drawable.corners_vi_background_pressed);
        }
    }

    /**
     * Only a successful city pick is handled; the chosen location comes back as the
     * "clientLocation" serializable extra and updates both the flag and the label.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOICE_CITY && resultCode == Activity.RESULT_OK) {
            mCurrentLocation = (ClientLocation) data.getSerializableExtra("clientLocation");
            isLocationComplete = true;
            setCompleteButtonBg();
            refreshCityView();
        }
    }
}
