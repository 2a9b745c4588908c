/*
 * Shows which sign-in accounts are linked to the logged-in user (mobile, Weibo, QQ and WeChat) and
 * lets the user link or unlink each one with a checkbox. On create it loads the bound-account list
 * behind a progress dialog. It paints every row in refreshData and only then attaches the four
 * checkbox listeners. Checking a third-party box runs that platform's token check, authorization
 * and profile fetch from ShareActivity before sending the bind to UserController, while mobile
 * binding goes through BindMobileActivity and returns in onActivityResult. Unchecking a box sends
 * an unbind using the account id stored in that checkbox's tag. Each listener detaches itself
 * while its request runs and reattaches on every outcome, so rollbacks through setChecked never
 * re-trigger it.
 */
package callara.client.android.petstar.ui.setting.bind;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.BindAccount;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.library.exception.HttpException;
import callara.client.android.petstar.R;
import callara.client.android.sharelib.ShareActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Per-platform state lives in the views themselves: checked state means bound, and the checkbox
 * tag holds the id used to unbind.
 */
public class OAuthAccountBindActivity extends ShareActivity {

    /**
     * A null activity is ignored and nothing is started; no extras are passed, because the screen
     * loads everything it needs from the server.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, OAuthAccountBindActivity.class);
            activity.startActivity(intent);
        }
    }

    private TitleBar mTitleBar;

    private TextView mTitleTextView;

    /**
     * Request code for BindMobileActivity; onActivityResult only handles results carrying this
     * code, and that is where the mobile listener is reattached after a bind attempt.
     */
    private static final int REQUEST_CODE_BIND_MOBILE = 0X9000;

    /**
     * One checkbox per platform. It is checked while that platform is bound, and its tag holds the
     * account id later passed to cancelAccountBind. A disabled box with a transparent button marks
     * the account used to log in.
     */
    private CheckBox mMobileCheckBox;

    private CheckBox mSinaCheckBox;

    private CheckBox mWeichatCheckBox;

    private CheckBox mQQCheckBox;

    /**
     * Rows showing the bound account's name. They are shown once a platform is bound, hidden as
     * soon as an unbind starts or a bind fails, and shown again if an unbind fails.
     */
    private View mSinaInfoLayout;

    private View mWeichatInfoLayout;

    private View mQQInfoLayout;

    private View mMobileInfoLayout;

    private TextView mSinaAccountTextView;

    private TextView mWeichatAccountTextView;

    private TextView mQQAccountTextView;

    private TextView mMobileAccountTextView;

    /**
     * In-flight bind-list request. While it is non-null, dismissing the loading dialog cancels it
     * and finishes the activity; both list callbacks set it to null before dismissing, so normal
     * completion skips that path.
     */
    private Controller mLastController;

    /**
     * Most recent progress dialog, shared by the list load and the three bind flows; each new flow
     * overwrites the reference.
     */
    private MaterialDialog mMaterialDialog;

