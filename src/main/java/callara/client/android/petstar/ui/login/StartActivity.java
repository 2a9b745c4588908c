/*
 * Shows the start screen, with buttons that open the password login and registration screens and
 * icons that sign in through Sina Weibo, QQ or WeChat. A third-party sign-in first runs the
 * inherited authorization call, then passes the returned id, token and expiry to
 * UserController.login and keeps the returned Controller in mLastController, so only the newest
 * login request stays live. LoginListener shows a progress dialog while that request runs and
 * opens MainActivity on success. On server code 4101 it fetches the platform profile and opens
 * SubmitAccountInfoActivity instead. Two logo animations run from onResume until onPause.
 */
package callara.client.android.petstar.ui.login;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import callara.client.android.library.account.Account;
import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.exception.HttpException;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.person.me.SubmitAccountInfoActivity;
import callara.client.android.sharelib.ShareActivity;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;

public class StartActivity extends ShareActivity {

    /**
     * Endless animator that swaps the eye logo image. It is rebuilt by startAnim and set to null
     * by stopAnim.
     */
    private ValueAnimator mEyeAnimator;
    /**
     * One-shot slide-and-fade animation of the second logo image. It is rebuilt on every resume.
     */
    private AnimatorSet mAnimatorSet;
    private ImageView mEyeImageView;
    private ImageView mPopImageView;

    /**
     * Progress dialog created in LoginListener.onStart. onComplete and onFail dismiss it, so they
     * rely on onStart having run first.
     */
    private MaterialDialog mMaterialDialog;

    /**
     * Handle of the pending login request. It is cancelled before a new login starts, when the
     * progress dialog is dismissed, and in finish().
     */
    private Controller mLastController;

    private Button mLoginButton;
    private Button mRegisterButton;

    /**
     * Login type codes. Each is passed to the analytics event, to UserController.login, and to
     * SubmitAccountInfoActivity.
     */
    private static final int REGISTER_TYPE_SINA = 2;
    private static final int REGISTER_TYPE_QQ = 3;
    private static final int REGISTER_TYPE_WEICHAT= 4;

    private ImageView mSinaLoginButton;
    private ImageView mQQLoginButton;
    private ImageView mWeiChatLoginButton;

    public static void launch(Activity activity){
        if(activity != null){
            activity.startActivity(new Intent(activity, StartActivity.class));
        }
    }

