/*
 * Lets a user reset a forgotten password by phone: they enter a mobile number, request an SMS
 * code, then submit the code with a new password. Requesting a code starts a countdown on the send
 * button. A static Timer and a static counter drive it, so a countdown still running is resumed
 * when the screen is opened again. Both network requests go through mLastController, which is
 * cancelled before each new request and when the screen finishes. MyWatcher keeps the number field
 * grouped with spaces, so every read of that field strips spaces first. On success the login
 * screen is reopened with the entered number.
 */
package callara.client.android.petstar.ui.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.account.Account;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.CToast;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ValidationUtils;
import callara.client.android.utils.android.ActivitiesHelper;
import callara.client.android.utils.android.AndroidUtils;

import java.util.Timer;
import java.util.TimerTask;

public class FindPasswordActivity extends PetstarActivity {
    /**
     * The request currently pending, either the code request or the reset. Only one is kept, and
     * each new request cancels the previous one first.
     */
    private Controller mLastController;
    private TitleBar mTitleBar;
    private Button mFindPwdButton;
    private Button mSendVerifyButton;
    private CheckBox mChangePwdShowModeCheckBox;
    private EditText mUserNameEditText;
    private EditText mPasswordEditText;
    private EditText mVerifyEditText;
    private MaterialDialog mMaterialDialog;
    private ImageView mCancleView;
    private ImageView mCancleMobileView;
    private CToast mCToast;
    /**
     * Seconds left before another code may be requested. It is static so it outlives this
     * instance, and onCreate reads it to resume a running countdown; zero or less means the send
     * button may be enabled.
     */
    private static int sDownTime = 0;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, FindPasswordActivity.class));
        }
    }

    /**
     * Shared countdown timer. Each call to sendVerifyCodeButtonCountDown cancels the old one and
     * replaces it, so at most one countdown ticks at a time.
     */
    private static Timer sTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_find_pwd);

        initTitleBar();

        mFindPwdButton = (Button) findViewById(R.id.find_pwd_button);
        mSendVerifyButton = (Button) findViewById(R.id.verify_button);
        mChangePwdShowModeCheckBox = (CheckBox) findViewById(R.id.change_pwd_show_mode);
        mUserNameEditText = (EditText) findViewById(R.id.username_edit);
        mPasswordEditText = (EditText) findViewById(R.id.password_edit);
        mVerifyEditText = (EditText) findViewById(R.id.verify_edit);
        mCancleView = (ImageView) findViewById(R.id.input_cancle);
        mCancleMobileView = (ImageView) findViewById(R.id.input_cancle_mobile);

        // A countdown is left over from an earlier instance, so show the remaining seconds and
        // keep ticking from the current value instead of starting again from 60.
        if (sDownTime > 0) {
            setVerifyButtonEnable(false, sDownTime + " S");
            sendVerifyCodeButtonCountDown(false, false);
        } else {
            setVerifyButtonEnable(true, "发送验证码");
        }
        setListener();
    }

    private void setListener() {
        mSendVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerifyCode();
            }
        });

        mFindPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVerifyCode();
            }
        });

        mChangePwdShowModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Changing the input type moves the cursor, so in both branches the selection
                    // is put back at the end of the text.
                    mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                } else {
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                }
            }
        });

        mCancleMobileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserNameEditText.setText("");
            }
        });

        mCancleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPasswordEditText.setText("");
            }
        });

        // The number field gets the space-grouping watcher, while the password field gets one that
        // filters characters.
        mUserNameEditText.addTextChangedListener(new MyWatcher());
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    mCancleView.setVisibility(View.GONE);
                } else {
                    mCancleView.setVisibility(View.VISIBLE);
                }
                // Drops every character that AndroidUtils.isChinese flags. Writing the filtered
                // text back fires this watcher again, but the second pass finds nothing to drop
                // and does not write, so there is no loop. Example: typing a flagged character
                // after "abc" turns the field back into "abc" with the cursor at 3.
                StringBuilder sb = new StringBuilder();
                boolean isChinese = false;
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    if (AndroidUtils.isChinese(c)) {
                        isChinese = true;
                    } else {
                        sb.append(c);
                    }
                }

                if (isChinese) {
                    mPasswordEditText.setText(sb.toString());
                    mPasswordEditText.setSelection(sb.toString().length());
                }
            }
        });


        mUserNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // On focus the clear button is shown only if the field holds non-blank text.
                    // Losing focus hides it in every case.
                    if (!TextUtils.isEmpty(mUserNameEditText.getText().toString().trim()))
                        mCancleMobileView.setVisibility(View.VISIBLE);
                } else {
                    mCancleMobileView.setVisibility(View.GONE);
                }
            }
        });

        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!TextUtils.isEmpty(mPasswordEditText.getText().toString().trim()))
                        mCancleView.setVisibility(View.VISIBLE);
                } else {
                    mCancleView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Cancels any request still pending when the screen closes, after the normal finish has
        // run.
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    /**
     * Sets the enabled state and the label together. Enabled uses the accent colour with the
     * normal background, and disabled uses the grey colour and grey background.
     */
    private void setVerifyButtonEnable(boolean enable, String text) {
        mSendVerifyButton.setEnabled(enable);
        mSendVerifyButton.setText(text);
        if (enable) {
            mSendVerifyButton.setTextColor(getResources().getColor(R.color.vi));
            mSendVerifyButton.setBackgroundResource(R.drawable.corners_send_verify_code_btn_bg);
        } else {
            mSendVerifyButton.setTextColor(getResources().getColor(R.color.cccccc));
            mSendVerifyButton.setBackgroundResource(R.drawable.corners_send_verify_code_btn_bg_gray);
        }

    }

    private void sendVerifyCode() {
        // Spaces inserted by MyWatcher are removed before validating, so "138 1234 5678" is
        // checked as "13812345678".
        String userName = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");
        if (!ValidationUtils.isChinaMobileNumberValidation(userName)) {
            showToast("请填写正确的手机号");
        } else {
            if (mLastController != null) {
                mLastController.cancelController();
            }
            // Sends the country code "86", the number with spaces removed and the fixed argument 2
            // along with the login account.
            mLastController = BusinessControllers.getInstance().getVerifyCode(getLoginAccount(),
                    "86", userName, 2, new Listener<Boolean>() {
                        @Override
                        public void onStart(Controller controller) {
                            // The countdown starts when the request starts, not when it succeeds,
                            // so the button is locked while the request is still pending.
                            sDownTime = 60;
                            sendVerifyCodeButtonCountDown(false, false);
                            setVerifyButtonEnable(false, sDownTime + " S");
                        }

                        @Override
                        public void onComplete(Controller controller, Boolean result, Object... otherResults) {
                            // Keeps the button disabled; the running countdown re-enables it when
                            // it reaches zero.
                            mSendVerifyButton.setEnabled(false);
                            showToast("发送验证码成功");
                        }

                        @Override
                        public void onFail(Controller controller, ClientException error) {
                            // When the failure detail is exactly that message, the countdown
                            // restarts from the current sDownTime and the button stays locked. Any
                            // other failure stops the timer on its first tick and re-enables the
                            // button so the user can retry at once.
                            if ("手机号已经被注册".equals(error.getDetail())) {
                                sendVerifyCodeButtonCountDown(false, false);
                            } else {
                                sendVerifyCodeButtonCountDown(true, true);
                            }
                            showToast(error.getDetail());
                        }
                    });
        }
    }

    /**
     * Replaces sTimer with a new timer whose task first runs after 100 milliseconds and then every
     * 1000, each time on the UI thread. With isStopTimer set, the first tick only restores the
     * send label with the given enabled state and stops. Otherwise each tick shows sDownTime and
     * then decrements it. Starting from 60, the labels run from "60 S" down to "1 S", and the tick
     * that brings the counter to 0 re-enables the button and cancels the timer.
     */
    private void sendVerifyCodeButtonCountDown(final boolean isStopTimer, final boolean isVerifyButtonEnable) {
        if (sTimer != null)
            sTimer.cancel();
        sTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isStopTimer) {
                            setVerifyButtonEnable(isVerifyButtonEnable, "发送验证码");
                            sTimer.cancel();
                        } else {
                            mSendVerifyButton.setText(sDownTime + " S");
                            sDownTime--;
                            if (sDownTime <= 0) {
                                setVerifyButtonEnable(true, "发送验证码");
                                sTimer.cancel();
                            }
                        }

                    }
                });

            }
        };
        sTimer.schedule(timerTask, 100, 1000);
    }

    /**
     * Checks the inputs in a fixed order and shows only the first problem as a toast: empty
     * number, not 11 digits once spaces are removed, invalid mobile number, empty password,
     * password outside 6 to 16 characters, or a code that is not exactly four digits. Only when
     * every check passes is the reset request sent.
     */
    private void checkVerifyCode() {
        // The trimmed number keeps its grouping spaces and is used to prefill the login screen,
        // while the stripped copy is the one validated and sent.
        final String initUserName = mUserNameEditText.getText().toString().trim();
        final String userName = initUserName.replaceAll(" ", "");
        String password = mPasswordEditText.getText().toString().trim();
        String verifyCode = mVerifyEditText.getText().toString().trim();

        if (ValidationUtils.isEmpty(userName)) {
            showToast("用户名不能为空");
        } else if (userName.length() != 11) {
            showToast("手机号码位数不对");
        } else if (!ValidationUtils.isChinaMobileNumberValidation(userName)) {
            showToast("请填写正确的手机号");
        } else if (ValidationUtils.isEmpty(password)) {
            showToast("密码不能为空");
        } else if (!ValidationUtils.length(password, 6, 16)) {
            showToast("密码必须为6-16位");
        } else if (!ValidationUtils.isNumber(verifyCode) || !ValidationUtils.length(verifyCode, 4, 4)) {
            showToast("请填写正确的验证码");
        } else {
            if (mLastController != null) {
                mLastController.cancelController();
            }
            mLastController = UserController.getInstance().findPassword(Account.newAccount(0L), userName,
                    password, verifyCode, "86", new Listener<Boolean>() {

                        @Override
                        public void onStart(Controller controller) {
                            // The dismiss listener cancels and clears the request, so dismissing
                            // the progress dialog aborts the reset. The dismiss calls in
                            // onComplete and onFail run this same listener.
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
                        }

                        @Override
                        public void onComplete(Controller controller, Boolean result, Object... otherResults) {
                            mMaterialDialog.dismiss();
                            showToast("新密码设置成功");
                            // Closes any existing login screen, opens a fresh one prefilled with
                            // the number as typed, then closes this screen.
                            ActivitiesHelper.getInstance().closeTarget(LoginActivity.class);
                            LoginActivity.launch(FindPasswordActivity.this, initUserName);
                            finish();
                        }

                        @Override
                        public void onFail(Controller controller, ClientException error) {
                            mMaterialDialog.dismiss();
                            showToast(error.getDetail());
                        }
                    });
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);

        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("修改密码");
        mTitleBar.setRightViewIsGone();
        // The back arrow in the title bar finishes the screen, which also cancels any pending
        // request.
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Hides the previous toast before showing the next one, so quickly repeated messages replace
     * each other instead of piling up. The value 2000 is the duration passed to CToast.
     */
    private void showToast(CharSequence text) {
        if (mCToast != null) {
            mCToast.hide();
        }
        mCToast = CToast.makeText(getApplicationContext(), text, 2000);
        mCToast.show();
    }

    /**
     * 将手机号格式化为 3-4-4 分组显示
     */
    class MyWatcher implements TextWatcher {

        //变化前的数据长度；变化时的数据长度
        int beforeTextLength = 0;
        /**
         * Length of the text during the change, compared with beforeTextLength to tell whether the
         * edit changed the length at all.
         */
        int onTextLength = 0;
        /**
         * Set in onTextChanged when the length changed and is over 3; afterTextChanged reformats
         * only while it is set, then clears it.
         */
        boolean isChanged = false;

        private char[] tempChar;
        int location = 0;//设置光标的位置
        private StringBuffer buffer = new StringBuffer();//用来获取输入该框的数字
        /**
         * Number of spaces in the text before the edit. After reformatting it is compared with the
         * new space count to decide how far the cursor moves.
         */
        int konggeNumberB = 0;

        public MyWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Takes a snapshot of the text before the edit, namely its length and its space count.
            // The buffer is emptied so that onTextChanged can refill it with the new text.
            beforeTextLength = s.length();

            if (buffer.length() > 0) {
                buffer.delete(0, buffer.length());
            }
            konggeNumberB = 0;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == ' ') {
                    konggeNumberB++;
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onTextLength = s.length();

            buffer.append(s.toString());

            // The !isChanged test stops a loop. The setText call in afterTextChanged re-enters
            // this watcher while isChanged is still true, so the nested pass sets it to false and
            // skips reformatting.
            if (onTextLength != beforeTextLength && onTextLength > 3 && !isChanged) {
                isChanged = true;
            } else {
                isChanged = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                mCancleMobileView.setVisibility(View.GONE);
            } else {
                mCancleMobileView.setVisibility(View.VISIBLE);
            }
            // Any edit of the number field re-enables the send button unless a countdown is
            // running.
            if (sDownTime <= 0) {
                setVerifyButtonEnable(true, "发送验证码");
            }
            if (isChanged) {
                location = mUserNameEditText.getSelectionEnd();
                int index = 0;
                // Rebuilds the number in the buffer: it removes every space, then inserts one
                // before the 4th and the 9th digit. Example: "1381234" becomes "138 1234", and
                // "13812345678" becomes "138 1234 5678".
                while (index < buffer.length()) {
                    if (buffer.charAt(index) == ' ') {
                        buffer.deleteCharAt(index);
                    } else {
                        index++;
                    }
                }

                index = 0;
                int konggeNumberC = 0;
                while (index < buffer.length()) {
                    if (index == 3 || index == 8) {
                        buffer.insert(index, ' ');
                        konggeNumberC++;
                    }
                    index++;
                }

                // The cursor moves right only by the number of spaces added. Example: typing a
                // fourth digit after "138" gives "138 1", one space where there were none, so the
                // cursor goes from 4 to 5. When spaces are lost it does not move left; the clamp
                // below keeps it inside the new text.
                if (konggeNumberC > konggeNumberB) {
                    location += (konggeNumberC - konggeNumberB);
                }
                tempChar = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), tempChar, 0);
                String str = buffer.toString();
                if (location > str.length()) {
                    location = str.length();
                } else if (location < 0) {
                    location = 0;
                }

                // Writing the formatted text back re-enters this watcher, and setting the
                // selection afterwards restores the cursor that setText moved.
                mUserNameEditText.setText(str);
                Editable etable = mUserNameEditText.getText();
                Selection.setSelection(etable, location);
                isChanged = false;
            }
        }
    }
}