    /**
     * Accounts returned by the server, replaced in full on each successful load and read only by
     * refreshData.
     */
    private final List<BindAccount> mBindAccounts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_oauth_account_bind);
        // Must follow setContentView, because initTitleBar looks up the title bar in the inflated
        // layout.
        initTitleBar();
        mTitleTextView = (TextView) findViewById(R.id.title);
        mSinaCheckBox = (CheckBox) findViewById(R.id.bind_sina);
        mWeichatCheckBox = (CheckBox) findViewById(R.id.bind_weixin);
        mQQCheckBox = (CheckBox) findViewById(R.id.bind_qq);
        mMobileCheckBox = (CheckBox) findViewById(R.id.bind_mobile);
        mSinaInfoLayout = findViewById(R.id.bind_sina_account_layout);
        mWeichatInfoLayout = findViewById(R.id.bind_weixin_account_layout);
        mQQInfoLayout = findViewById(R.id.bind_qq_account_layout);
        mMobileInfoLayout = findViewById(R.id.bind_mobile_account_layout);
        mSinaAccountTextView = (TextView) findViewById(R.id.bind_sina_account_txt);
        mWeichatAccountTextView = (TextView) findViewById(R.id.bind_weixin_account_txt);
        mQQAccountTextView = (TextView) findViewById(R.id.bind_qq_account_txt);
        mMobileAccountTextView = (TextView) findViewById(R.id.bind_mobile_account_txt);
        // Fetches the bound accounts for the logged-in user; the returned controller is kept so
        // that the loading dialog can cancel it.
        mLastController = UserController.getInstance().getBindAccountList(getLoginAccount(), new Listener<List<BindAccount>>() {

            @Override
            public void onStart(Controller controller) {
                // Progress dialog for the list load. If it is dismissed while the request is still
                // pending, the request is cancelled and the activity finishes.
                mMaterialDialog =  new MaterialDialog.Builder(getContext()).dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mLastController != null) {
                            mLastController.cancelController();
                            mLastController = null;
                            finish();
                        }
                    }
                }).content("获取绑定信息,请稍候...").progress(true, 0).show();
            }

            @Override
            public void onComplete(Controller controller, List<BindAccount> result, Object... otherResults) {
                // Cleared before dismissing, so the dismiss listener sees null and neither cancels
                // the request nor finishes the screen.
                mLastController = null;
                if (mMaterialDialog != null) {
                    mMaterialDialog.dismiss();
                }
                mBindAccounts.clear();
                // result must not be null here, since ArrayList.addAll throws NullPointerException
                // on a null collection.
                mBindAccounts.addAll(result);
                // refreshData runs before initListener, so its setChecked(true) calls for
                // already-bound accounts fire no listener and start no bind or auth flow.
                refreshData();
                initListener();
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                // Cleared before dismissing for the same reason as in onComplete; on this path
                // initListener is never called, so the checkboxes have no listeners attached.
                mLastController = null;
                if (mMaterialDialog != null) {
                    mMaterialDialog.dismiss();
                }
            }
        });
    }

    /**
     * Paints one row per entry in mBindAccounts, keyed by type: 1 is mobile, 2 Weibo, 3 QQ and 4
     * WeChat, and any other type is skipped. An entry with isRegAccount == 1 is the login account:
     * the title names the login method, and its checkbox is disabled, has its indicator hidden and
     * is labelled as the main account, so it cannot be unbound here. Mobile rows show account,
     * while third-party rows show thridName. Entries are applied in list order, so a later entry
     * of the same type overwrites an earlier one's views.
     */
    private void refreshData() {
        for (BindAccount bindAccount : mBindAccounts) {
            if (bindAccount.isRegAccount == 1) {
                if (bindAccount.type == 1) {
                    mTitleTextView.setText("当前正在使用手机登录");
                    mMobileInfoLayout.setVisibility(View.VISIBLE);
                    mMobileAccountTextView.setText(bindAccount.account);
                    mMobileCheckBox.setEnabled(false);
                    // The transparent drawable removes the check indicator from the disabled box,
                    // leaving only its text.
                    mMobileCheckBox.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
                    mMobileCheckBox.setText("主账号 ");
                } else if (bindAccount.type == 2) {
                    mTitleTextView.setText("当前正在使用微博登录");
                    mSinaInfoLayout.setVisibility(View.VISIBLE);
                    mSinaAccountTextView.setText(bindAccount.thridName);
                    mSinaCheckBox.setEnabled(false);
                    mSinaCheckBox.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
                    mSinaCheckBox.setText("主账号 ");
                } else if (bindAccount.type == 3) {
                    mTitleTextView.setText("当前正在使用QQ登录");
                    mQQInfoLayout.setVisibility(View.VISIBLE);
                    mQQAccountTextView.setText(bindAccount.thridName);
                    mQQCheckBox.setEnabled(false);
                    mQQCheckBox.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
                    mQQCheckBox.setText("主账号 ");
                } else if (bindAccount.type == 4) {
                    mTitleTextView.setText("当前正在使用微信登录");
                    mWeichatInfoLayout.setVisibility(View.VISIBLE);
                    mWeichatAccountTextView.setText(bindAccount.thridName);
                    mWeichatCheckBox.setEnabled(false);
                    mWeichatCheckBox.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
                    mWeichatCheckBox.setText("主账号 ");
                }
            } else {
                // Other bound accounts: the box is checked and tagged with account, the value
                // cancelAccountBind later receives. For example, a type 3 entry checks mQQCheckBox
                // and tags it with that entry's account.
                if (bindAccount.type == 1) {
                    mMobileInfoLayout.setVisibility(View.VISIBLE);
                    mMobileAccountTextView.setText(bindAccount.account);
                    mMobileCheckBox.setChecked(true);
                    mMobileCheckBox.setTag(bindAccount.account);
                } else if (bindAccount.type == 2) {
                    mSinaInfoLayout.setVisibility(View.VISIBLE);
                    mSinaAccountTextView.setText(bindAccount.thridName);
                    mSinaCheckBox.setChecked(true);
                    mSinaCheckBox.setTag(bindAccount.account);
                } else if (bindAccount.type == 3) {
                    mQQInfoLayout.setVisibility(View.VISIBLE);
                    mQQAccountTextView.setText(bindAccount.thridName);
                    mQQCheckBox.setChecked(true);
                    mQQCheckBox.setTag(bindAccount.account);
                } else if (bindAccount.type == 4) {
                    mWeichatInfoLayout.setVisibility(View.VISIBLE);
                    mWeichatAccountTextView.setText(bindAccount.thridName);
                    mWeichatCheckBox.setChecked(true);
                    mWeichatCheckBox.setTag(bindAccount.account);
                }
            }
        }
    }

    /**
     * Sends the Weibo bind (type 2) using the uid, nickname, token and expiry from the platform
     * profile fetch, with the same fixed extra arguments as the QQ and WeChat binds. On success
     * the row shows nickName and the tag becomes uid, so a later uncheck unbinds by uid. On
     * failure clearWeiBoAuth runs, the box is unchecked and the row hidden, and a toast appears
     * only for an HttpException. Both outcomes reattach the listener that mSinaCheckBoxListener
     * removed when it started.
     */
    private void bindWeiboAccount(String uid, final String nickName, String token, long expireTime) {
        UserController.getInstance().accountBind(getLoginAccount(), 2, uid, "0", "", nickName, token, expireTime,"86", new Listener<Boolean>() {

            @Override
            public void onStart(Controller controller) {
                mMaterialDialog = new MaterialDialog.Builder(getContext()).content("正在绑定中,请稍候...").progress(true, 0).show();
            }

            @Override
            public void onComplete(Controller controller, Boolean result,
                    Object... otherResults) {
                // isShowing skips the dismiss when the dialog has already been closed.
                if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
                    mMaterialDialog.dismiss();
                }
                mSinaInfoLayout.setVisibility(View.VISIBLE);
                mSinaAccountTextView.setText(nickName);
                mSinaCheckBox.setTag(uid);
                mSinaCheckBox.setOnCheckedChangeListener(mSinaCheckBoxListener);
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
                    mMaterialDialog.dismiss();
                }
                clearWeiBoAuth();
                // setChecked(false) runs before the listener is reattached, so this rollback does
                // not start an unbind.
                mSinaCheckBox.setChecked(false);
                mSinaInfoLayout.setVisibility(View.GONE);
                mSinaCheckBox.setOnCheckedChangeListener(mSinaCheckBoxListener);
                if (error != null && error instanceof HttpException) {
                    ToastUtils.show(BaseApplication.app, "错误:" + error.getDetail());
                }
            }
        });
    }

    /**
     * QQ version of the Weibo bind: type 3, the QQ views, clearQQAuth on failure, and
     * mQQCheckBoxListener reattached on both outcomes.
     */
    private void bindQQAccount(String uid, final String nickName, String token, long expireTime) {
        UserController.getInstance().accountBind(getLoginAccount(), 3, uid, "0", "", nickName, token, expireTime, "86",new Listener<Boolean>() {

            @Override
            public void onStart(Controller controller) {
                mMaterialDialog = new MaterialDialog.Builder(getContext()).content("正在绑定中,请稍候...").progress(true, 0).show();
            }

            @Override
            public void onComplete(Controller controller, Boolean result,
                    Object... otherResults) {
                if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
                    mMaterialDialog.dismiss();
                }
                mQQInfoLayout.setVisibility(View.VISIBLE);
                mQQAccountTextView.setText(nickName);
                // The uid from the profile fetch becomes the tag, replacing any id set by
                // refreshData.
                mQQCheckBox.setTag(uid);
                mQQCheckBox.setOnCheckedChangeListener(mQQCheckBoxListener);
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
                    mMaterialDialog.dismiss();
                }
                clearQQAuth();
                mQQCheckBox.setChecked(false);
                mQQInfoLayout.setVisibility(View.GONE);
                mQQCheckBox.setOnCheckedChangeListener(mQQCheckBoxListener);
                if (error != null && error instanceof HttpException) {
                    ToastUtils.show(BaseApplication.app, "错误:" + error.getDetail());
                }
            }
        });
    }

    /**
     * WeChat version of the bind with type 4. On failure clearWechatAuth runs before the dialog is
     * dismissed and the box is rolled back while its listener is still detached.
     */
    private void bindWeChatAccount(String uid, final String nickName, String token, long expireTime) {
        UserController.getInstance().accountBind(getLoginAccount(), 4, uid, "0", "", nickName, token, expireTime,"86", new Listener<Boolean>() {

            @Override
            public void onStart(Controller controller) {
                mMaterialDialog = new MaterialDialog.Builder(getContext()).content("正在绑定中,请稍候...").progress(true, 0).show();
            }

            @Override
            public void onComplete(Controller controller, Boolean result,
                    Object... otherResults) {
                mMaterialDialog.dismiss();
                mWeichatInfoLayout.setVisibility(View.VISIBLE);
                mWeichatAccountTextView.setText(nickName);
                mWeichatCheckBox.setTag(uid);
                mWeichatCheckBox.setOnCheckedChangeListener(mWechatCheckBoxListener);
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                clearWechatAuth();
                mMaterialDialog.dismiss();
                mWeichatCheckBox.setChecked(false);
                mWeichatInfoLayout.setVisibility(View.GONE);
                mWeichatCheckBox.setOnCheckedChangeListener(mWechatCheckBoxListener);
                if (error != null && error instanceof HttpException) {
                    ToastUtils.show(BaseApplication.app, "错误:" + error.getDetail());
                }
            }
        });
    }

    /**
     * Attaches all four checkbox listeners; it is called only from the list load's onComplete,
     * after refreshData has painted the rows.
     */
    private void initListener() {
        mMobileCheckBox.setOnCheckedChangeListener(mMobileCheckBoxListener);
        mSinaCheckBox.setOnCheckedChangeListener(mSinaCheckBoxListener);
        mQQCheckBox.setOnCheckedChangeListener(mQQCheckBoxListener);
        mWeichatCheckBox.setOnCheckedChangeListener(mWechatCheckBoxListener);
    }

    /**
     * Back control on the left finishes the activity; the right-side view is hidden.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("账号绑定");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Handles mobile toggles. Checking opens BindMobileActivity for a result and leaves this
     * listener detached until onActivityResult. Unchecking sends a type 1 unbind with the tag as
     * the account, hiding the row when the request starts and restoring the box and row if it
     * fails.
     */
    private CompoundButton.OnCheckedChangeListener mMobileCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Detached first so that setChecked calls made while rolling back do not re-enter this
            // listener; every outcome below, and onActivityResult, reattaches it.
            mMobileCheckBox.setOnCheckedChangeListener(null);
            setMobclickAgentEvent(1);
            if (isChecked) {
                BindMobileActivity.launch(getActivity(), REQUEST_CODE_BIND_MOBILE);
            } else {
                UserController.getInstance().cancelAccountBind(getLoginAccount(), 1, (String) buttonView.getTag(), new Listener<Boolean>() {

                    @Override
                    public void onStart(Controller controller) {
                        mMobileInfoLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete(Controller controller,
                            Boolean result, Object... otherResults) {
                        mMobileCheckBox.setOnCheckedChangeListener(mMobileCheckBoxListener);
                    }

                    @Override
                    public void onFail(Controller controller, ClientException error) {
                        // The listener is still null here, so re-checking the box does not open
                        // BindMobileActivity again.
                        mMobileCheckBox.setChecked(true);
                        mMobileInfoLayout.setVisibility(View.VISIBLE);
                        mMobileCheckBox.setOnCheckedChangeListener(mMobileCheckBoxListener);
                        if (error != null && error instanceof HttpException) {
                            ToastUtils.show(BaseApplication.app, "错误:" + error.getDetail());
                        }
                    }
                });
            }
        }
    };

    /**
     * Checking first tests the stored Weibo token with checkSinaTokenExpired. A valid token goes
     * straight to the profile fetch; otherwise sinaAuth authorizes first and then fetches. Either
     * route delivers the profile to mOnGetWeiboPlatformAccountInfoListener, which starts the
     * server bind. Unchecking sends a type 2 unbind with the tag and clears the Weibo
     * authorization only after the server confirms.
     */
    private CompoundButton.OnCheckedChangeListener mSinaCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            // Same detach-first rule as the mobile listener: the listener stays null until the
            // flow below ends in a bind result, a rollback or an unbind result.
            mSinaCheckBox.setOnCheckedChangeListener(null);
            setMobclickAgentEvent(2);
            if (isChecked) {
                checkSinaTokenExpired(new OnCheckTokenListener() {

                    @Override
                    public void onComplete(String uid, String token,
                            long expireTime) {
                        getSinaPlatformInfo(mOnGetWeiboPlatformAccountInfoListener);
                    }

                    @Override
                    public void onFail() {
                        sinaAuth(new OnAuthListener() {

                            @Override
                            public void onComplete(String uid, String token,
                                    long expireTime) {
                                getSinaPlatformInfo(mOnGetWeiboPlatformAccountInfoListener);
                            }

                            @Override
                            public void onFail() {
                                // Authorization failure and cancellation roll back the same way.
                                // runOnUiThread makes the view changes on the UI thread, whatever
                                // thread delivers the callback.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        mSinaInfoLayout.setVisibility(View.GONE);
                                        mSinaCheckBox.setChecked(false);
                                        mSinaCheckBox.setOnCheckedChangeListener(mSinaCheckBoxListener);
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        mSinaInfoLayout.setVisibility(View.GONE);
                                        mSinaCheckBox.setChecked(false);
                                        mSinaCheckBox.setOnCheckedChangeListener(mSinaCheckBoxListener);
                                    }
                                });
                            }
                        });
                    }
                });
            } else {
                // The row is hidden at once here and again in onStart; onFail brings it back.
                mSinaInfoLayout.setVisibility(View.GONE);
                UserController.getInstance().cancelAccountBind(getLoginAccount(), 2, (String) buttonView.getTag(), new Listener<Boolean>() {

                    @Override
                    public void onStart(Controller controller) {
                        mSinaInfoLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete(Controller controller,
                            Boolean result, Object... otherResults) {
                        clearWeiBoAuth();
                        mSinaCheckBox.setOnCheckedChangeListener(mSinaCheckBoxListener);
                    }

                    @Override
                    public void onFail(Controller controller, ClientException error) {
                        // A failed unbind restores the checked state and the row. The listener is
                        // still null, so setChecked(true) does not start a new bind.
                        mSinaCheckBox.setChecked(true);
                        mSinaInfoLayout.setVisibility(View.VISIBLE);
                        mSinaCheckBox.setOnCheckedChangeListener(mSinaCheckBoxListener);
                        if (error != null && error instanceof HttpException) {
                            ToastUtils.show(BaseApplication.app, "错误:" + error.getDetail());
                        }
                    }
                });
            }
        }
    };

    /**
     * Receives the Weibo profile after a token check or authorization. On success it passes uid,
     * nickname, token and expiry to bindWeiboAccount, and the checkbox listener stays detached
     * until that request finishes.
     */
    private OnGetPlatformAccountInfoListener mOnGetWeiboPlatformAccountInfoListener = new OnGetPlatformAccountInfoListener() {

        @Override
        public void onComplete(String uid, String token,
                long expireTime, String nickName, int gender, String icon) {
            bindWeiboAccount(uid, nickName, token, expireTime);
        }

        @Override
        public void onFail() {
            // A failed or cancelled profile fetch rolls the box back to unbound on the UI thread
            // and reattaches the listener.
            runOnUiThread(new Runnable() {
                public void run() {
                    mSinaInfoLayout.setVisibility(View.GONE);
                    mSinaCheckBox.setChecked(false);
                    mSinaCheckBox.setOnCheckedChangeListener(mSinaCheckBoxListener);
                }
            });
        }

        @Override
        public void onCancel() {
            runOnUiThread(new Runnable() {
                public void run() {
                    mSinaInfoLayout.setVisibility(View.GONE);
                    mSinaCheckBox.setChecked(false);
                    mSinaCheckBox.setOnCheckedChangeListener(mSinaCheckBoxListener);
                }
            });
        }
    };

    /**
     * Same flow as the Weibo listener with the QQ helpers: checkQQTokenExpired, then qqAuth when
     * the token is not valid, then getQQPlatformInfo feeding mOnGetQQPlatformAccountInfoListener.
     * Unchecking sends a type 3 unbind.
     */
    private CompoundButton.OnCheckedChangeListener mQQCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            mQQCheckBox.setOnCheckedChangeListener(null);
            setMobclickAgentEvent(3);
            if (isChecked) {
                checkQQTokenExpired(new OnCheckTokenListener() {

                    @Override
                    public void onComplete(String uid, String token,
                            long expireTime) {
                        getQQPlatformInfo(mOnGetQQPlatformAccountInfoListener);
                    }

                    @Override
                    public void onFail() {
                        qqAuth(new OnAuthListener() {

                            @Override
                            public void onComplete(String uid, String token,
                                    long expireTime) {
                                getQQPlatformInfo(mOnGetQQPlatformAccountInfoListener);
                            }

                            @Override
                            public void onFail() {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        mQQCheckBox.setChecked(false);
                                        mQQInfoLayout.setVisibility(View.GONE);
                                        mQQCheckBox.setOnCheckedChangeListener(mQQCheckBoxListener);
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        mQQCheckBox.setChecked(false);
                                        mQQInfoLayout.setVisibility(View.GONE);
                                        mQQCheckBox.setOnCheckedChangeListener(mQQCheckBoxListener);
                                    }
                                });
                            }
                        });
                    }
                });
            } else {
                // Hides the row once the unbind request starts; clearQQAuth runs only after the
                // server confirms the unbind.
                UserController.getInstance().cancelAccountBind(getLoginAccount(), 3, (String) buttonView.getTag(), new Listener<Boolean>() {

                    @Override
                    public void onStart(Controller controller) {
                        mQQInfoLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete(Controller controller,
                            Boolean result, Object... otherResults) {
                        clearQQAuth();
                        mQQCheckBox.setOnCheckedChangeListener(mQQCheckBoxListener);
                    }

                    @Override
                    public void onFail(Controller controller, ClientException error) {
                        // setChecked(true) runs while the listener is null, so it starts no
                        // authorization.
                        mQQCheckBox.setChecked(true);
                        mQQInfoLayout.setVisibility(View.VISIBLE);
                        mQQCheckBox.setOnCheckedChangeListener(mQQCheckBoxListener);
                        if (error != null && error instanceof HttpException) {
                            ToastUtils.show(BaseApplication.app, "错误:" + error.getDetail());
                        }
                    }
                });
            }
        }
    };

    /**
     * Receives the QQ profile and starts bindQQAccount. Failure or cancel unchecks and hides on
     * the UI thread, then reattaches the listener.
     */
    private OnGetPlatformAccountInfoListener mOnGetQQPlatformAccountInfoListener = new OnGetPlatformAccountInfoListener() {

        @Override
        public void onComplete(String uid, String token,
                long expireTime, String nickName, int gender, String icon) {
            bindQQAccount(uid, nickName, token, expireTime);
        }

        @Override
        public void onFail() {
            runOnUiThread(new Runnable() {
                public void run() {
                    mQQCheckBox.setChecked(false);
                    mQQInfoLayout.setVisibility(View.GONE);
                    mQQCheckBox.setOnCheckedChangeListener(mQQCheckBoxListener);
                }
            });
        }

        @Override
        public void onCancel() {
            runOnUiThread(new Runnable() {
                public void run() {
                    mQQCheckBox.setChecked(false);
                    mQQInfoLayout.setVisibility(View.GONE);
                    mQQCheckBox.setOnCheckedChangeListener(mQQCheckBoxListener);
                }
            });
        }
    };

    /**
     * Adds a client check ahead of the Weibo-style flow. If checkWechatClientValid returns false,
     * a dialog says WeChat is missing or too old, and the box is rolled back at once without any
     * authorization or bind request. Unchecking sends a type 4 unbind and clears the WeChat
     * authorization on success.
     */
    private CompoundButton.OnCheckedChangeListener mWechatCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mWeichatCheckBox.setOnCheckedChangeListener(null);
            setMobclickAgentEvent(4);
            if (isChecked) {
                if (!checkWechatClientValid()) {
                    new MaterialDialog.Builder(getActivity()).title("提示")
                            .content("目前您的微信版本过低或未安装微信")
                            .positiveText("确定").show();
                    // The rollback follows the dialog immediately, while the listener is still
                    // detached, so unchecking here starts no unbind.
                    mWeichatCheckBox.setChecked(false);
                    mWeichatInfoLayout.setVisibility(View.GONE);
                    mWeichatCheckBox
                            .setOnCheckedChangeListener(mWechatCheckBoxListener);
                } else {
                    // Valid client: token check, then wechatAuth when needed, then the profile
                    // fetch that ends in bindWeChatAccount.
                    checkWechatTokenExpired(new OnCheckTokenListener() {

                        @Override
                        public void onComplete(String uid, String token,
                                long expireTime) {
                            getWeChatPlatformInfo(mOnGetWeChatPlatformAccountInfoListener);
                        }

                        @Override
                        public void onFail() {
                            wechatAuth(new OnAuthListener() {

                                @Override
                                public void onComplete(String uid,
                                        String token, long expireTime) {
                                    getWeChatPlatformInfo(mOnGetWeChatPlatformAccountInfoListener);
                                }

                                @Override
                                public void onFail() {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            mWeichatCheckBox.setChecked(false);
                                            mWeichatInfoLayout
                                                    .setVisibility(View.GONE);
                                            mWeichatCheckBox
                                                    .setOnCheckedChangeListener(mWechatCheckBoxListener);
                                        }
                                    });
                                }

                                @Override
                                public void onCancel() {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            mWeichatCheckBox.setChecked(false);
                                            mWeichatInfoLayout
                                                    .setVisibility(View.GONE);
                                            mWeichatCheckBox
                                                    .setOnCheckedChangeListener(mWechatCheckBoxListener);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            } else {
                // Row hidden immediately; onFail shows it again and re-checks the box.
                mWeichatInfoLayout.setVisibility(View.GONE);
                UserController.getInstance().cancelAccountBind(getLoginAccount(),
                        4, (String) buttonView.getTag(),
                        new Listener<Boolean>() {

                            @Override
                            public void onStart(Controller controller) {
                                mWeichatInfoLayout.setVisibility(View.GONE);
                            }

                            @Override
                            public void onComplete(Controller controller,
                                    Boolean result, Object... otherResults) {
                                clearWechatAuth();
                                mWeichatCheckBox
                                        .setOnCheckedChangeListener(mWechatCheckBoxListener);
                            }

                            @Override
                            public void onFail(Controller controller,
                                    ClientException error) {
                                mWeichatCheckBox.setChecked(true);
                                mWeichatInfoLayout.setVisibility(View.VISIBLE);
                                mWeichatCheckBox
                                        .setOnCheckedChangeListener(mWechatCheckBoxListener);
                                if (error != null
                                        && error instanceof HttpException) {
                                    ToastUtils.show(BaseApplication.app,
                                            "错误:" + error.getDetail());
                                }
                            }
                        });
            }
        }
    };

    /**
     * Receives the WeChat profile and starts bindWeChatAccount. Failure or cancel rolls back on
     * the UI thread and reattaches the listener.
     */
    private OnGetPlatformAccountInfoListener mOnGetWeChatPlatformAccountInfoListener = new OnGetPlatformAccountInfoListener() {

        @Override
        public void onComplete(String uid, String token,
                long expireTime, String nickName, int gender, String icon) {
            bindWeChatAccount(uid, nickName, token, expireTime);
        }

        @Override
        public void onFail() {
            runOnUiThread(new Runnable() {
                public void run() {
                    mWeichatCheckBox.setChecked(false);
                    mWeichatInfoLayout.setVisibility(View.GONE);
                    mWeichatCheckBox.setOnCheckedChangeListener(mWechatCheckBoxListener);
                }
            });
        }

        @Override
        public void onCancel() {
            runOnUiThread(new Runnable() {
                public void run() {
                    mWeichatCheckBox.setChecked(false);
                    mWeichatInfoLayout.setVisibility(View.GONE);
                    mWeichatCheckBox.setOnCheckedChangeListener(mWechatCheckBoxListener);
                }
            });
        }
    };

    /**
     * Completes the mobile flow started by mMobileCheckBoxListener. Any result other than
     * RESULT_OK hides the row and unchecks the box, which fires nothing because the listener is
     * still detached. RESULT_OK shows the row and, when data is present, uses its "result" extra
     * as both the displayed number and the tag for a later unbind. The listener is reattached in
     * both cases.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_BIND_MOBILE) {
            if (resultCode != Activity.RESULT_OK) {
                mMobileInfoLayout.setVisibility(View.GONE);
                mMobileCheckBox.setChecked(false);
            } else {
                mMobileInfoLayout.setVisibility(View.VISIBLE);
                if (data != null) {
                    mMobileAccountTextView.setText(data.getStringExtra("result"));
                    mMobileCheckBox.setTag(data.getStringExtra("result"));
                }
            }
            mMobileCheckBox.setOnCheckedChangeListener(mMobileCheckBoxListener);
        }
    }

    /**
     * Posts a MobclickAgentEvent named setting_binding on the common event bus, with the platform
     * code as a string parameter. For example, a QQ toggle posts type "3". Each of the four
     * checkbox listeners calls it on every toggle, before branching on checked or unchecked.
     */
    private void setMobclickAgentEvent(int type) {
        HashMap<String,String> parameters = new HashMap<>();
        parameters.put("type", "" + type);
        EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "setting_binding", parameters));
    }
}