    /**
     * A non-Activity context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is required for
     * startActivity to work from it.
     */
    public static void launch(Context context){
        if(context != null){
            Intent intent = new Intent(context, StartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // The dialog cannot be cancelled, and its only button finishes the activity. onCreate
        // still goes on to set up the rest of the screen.
        if(Helper.isEmulator(getContext())){
            new MaterialDialog.Builder(getActivity())
                    .title("提示")
                    .content("不支持当前系统")
                    .cancelable(false)
                    .positiveText("确定")
                    .callback(new MaterialDialog.ButtonCallback(){
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            finish();
                        }
                    })
                    .show();
        }

        mLoginButton = (Button) findViewById(R.id.login_button);
        mRegisterButton = (Button) findViewById(R.id.register_button);
        mEyeImageView = (ImageView) findViewById(R.id.logo_2);
        mPopImageView = (ImageView) findViewById(R.id.logo_3);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               LoginActivity.launch(getActivity());
            }
        });
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 RegisterActivity.launch(getActivity());
            }
        });

        mWeiChatLoginButton = (ImageView) findViewById(R.id.weichat_login_button);
        mWeiChatLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is recorded before any check, so the click counts even when
                // authorization never starts.
                setMobclickAgentEvent("login_clicks",REGISTER_TYPE_WEICHAT );
                // Only the WeChat path checks the installed client first. If the check fails, a
                // notice is shown and no authorization is attempted.
                if(!checkWechatClientValid()) {
                    new MaterialDialog.Builder(getActivity())
                        .title("提示")
                        .content("目前您的微信版本过低或未安装微信")
                        .positiveText("确定")
                        .show();
                    return;
                }

                // onComplete cancels any earlier request before starting a new login, which keeps
                // a single request in flight. onCancel does nothing, so backing out of
                // authorization leaves the screen unchanged.
                wechatAuth(new OnAuthListener(){

                    @Override
                    public void onComplete(String id, String token, long expireTime) {
                        if(mLastController != null){
                            mLastController.cancelController();
                        }
                        // The new account comes from Account.newAccount(0), and the password
                        // argument is empty. The listener remembers the type so a 4101 failure can
                        // fetch the profile from the matching platform.
                        mLastController = UserController.getInstance().login(Account.newAccount(0), REGISTER_TYPE_WEICHAT, id, "", token, expireTime, "86", new LoginListener(REGISTER_TYPE_WEICHAT));
                    }

                    @Override
                    public void onFail() {
                        ToastUtils.show(getContext(), "微信授权失败");
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });

        mQQLoginButton = (ImageView) findViewById(R.id.qq_login_button);
        mQQLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMobclickAgentEvent("login_clicks",REGISTER_TYPE_QQ );
                // Same flow as WeChat, but with no client check and using the QQ type code.
                qqAuth(new OnAuthListener(){
                    @Override
                    public void onComplete(String id, String token, long expireTime) {
                        if(mLastController != null){
                            mLastController.cancelController();
                        }
                        mLastController = UserController.getInstance().login(Account.newAccount(0), REGISTER_TYPE_QQ, id, "", token, expireTime, "86", new LoginListener(REGISTER_TYPE_QQ));
                    }

                    @Override
                    public void onFail() {
                        ToastUtils.show(getContext(), "QQ授权失败");
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });

        mSinaLoginButton = (ImageView) findViewById(R.id.sina_login_button);
        mSinaLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMobclickAgentEvent("login_clicks",REGISTER_TYPE_SINA );
                // Same flow as QQ, using the Weibo type code.
                sinaAuth(new OnAuthListener(){
                    @Override
                    public void onComplete(String id, String token, long expireTime) {
                        if(mLastController != null){
                            mLastController.cancelController();
                        }
                        mLastController = UserController.getInstance().login(Account.newAccount(0), REGISTER_TYPE_SINA, id, "", token, expireTime, "86", new LoginListener(REGISTER_TYPE_SINA));
                    }

                    @Override
                    public void onFail() {
                        ToastUtils.show(getContext(), "微博授权失败");
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });

        // The three inherited clear calls run on every creation of this screen, before any login
        // icon can be tapped.
        clearWeiBoAuth();
        clearWechatAuth();
        clearQQAuth();

        // Stops the push connection whenever this screen is created.
        MessagePushController.getInstance().stopConnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Animations start only while the screen is visible, and onPause stops them.
        startAnim();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAnim();
    }

    private void startAnim(){
        // Cancels any running animators first, so calling startAnim again does not stack a second
        // endless animator.
        stopAnim();
        mAnimatorSet = new AnimatorSet();
        // The pop image starts 200 px right of and below its place and fully transparent. Over
        // 1500 ms it slides to its layout position and fades in, slowing near the end.
        mAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(mPopImageView, "translationX", new float[]{200, 0}),
                ObjectAnimator.ofFloat(mPopImageView, "translationY", new float[]{200, 0}),
                ObjectAnimator.ofFloat(mPopImageView, "alpha", new float[]{0, 1})
        );
        mAnimatorSet.setInterpolator(new DecelerateInterpolator());
        mAnimatorSet.setDuration(1500).start();

        // The value runs 0 to 6 over 1400 ms and then back, forever, because the repeat mode is
        // REVERSE. Value 0 comes up only at the turning point, about once every 2800 ms, so the
        // first drawable flashes briefly and the second shows the rest of the time.
        mEyeAnimator = ValueAnimator.ofInt(0, 6);
        mEyeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                Object value = animation.getAnimatedValue();
                // Frames at value 0 show login_icon_3, and every other frame shows login_icon_2.
                if(value == Integer.valueOf(0)){
                    mEyeImageView.setImageResource(R.drawable.login_icon_3);
                }else {
                    mEyeImageView.setImageResource(R.drawable.login_icon_2);
                }
            }
        });
        mEyeAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mEyeAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mEyeAnimator.setDuration(1400);
        mEyeAnimator.start();
    }

    private void stopAnim(){
        if(mAnimatorSet != null){
            mAnimatorSet.cancel();
        }
        if(mEyeAnimator != null){
            mEyeAnimator.cancel();
        }
        // Clearing the fields lets stopAnim run safely again from onPause, finish or startAnim.
        mAnimatorSet = null;
        mEyeAnimator = null;
    }

    @Override
    public void finish() {
        super.finish();
        // finish() can run on the success path or from the emulator dialog, so animations and any
        // pending login are stopped here as well as in onPause.
        stopAnim();

        if(mLastController != null){
            mLastController.cancelController();
        }
    }

    /**
     * Receives the outcome of UserController.login for one sign-in type. It drives the progress
     * dialog and decides where the user goes next.
     */
    private class LoginListener extends Listener<Boolean> {
        private int mRegisterType;

        public LoginListener(int registerType) {
            this.mRegisterType = registerType;
        }

        @Override
        public void onStart(Controller controller) {
            // The dialog has no buttons, only an indeterminate spinner. Dismissing it by any route
            // runs the listener below, which cancels and clears the pending request.
            mMaterialDialog = new MaterialDialog.Builder(StartActivity.this)
                    .content("正在登录中,请稍候...")
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(mLastController != null){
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
            // Dismissing here also fires the dismiss listener, so mLastController is null by the
            // time finish() runs.
            mMaterialDialog.dismiss();

            // Opens the main screen and closes this one, so Back does not return to the start
            // screen.
            MainActivity.launch(getActivity());
            finish();
        }

        @Override
        public void onFail(Controller controller, ClientException error) {
            // The dialog is closed for every failure. Only an HttpException with code 4101 leads
            // anywhere else; any other error ends here with no message.
            mMaterialDialog.dismiss();

            // Code 4101: fetch the platform profile and continue on the account info screen
            if(error instanceof HttpException){
                if(((HttpException) error).getCode() == 4101){
                    // The stored type picks which platform to ask for the profile. A type that
                    // matches none of the three codes does nothing.
                    if (REGISTER_TYPE_SINA == mRegisterType) {
                        getSinaPlatformInfo(new OnGetPlatformAccountInfoListener() {
                            @Override
                            public void onComplete(String id, String token, long expireTime, String name, int gender, String icon) {
                                // The id, token, expiry, name, gender and icon from the platform
                                // are passed on so the next screen can finish registration with
                                // them.
                                SubmitAccountInfoActivity.launch(getActivity(), REGISTER_TYPE_SINA, id, token, expireTime, name, gender, icon);
                            }

                            @Override
                            public void onFail() {
                                ToastUtils.show(getContext(), "获取微博个人信息失败,请重新授权登录");
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    } else if (REGISTER_TYPE_QQ == mRegisterType) {
                        getQQPlatformInfo(new OnGetPlatformAccountInfoListener() {
                            @Override
                            public void onComplete(String id, String token, long expireTime, String name, int gender, String icon) {
                                SubmitAccountInfoActivity.launch(getActivity(), REGISTER_TYPE_QQ, id, token, expireTime, name, gender, icon);
                            }

                            @Override
                            public void onFail() {
                                ToastUtils.show(getContext(), "获取QQ个人信息失败,请重新授权登录");
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    } else if (REGISTER_TYPE_WEICHAT == mRegisterType) {
                        getWeChatPlatformInfo(new OnGetPlatformAccountInfoListener() {
                            @Override
                            public void onComplete(String id, String token, long expireTime, String name, int gender, String icon) {
                                SubmitAccountInfoActivity.launch(getActivity(), REGISTER_TYPE_WEICHAT, id, token, expireTime, name, gender, icon);
                            }

                            @Override
                            public void onFail() {
                                ToastUtils.show(getContext(), "获取微信个人信息失败,请重新授权登录");
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                }
            }
        }
    }
}
