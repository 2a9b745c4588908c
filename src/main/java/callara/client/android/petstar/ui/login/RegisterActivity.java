/*
 * Runs the phone-number sign-up screen. The user enters an 11-digit mobile number, a password and
 * an SMS code, requests the code through BusinessControllers, then has the code checked before
 * SubmitAccountInfoActivity is opened with all three values. Text watchers on the three fields
 * keep isUsernameEnable, isPasswordEnable and isVerifyEnable in step with whether each field is
 * non-empty, and setRegisterButtonEnabled turns those flags into the button state. Field errors
 * appear in a top card that slides in when a check fails and slides out on the next edit. A static
 * 60-second countdown, driven by a Timer whose ticks run on the UI thread, keeps the send-code
 * button disabled even across a new instance of the screen, and mLastController holds the one
 * pending request, which a new request or finish cancels.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import callara.client.android.library.account.Account;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.petstar.ui.person.me.SubmitAccountInfoActivity;
import callara.client.android.petstar.ui.publicview.CToast;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ValidationUtils;
import callara.client.android.utils.android.AndroidUtils;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends PetstarActivity {
    /**
     * Seconds left before another code may be requested. It is static so a new instance of this
     * screen can resume the countdown in onCreate; zero or less means the send button may be
     * enabled.
     */
    private static int sDownTime = 0;

    /**
     * Shared countdown timer. Each call to sendVerifyCodeButtonCountDown cancels the previous one
     * before replacing it, so at most one timer ticks through this field.
     */
    private static Timer sTimer;
    /**
     * The pending request. A new send or check request cancels it first, and finish cancels it
     * too.
     */
    private Controller mLastController;

    private TitleBar mTitleBar;
    private Button mRegisterButton;
    private Button mSendVerifyButton;
    private EditText mUserNameEditText;
    private EditText mPasswordEditText;
    private EditText mVerifyEditText;
    private CheckBox mChangePwdShowModeCheckBox;
    private ImageView mCancleView;
    private ImageView mCancleMobileView;
    private FrameLayout mTopCardLayout;
    private TextView mToastTip;
    private CToast mCToast;
    private MaterialDialog mMaterialDialog;

    /**
     * Each flag is true when its field is non-empty and is set by that field's text watcher; the
     * register button is usable only when all three are true.
     */
    private boolean isUsernameEnable;
    private boolean isPasswordEnable;
    private boolean isVerifyEnable;

    /**
     * Field that most recently lost focus; showCardToast checks that field when another one gains
     * focus.
     */
    private LostFocus mLostFocus;

    private enum LostFocus {
        UserName, Password, Verify
    }

    /**
     * Opens the screen from the given activity; a null activity is ignored.
     */
    public static void launch(final Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, RegisterActivity.class));
        }
    }

    /**
     * Binds the views, wires the listeners, then restores the send-code button. If a countdown
     * from an earlier instance is still running (sDownTime > 0), the button stays disabled showing
     * the seconds left and a fresh timer continues from that value; otherwise it shows the send
     * label.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        initTitleBar();

        mRegisterButton = (Button) findViewById(R.id.register_button);

        mSendVerifyButton = (Button) findViewById(R.id.verify_button);

        mChangePwdShowModeCheckBox = (CheckBox) findViewById(R.id.change_pwd_show_mode);
        mUserNameEditText = (EditText) findViewById(R.id.username_edit);
        mPasswordEditText = (EditText) findViewById(R.id.password_edit);
        mVerifyEditText = (EditText) findViewById(R.id.verify_edit);
        mCancleView = (ImageView) findViewById(R.id.input_cancle);
        mCancleMobileView = (ImageView) findViewById(R.id.input_cancle_mobile);
        mTopCardLayout = (FrameLayout) findViewById(R.id.top_card_layout);
        mToastTip = (TextView) findViewById(R.id.toast_tip);
        // All three flags start false here, so the register button starts disabled.
        setRegisterButtonEnabled();
        mChangePwdShowModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switches the input type between visible and hidden password, then moves the
                // selection back to the end so the cursor stays after the last character.
                if (isChecked) {
                    mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                } else {
                    mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                }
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
                // The flags are checked again even though the button is disabled without them; the
                // full format checks happen in checkVerifyCode.
                if (isPasswordEnable && isUsernameEnable && isVerifyEnable) {
                    checkVerifyCode();
                }
            }
        });

        setListener();
        if (sDownTime > 0) {
            setVerifyButtonEnable(false, sDownTime + " S");
            sendVerifyCodeButtonCountDown(false, false);
        } else {
            setVerifyButtonEnable(true, "发送验证码");
        }
    }

    /**
     * Cancels the pending request after the normal finish, for every exit path that calls finish,
     * including the title bar's back button.
     */
    @Override
    public void finish() {
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    /**
     * Shows the error card and animates it from height_25 pixels above its resting place down to
     * zero offset.
     */
    private void showTopCard(String text) {
        mTopCardLayout.setVisibility(View.VISIBLE);
        mToastTip.setText(text);
        ObjectAnimator showCCTop = ObjectAnimator.ofFloat(mTopCardLayout, "translationY", -getResources().getDimensionPixelOffset(R.dimen.height_25), 0);
        showCCTop.start();
    }

    /**
     * Only animates when the card is showing. It slides up by the same height_25 offset and is set
     * to GONE when the animation ends, so the calls made on every keystroke do nothing once it is
     * hidden.
     */
    private void hideTopCard() {
        if (mTopCardLayout.getVisibility() == View.VISIBLE) {
            ObjectAnimator hideCCTop = ObjectAnimator.ofFloat(mTopCardLayout, "translationY", 0, -getResources().getDimensionPixelOffset(R.dimen.height_25));
            hideCCTop.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mTopCardLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            hideCCTop.start();
        }

    }

    /**
     * Registers the focus, text and click listeners for the form; called once from onCreate after
     * the views are bound.
     */
    private void setListener() {

        findViewById(R.id.protocol_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PublicWebViewActivity.launch(getActivity(), "http://www.company.example/app/info/agreement.html", "用户协议");
            }
        });

        mUserNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus validates the field that was left before; the clear button only
                // shows when there is text to clear.
                if (hasFocus) {
                    showCardToast();
                    if (!TextUtils.isEmpty(mUserNameEditText.getText().toString().trim())) {
                        mCancleMobileView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Records which field lost focus so the next focus gain can check it; the
                    // clear button is hidden while the field is not focused.
                    mLostFocus = LostFocus.UserName;
                    mCancleMobileView.setVisibility(View.GONE);
                }
            }
        });

        mCancleMobileView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mUserNameEditText.setText("");
            }
        });

        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCardToast();
                    if (!TextUtils.isEmpty(mPasswordEditText.getText().toString().trim())) {
                        mCancleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    mLostFocus = LostFocus.Password;
                    mCancleView.setVisibility(View.GONE);
                }
            }
        });

        mVerifyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCardToast();
                } else {
                    mLostFocus = LostFocus.Verify;
                }
            }
        });

        mVerifyEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty code sets the flag; whether it is four digits is only checked on
                // register.
                if (TextUtils.isEmpty(s)) {
                    isVerifyEnable = false;
                } else {
                    isVerifyEnable = true;
                }
                setRegisterButtonEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                hideTopCard();
            }
        });

        mPasswordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button tracks whether there is any password text.
                if (TextUtils.isEmpty(s)) {
                    mCancleView.setVisibility(View.GONE);
                    isPasswordEnable = false;
                } else {
                    mCancleView.setVisibility(View.VISIBLE);
                    isPasswordEnable = true;
                }
                setRegisterButtonEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                hideTopCard();
                // Strips every character that AndroidUtils.isChinese flags and writes the
                // remainder back, keeping the cursor at the end. The setText call runs this
                // watcher again, but the new text has no such characters, so the second pass
                // changes nothing. For example, a password with one flagged character among six
                // others becomes those six.
                boolean isChinese = false;
                StringBuilder sb = new StringBuilder();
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
        // MyWatcher both keeps the username flag current and inserts spaces to group the digits.
        mUserNameEditText.addTextChangedListener(new MyWatcher());
        mCancleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPasswordEditText.setText("");
            }
        });
    }

    /**
     * Checks the field named by mLostFocus and shows the first rule that fails. Spaces are removed
     * from the username first, since MyWatcher inserts them. For example, a 10-digit number shows
     * the wrong-length message, 11 digits starting with 2 show the unusable-number message, and a
     * 17-character password shows the 6-16 message. Leaving the code field triggers no check.
     */
    private void showCardToast() {
        if (mLostFocus == LostFocus.UserName) {
            String userName = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");
            if (userName.length() != 11) {
                showTopCard("手机号码位数不对");
            } else if (!userName.startsWith("1")) {
                showTopCard("手机号码不可用");
            }
        } else if (mLostFocus == LostFocus.Password) {
            // The password is trimmed first, so only inner spaces reach the space check.
            String password = mPasswordEditText.getText().toString().trim();
            if (password.length() < 6 || password.length() > 16) {
                showTopCard("密码必须为6-16位");
            } else if (password.contains(" ")) {
                showTopCard("密码不能包含空格");
            }
        } else if (mLostFocus == LostFocus.Verify) {
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("注册");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RegisterActivity.this.finish();
            }
        });
    }

    /**
     * Validates the number, cancels any earlier request, then asks for a code with country code
     * 86. The countdown starts in onStart rather than after success, so the button is locked as
     * soon as the request begins.
     */
    private void sendVerifyCode() {
        String username = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");

        if (!ValidationUtils.isChinaMobileNumberValidation(username)) {
            showTopCard("请填写正确的手机号");
        } else {
            hideTopCard();
            if (mLastController != null) {
                mLastController.cancelController();
            }
            mLastController = BusinessControllers.getInstance().getVerifyCode(getLoginAccount(), "86", username, 1, new Listener<Boolean>() {

                @Override
                public void onStart(Controller controller) {
                    sDownTime = 60;
                    sendVerifyCodeButtonCountDown(false, false);
                    setVerifyButtonEnable(false, sDownTime + " S");
                }

                @Override
                public void onComplete(Controller controller, Boolean result, Object... otherResults) {
                    showToast("发送验证码成功");
                }

                @Override
                public void onFail(Controller controller, ClientException error) {
                    // For the message matching an already-registered number, the countdown
                    // restarts from its current value and keeps the button locked. Any other
                    // failure stops the timer on its next tick and re-enables the button.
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
     * Sets the send-code button's enabled state and label together and picks the matching text
     * color and background.
     */
    private void setVerifyButtonEnable(boolean enable, String timerS) {
        mSendVerifyButton.setEnabled(enable);
        mSendVerifyButton.setText(timerS);
        if (enable) {
            mSendVerifyButton.setTextColor(getResources().getColor(R.color.vi));
            mSendVerifyButton.setBackgroundResource(R.drawable.corners_send_verify_code_btn_bg);
        } else {
            mSendVerifyButton.setTextColor(getResources().getColor(R.color.cccccc));
            mSendVerifyButton.setBackgroundResource(R.drawable.corners_send_verify_code_btn_bg_gray);
        }

    }

    /**
     * Replaces any running timer with one that first ticks after 100 milliseconds and then every
     * 1000. With stopTimer true, the first tick only resets the button to the send label with the
     * given enabled state and cancels the timer. Otherwise each tick shows the current sDownTime
     * and then decrements it: starting from 60 the label reads 60 S, 59 S and so on. On the tick
     * that shows 1 S the value falls to 0, and the button is re-enabled and the timer cancelled
     * and cleared.
     */
    private void sendVerifyCodeButtonCountDown(final boolean stopTimer, final boolean enable) {
        if (sTimer != null) {
            sTimer.cancel();
        }
        sTimer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                // TimerTask runs on the timer's own thread, so the view updates are posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (stopTimer) {
                            setVerifyButtonEnable(enable, "发送验证码");
                            sTimer.cancel();
                        } else {
                            mSendVerifyButton.setText(sDownTime + " S");
                            sDownTime--;
                            if (sDownTime <= 0) {
                                setVerifyButtonEnable(true, "发送验证码");
                                sTimer.cancel();
                                sTimer = null;
                            }
                        }
                    }
                });
            }

        };
        sTimer.schedule(task, 100, 1000);
    }

    /**
     * Runs the checks in order and shows only the first failure: number format, password via
     * ValidationUtils.isPassword, no inner spaces, then a code of exactly four digits. Only when
     * all of them pass is the pending request replaced by a code check with country code 86.
     */
    private void checkVerifyCode() {
        final String username = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");
        final String password = mPasswordEditText.getText().toString().trim();
        final String verifyCode = mVerifyEditText.getText().toString().trim();

        if (!ValidationUtils.isChinaMobileNumberValidation(username)) {
            showTopCard("请填写正确的手机号");
        } else if (!ValidationUtils.isPassword(password)) {
            showTopCard("密码必须为6-16位");
        } else if (password.contains(" ")) {
            showTopCard("密码不能包含空格");
        } else if (!(ValidationUtils.isNumber(verifyCode) && ValidationUtils.length(verifyCode, 4, 4))) {
            showTopCard("请填写正确的验证码");
        } else {
            hideTopCard();
            if (mLastController != null) {
                mLastController.cancelController();
            }
            mLastController = BusinessControllers.getInstance().checkVerifyCode(Account.newAccount(0), "86", username, 1, verifyCode, new Listener<Boolean>() {

                @Override
                public void onStart(Controller controller) {
                    // The progress dialog's dismiss listener cancels and clears mLastController,
                    // so closing the dialog for any reason ends the tracked request.
                    mMaterialDialog = new MaterialDialog.Builder(getContext())
                            .content("正在检测中,请稍候...")
                            .dismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (mLastController != null) {
                                        mLastController.cancelController();
                                        mLastController = null;
                                    }
                                }
                            })
                            .progress(true, 0).show();
                }

                @Override
                public void onComplete(Controller controller, Boolean result, Object... otherResults) {
                    // On success the three values validated above are passed on to
                    // SubmitAccountInfoActivity.
                    mMaterialDialog.dismiss();
                    SubmitAccountInfoActivity.launch(getActivity(), username, password, verifyCode);
                }

                @Override
                public void onFail(Controller controller, ClientException error) {
                    mMaterialDialog.dismiss();
                    showToast(error.getDetail());
                }
            });
        }
    }

    /**
     * Maps the three flags to the register button; every watcher calls it after changing a flag.
     */
    private void setRegisterButtonEnabled() {
        if (isPasswordEnable && isVerifyEnable && isUsernameEnable) {
            mRegisterButton.setEnabled(true);
            mRegisterButton.setBackgroundResource(R.drawable.corners_vi_button_selector);
        } else {
            mRegisterButton.setEnabled(false);
            mRegisterButton.setBackgroundResource(R.drawable.corners_vi_background_pressed);
        }
    }

    /**
     * Hides the previous toast before creating a new one, so only one is visible.
     */
    private void showToast(CharSequence text) {
        if (mCToast != null) {
            mCToast.hide();
        }
        mCToast = CToast.makeText(getApplicationContext(), text, 2000);
        mCToast.show();
    }

    /**
     * Formats the username as groups of three, four and four digits, so 13812345678 becomes 138
     * 1234 5678, and keeps the cursor after the digit just typed. It also keeps isUsernameEnable,
     * the clear button and the send-code button in step with the text.
     */
    class MyWatcher implements TextWatcher {
        int beforeTextLength = 0;
        int onTextLength = 0;
        boolean isChanged = false;

        int location = 0;// 记录光标的位置
        private char[] tempChar;
        /**
         * Holds the new text: beforeTextChanged empties it and onTextChanged appends the changed
         * text.
         */
        private StringBuffer buffer = new StringBuffer();
        /**
         * Number of spaces in the text before the change.
         */
        int konggeNumberB = 0;

        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            onTextLength = s.length();
            buffer.append(s.toString());
            // isChanged ends true only when the length changed, the new length exceeds three, and
            // the flag was false. The flip matters because afterTextChanged calls setText, which
            // re-enters this method while the flag is still true. The flip turns it false, so the
            // nested afterTextChanged does not reformat again.
            if (onTextLength != beforeTextLength) {
                if (onTextLength > 3) {
                    if (!isChanged) {
                        isChanged = true;
                    } else {
                        isChanged = false;
                    }
                } else {
                    isChanged = false;
                }
            } else {
                isChanged = false;
            }

        }

        public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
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

        public void afterTextChanged(final Editable s) {
            if (TextUtils.isEmpty(s)) {
                mCancleMobileView.setVisibility(View.GONE);
            } else {
                mCancleMobileView.setVisibility(View.VISIBLE);
            }
            hideTopCard();
            // Re-enables the send-code button on each edit unless a countdown is running.
            if (sDownTime <= 0) {
                setVerifyButtonEnable(true, "发送验证码");
            }

            if (TextUtils.isEmpty(s)) {
                isUsernameEnable = false;
            } else {
                isUsernameEnable = true;
            }

            setRegisterButtonEnabled();

            // Reformats by removing every space, then inserting spaces at positions 3 and 8 of the
            // growing buffer. For 13812345678, a space goes in at 3 giving 138 12345678, then at 8
            // giving 138 1234 5678, two spaces in all.
            if (isChanged) {
                location = mUserNameEditText.getSelectionEnd() - 0;
                int index = 0;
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

                // When the new text has more spaces than before the edit, the cursor moves right
                // by the difference so it stays after the typed digit. For example, typing a
                // fourth digit after 138 adds one space and moves the cursor from 4 to 5.
                if (konggeNumberC > konggeNumberB) {
                    location += (konggeNumberC - konggeNumberB);
                }

                tempChar = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), tempChar, 0);
                String str = buffer.toString();
                // Clamps the cursor to the new text's bounds before it is applied.
                if (location > str.length()) {
                    location = str.length();
                } else if (location < 0) {
                    location = 0;
                }

                // setText re-enters this watcher; the flip in onTextChanged keeps that pass from
                // reformatting. The flag is then cleared for the next edit.
                mUserNameEditText.setText(str);
                Editable etable = mUserNameEditText.getText();
                Selection.setSelection(etable, location);
                isChanged = false;
            }
        }
    }
}
