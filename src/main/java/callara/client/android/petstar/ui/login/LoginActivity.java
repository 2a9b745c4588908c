/*
 * Runs the phone-number-and-password login screen, and on success it opens MainActivity and closes
 * every other tracked activity. While the user types, MyWatcher reformats the number field into
 * 3-4-4 groups separated by spaces, and login() strips those spaces again before validating. The
 * password field drops any character AndroidUtils.isChinese flags. On create, the screen also asks
 * for a version check that may show an update dialog, and it records the soft-keyboard height if
 * none has been saved yet. mLastController holds the login request in flight and is cancelled on a
 * new attempt, on dialog dismiss and in finish().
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

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.CheckVersionBean;
import callara.client.android.petstar.DLService;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.publicview.CToast;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.ValidationUtils;
import callara.client.android.utils.android.ActivitiesHelper;
import callara.client.android.utils.android.AndroidUtils;

public class LoginActivity extends PetstarActivity {
    /**
     * Intent extra key written by launch(Activity, String) and read back in onCreate to prefill
     * the number field.
     */
    private static final String USER_NAME = "user_name";

    /**
     * Both launch overloads do nothing when activity is null; without the extra, onCreate falls
     * back to the last logged-in account name.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        }
    }

    public static void launch(Activity activity, String userName) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, LoginActivity.class).putExtra(USER_NAME, userName));
        }
    }

    /**
     * Replaced in onCreate by getStringExtra, which yields null when no extra was passed, so later
     * checks use TextUtils.isEmpty, which treats null as empty.
     */
    private String mInitUserName = "";
    private TitleBar mTitleBar;
    private Button mLoginButton;
    private Button mFindPwdButton;
    private EditText mUserNameEditText;
    private EditText mPasswordEditText;
    private ImageView mCancleView;
    private ImageView mCancleMobileView;
    private CheckBox mChangePwdShowModeCheckBox;

    /**
     * The login request currently running, or null once it is cancelled through the progress
     * dialog's dismiss listener.
     */
    private Controller mLastController;
    private MaterialDialog mMaterialDialog;
    private CToast mCToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initTitleBar(); // 初始化titlebar

        mInitUserName = getIntent().getStringExtra(USER_NAME);
        mLoginButton = (Button) findViewById(R.id.login_button);
        mFindPwdButton = (Button) findViewById(R.id.find_pwd_button);
        mChangePwdShowModeCheckBox = (CheckBox) findViewById(R.id.change_pwd_show_mode);
        mUserNameEditText = (EditText) findViewById(R.id.username_edit);
        mPasswordEditText = (EditText) findViewById(R.id.password_edit);
        mCancleView = (ImageView) findViewById(R.id.input_cancle);
        mCancleMobileView = (ImageView) findViewById(R.id.input_cancle_mobile);

        mChangePwdShowModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)// 显示明文密码
                {
                    // Changing the input type can move the caret, so the next line puts it back at
                    // the end of the existing text; the else branch does the same.
                    mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                }
                else {
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                }
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setMobclickAgentEvent("login_clicks", 1);
                login();
            }
        });

        mFindPwdButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setMobclickAgentEvent("login_forgetPwd");
                FindPasswordActivity.launch(getActivity());
            }
        });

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

                // Shows the clear icon whenever the password has text; the focus listener in
                // setOnListener also hides it when the field loses focus.
                if (TextUtils.isEmpty(s)) {
                    mCancleView.setVisibility(View.GONE);
                } else {
                    mCancleView.setVisibility(View.VISIBLE);
                }

                // Rebuilds the text without the flagged characters, e.g. "ab中1" becomes "ab1" with
                // the caret at 3; the setText below fires this watcher again, but that pass finds
                // nothing to strip and so stops.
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

        mCancleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPasswordEditText.setText("");
            }
        });

        mCancleMobileView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mUserNameEditText.setText("");
            }
        });

        // Prefills the number field, preferring the name passed by launch; this setText runs
        // MyWatcher, so the text shown may already contain spaces before the caret is moved to its
        // end.
        if (TextUtils.isEmpty(mInitUserName)) {
            mUserNameEditText.setText(AccountManager.getInstance().getLastLoginAccountUserName());
        } else {
            mUserNameEditText.setText(mInitUserName);
        }
        mUserNameEditText.setSelection(mUserNameEditText.getText().toString().length());

        setOnListener();
        checkVersion();
        getKeyBordHeight();
    }

    private void getKeyBordHeight() {
        // A stored height of 0 or less counts as unknown, and only then is a keyboard listener
        // registered; finish() removes it.
        int height = BaseApplication.getSoftKeyBoardHeight(getContext());
        if (height <= 0) {
            KeyBoardUtils.listenKeyBoard(mUserNameEditText, new KeyBoardUtils.OnKeyBoardListener() {
                @Override
                public void onKeyBoardShow(int height) {
                    // Shown heights of 200 or less are ignored, and a height already stored is not
                    // written again.
                    if (height > 200 && BaseApplication.getSoftKeyBoardHeight(getContext()) != height) {
                        BaseApplication.saveSoftKeyBoardHeight(getContext(), height);
                    }
                }

                @Override
                public void onKeyBoardHide() {
                }
            });
        }
    }

    private void setOnListener() {
        // Focus decides icon visibility together with the text watchers: on gaining focus the icon
        // appears only if the trimmed text is non-empty, and on losing focus it is always hidden.
        mUserNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    if (!(TextUtils.isEmpty(mUserNameEditText.getText().toString().trim()))) {

                        mCancleMobileView.setVisibility(View.VISIBLE);
                    }

                } else {

                    mCancleMobileView.setVisibility(View.GONE);
                }
            }
        });

        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!(TextUtils.isEmpty(mPasswordEditText.getText().toString().trim()))) {

                        mCancleView.setVisibility(View.VISIBLE);
                    }

                } else {

                    mCancleView.setVisibility(View.GONE);
                }
            }
        });

    }

    private void checkVersion() {
        // Flag 2 offers an optional update with an ignore button, flag 3 forces it, and any other
        // flag or a failure shows nothing.
        BusinessControllers.getInstance().checkVersion(getLoginAccount(), new Listener<CheckVersionBean>() {

            @Override
            public void onComplete(Controller controller, final CheckVersionBean result, Object... otherResults) {
                // A screen that is already closing shows no dialog.
                if (isFinishing()) {
                    return;
                }
                if (result.flag == 2) {// 提示有新版本，是否更新
                    new MaterialDialog.Builder(getContext())
                            .title("升级到" + result.version)
                            .content(result.content)
                            .positiveText("升级")
                            .negativeText("忽略")
                            .callback(new MaterialDialog.ButtonCallback() {

                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    downloadAPK(result.url);
                                }
                            }).show();
                } else if (result.flag == 3) {// 强制升级的版本，必须升级
                    // The dialog cannot be cancelled and has no negative button; its only button
                    // starts the download and finishes this screen.
                    new MaterialDialog.Builder(getContext()).title("升级到" + result.version).content(result.content).cancelable(false)
                            .callback(new MaterialDialog.ButtonCallback() {

                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    downloadAPK(result.url);
                                    finish();
                                }
                            }).positiveText("升级").show();
                }
            }

            @Override
            public void onFail(Controller controller, ClientException error) {

            }
        });
    }

    private void downloadAPK(String downloadUrl) {
        // Uses the application context so the download request is not tied to this activity, which
        // may finish right after.
        DLService.notificationForDLAPK(getApplicationContext(), downloadUrl);
    }

    @Override
    public void finish() {
        // Cancels a pending login so its callbacks don't act on a closed screen, and removes the
        // keyboard listener added in getKeyBordHeight; both the title bar back button and the
        // forced update reach this.
        super.finish();
        if (null != mLastController) {
            mLastController.cancelController();
        }
        KeyBoardUtils.clearKeyBoardListener(mUserNameEditText);
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("登录");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void login() {
        // Strips the spaces MyWatcher inserted, e.g. "138 1234 5678" becomes "13812345678", which
        // passes the 11-character length check.
        String userName = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");
        String password = mPasswordEditText.getText().toString().trim();

        // Checks run in order and only the first failing rule is shown, so an empty number is
        // reported before any password problem.
        if (ValidationUtils.isEmpty(userName)) {
            showToast("手机号码不能为空");
        } else if (userName.length() != 11) {
            showToast("手机号码位数不对");
        } else if (!ValidationUtils.isChinaMobileNumberValidation(userName)) {
            showToast("请填写正确的手机号");
        } else if (ValidationUtils.isEmpty(password)) {
            showToast("密码不能为空");
        } else if (!ValidationUtils.isPassword(password)) {
            showToast("密码必须为6-16位");
        } else {
            // Cancels any earlier request so that only one login is in flight and its callbacks
            // own the progress dialog.
            if (null != mLastController) {
                mLastController.cancelController();
            }

            mLastController = UserController.getInstance().login(Account.newAccount(0L), 1, userName, password, "", 0L, "86", new Listener<Boolean>() {

                @Override
                public void onStart(Controller controller) {
                    // Dismissing the dialog by any route cancels and clears mLastController; the
                    // dismiss() calls in onComplete and onFail also run this listener, so the
                    // field is null after each attempt ends.
                    mMaterialDialog = new MaterialDialog.Builder(getContext()).content("正在登录中,请稍候...").dismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (null != mLastController) {
                                mLastController.cancelController();
                                mLastController = null;
                            }
                        }
                    }).progress(true, 0).show();
                }

                @Override
                public void onComplete(Controller controller, Boolean result, Object... otherResults) {
                    mMaterialDialog.dismiss();
                    MainActivity.launch(getActivity());
                    // Closes every tracked activity other than MainActivity, which includes this
                    // login screen, so back navigation cannot return to it.
                    ActivitiesHelper.getInstance().closeExcept(MainActivity.class);
                }

                @Override
                public void onFail(Controller controller, ClientException error) {
                    mMaterialDialog.dismiss();
                    showToast(error.getDetail());
                }
            });
        }
    }

    private void showToast(CharSequence text) {
        // Hides the previous toast before showing the next one so that quick repeated validation
        // errors do not stack.
        if (mCToast != null) {
            mCToast.hide();
        }
        mCToast = CToast.makeText(getApplicationContext(), text, 2000);
        mCToast.show();
    }

    /**
     * Formats the number field as groups of 3, 4 and 4 characters by removing every space and
     * inserting new ones at indices 3 and 8, then moves the caret to account for spaces added
     * ahead of it. isChanged marks an edit that needs reformatting and also stops the setText
     * inside afterTextChanged from reformatting a second time.
     */
    class MyWatcher implements TextWatcher {
        int beforeTextLength = 0;
        int onTextLength = 0;
        boolean isChanged = false;

        int location = 0;// 记录光标的位置
        private char[] tempChar;
        private StringBuffer buffer = new StringBuffer();
        /**
         * Number of spaces in the text before the edit, compared later with the number inserted to
         * shift the caret.
         */
        int konggeNumberB = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            beforeTextLength = s.length();
            // The buffer is cleared before each edit and refilled in onTextChanged with the full
            // text after the edit.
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
            // Skips edits that keep the same length, texts of 3 characters or fewer that need no
            // space, and the nested call caused by setText, which only resets the flag.
            if (onTextLength == beforeTextLength || onTextLength <= 3 || isChanged) {
                isChanged = false;
                return;
            }
            isChanged = true;
        }

        @Override
        public void afterTextChanged(Editable s) {

            if (TextUtils.isEmpty(s)) {
                mCancleMobileView.setVisibility(View.GONE);
            } else {
                mCancleMobileView.setVisibility(View.VISIBLE);
            }
            if (isChanged) {
                // Caret position after the user's edit, taken before the text is rebuilt.
                location = mUserNameEditText.getSelectionEnd();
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
                    // Each insertion shifts later characters right, so index 8 lands after the
                    // first space, e.g. "13812345" becomes "138 1234 5"; with 7 characters the
                    // loop ends at 8 and yields "138 1234" with no trailing space.
                    if ((index == 3 || index == 8)) {
                        buffer.insert(index, ' ');
                        konggeNumberC++;
                    }
                    index++;
                }

                // Typing "5" after "138 1234" puts the caret at 9 with one space before and two
                // after, so location becomes 10, the end of "138 1234 5"; after deletions no shift
                // is applied.
                if (konggeNumberC > konggeNumberB) {
                    location += (konggeNumberC - konggeNumberB);
                }

                tempChar = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), tempChar, 0);
                String str = buffer.toString();
                // Clamps the caret to the rebuilt text, whose length can differ from the text the
                // caret was measured in.
                if (location > str.length()) {
                    location = str.length();
                } else if (location < 0) {
                    location = 0;
                }

                // This setText re-enters the watcher, but the nested onTextChanged sees isChanged
                // set, clears it and returns, so no formatting loop occurs.
                mUserNameEditText.setText(str);
                Editable etable = mUserNameEditText.getText();
                Selection.setSelection(etable, location);
                isChanged = false;
            }
        }

    }
}
