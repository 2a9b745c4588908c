/*
 * Binds a mobile number and a password to the logged-in account using an SMS verification code,
 * then returns the number to the caller. The user first requests a code, which locks the number
 * field and the send button and runs a countdown on the button until the count ends or the send
 * fails. Pressing the register button checks all three fields in order and, if they pass, calls
 * UserController.accountBind while a progress dialog is shown. On success the activity sets
 * RESULT_OK with the number under the extra "result" and finishes; on failure it stays open and
 * shows a toast.
 */
package callara.client.android.petstar.ui.setting.bind;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ValidationUtils;

public class BindMobileActivity extends PetstarActivity {

    /**
     * Started for a result so the caller receives the bound number in onActivityResult; a null
     * from is ignored.
     */
    public static void launch(Activity from, int requestCode) {
        if (from != null) {
            from.startActivityForResult(new Intent(from, BindMobileActivity.class), requestCode);
        }
    }

    private TitleBar mTitleBar;
    private Button mRegisterButton;
    private Button mSendVerifyButton;
    private CheckBox mChangePwdShowModeCheckBox;
    private EditText mUserNameEditText;
    private EditText mPasswordEditText;
    private EditText mVerifyEditText;
    /**
     * Clear icon for the password field; it is visible only while the password has text.
     */
    private ImageView mClearView;
    /**
     * Progress dialog for the bind request. It is created in the request's onStart and dismissed
     * in onComplete or onFail, so those callbacks rely on onStart having run first.
     */
    private MaterialDialog mMaterialDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_mobile);
        initTitleBar();
        mClearView = (ImageView) findViewById(R.id.clear);
        mRegisterButton = (Button) findViewById(R.id.register_button);
        mSendVerifyButton = (Button) findViewById(R.id.verify_button);
        mChangePwdShowModeCheckBox = (CheckBox) findViewById(R.id.change_pwd_show_mode);
        mUserNameEditText = (EditText) findViewById(R.id.username_edit);
        mPasswordEditText = (EditText) findViewById(R.id.password_edit);
        mVerifyEditText = (EditText) findViewById(R.id.verify_edit);
        mChangePwdShowModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as plain text and unchecked masks it; each branch
                // then puts the cursor back at the end of the text after the input type change.
                if (isChecked) {
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                } else {
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                }
            }
        });
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the text with the clear icon also passes through here, which hides the
                // icon again.
                if (TextUtils.isEmpty(s.toString())) {
                    mClearView.setVisibility(View.GONE);
                } else {
                    mClearView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPasswordEditText.setText("");
            }
        });
        mSendVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerifyCode();
            }
        });
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVerifyCode();
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("绑定");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void sendVerifyCode() {
        String userName = mUserNameEditText.getText().toString().trim();
        // Checks the trimmed number before requesting a code, so an invalid number only shows a
        // toast and sends nothing.
        if (!ValidationUtils.isChinaMobileNumberValidation(userName)) {
            ToastUtils.show(getContext(), "请填写正确的手机号");
        } else {
            BusinessControllers.getInstance().getVerifyCode(
                    getLoginAccount(),
                    "86",
                    mUserNameEditText.getText().toString(),
                    3,
                    new Listener<Boolean>() {

                        @Override
                        public void onStart(Controller controller) {
                            // Locks the number field and the send button before the result arrives
                            // and starts the countdown at 60; the countdown keeps going only while
                            // the button stays disabled.
                            mUserNameEditText.setEnabled(false);
                            mSendVerifyButton.setEnabled(false);
                            sendVerifyCodeButtonCountDown(60);
                        }

                        @Override
                        public void onComplete(Controller controller, Boolean result, Object... otherResults) {
                            // Keeps the button disabled so the running countdown is not cut short.
                            mSendVerifyButton.setEnabled(false);
                            ToastUtils.show(getContext(), "发送验证码成功");
                        }

                        @Override
                        public void onFail(Controller controller, ClientException error) {
                            // Re-enabling the button here makes the next countdown tick stop and
                            // switch the label to the resend text.
                            mUserNameEditText.setEnabled(true);
                            mSendVerifyButton.setEnabled(true);
                            mSendVerifyButton.setText("发送验证码");
                            ToastUtils.show(getContext(), "发送验证码失败");
                        }
                    });
        }
    }

    /**
     * Each call shows the remaining seconds and schedules the next call with one less, through the
     * two-argument runOnUiThread with 1000L. Starting from 60, the button reads 60s, then 59s and
     * so on down to 1s, and the call with 0 unlocks the number field and the button.
     */
    private void sendVerifyCodeButtonCountDown(final int downTime) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Countdown stops when it reaches zero or the button was re-enabled (e.g. after a failed send)
                if (downTime == 0 || mSendVerifyButton.isEnabled()) {
                    mUserNameEditText.setEnabled(true);
                    mSendVerifyButton.setEnabled(true);
                    mSendVerifyButton.setText("重新发送验证码");
                } else {
                    mSendVerifyButton.setText(downTime + "s");
                    sendVerifyCodeButtonCountDown(downTime - 1);
                }
            }
        }, 1000L);
    }

    private void checkVerifyCode() {
        // The checks run in a fixed order, and the first failure shows its toast and returns, so
        // each press shows at most one message.
        final String userName = mUserNameEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString().trim();
        final String verifyCode = mVerifyEditText.getText().toString().trim();

        if (ValidationUtils.isEmpty(userName)) {
            ToastUtils.show(getContext(), "用户名不能为空");
            return;
        }

        // 检查手机号码的格式
        if (!ValidationUtils.isChinaMobileNumberValidation(userName)) {
            ToastUtils.show(getContext(), "请填写正确的手机号");
            return;
        }

        if (ValidationUtils.isEmpty(password)) {
            ToastUtils.show(getContext(), "密码不能为空");
            return;
        }

        // 检查密码的长度
        if (!ValidationUtils.length(password, 6, 16)) {
            ToastUtils.show(getContext(), "密码长度不符合要求");
            return;
        }

        // The code must be all digits and pass length bounds of 4 and 4, so 1234 passes while 12a4
        // or 123 get the same toast.
        if (!ValidationUtils.isNumber(verifyCode) || !ValidationUtils.length(verifyCode, 4, 4)) {
            ToastUtils.show(getContext(), "请填写正确的验证码");
            return;
        }

        // The number is passed in two argument positions along with the code and the password,
        // with the country code 86 as in the code request.
        UserController.getInstance().accountBind(
                getLoginAccount(),
                1,
                userName,
                verifyCode,
                password,
                userName,
                "",
                0L,
                "86",
                new Listener<Boolean>() {

                    @Override
                    public void onStart(Controller controller) {
                        mMaterialDialog = new MaterialDialog.Builder(getContext())
                                .content("正在绑定中,请稍候...")
                                .progress(true, 0)
                                .show();
                    }

                    @Override
                    public void onComplete(Controller controller, Boolean result, Object... otherResults) {
                        mMaterialDialog.dismiss();
                        // Returns the trimmed number as the "result" extra, which reaches the
                        // caller under the request code given to launch.
                        Intent intent = new Intent();
                        intent.putExtra("result",userName);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onFail(Controller controller, ClientException error) {
                        mMaterialDialog.dismiss();
                        ToastUtils.show(getContext(), "绑定失败");
                    }
                });

    }

    /**
     * Back finishes without setting a result, so the caller gets the default cancelled result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
