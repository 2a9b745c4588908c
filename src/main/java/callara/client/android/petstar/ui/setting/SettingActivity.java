/*
 * Shows the settings screen: a list of rows that each open another screen, plus cache, version,
 * logout and account-binding status. onCreate finds the views, wires one click listener per row
 * and starts two background jobs: measuring the temp-directory size and asking the server for
 * version info. Their results come back through callbacks that fill mCacheSizeTxt, mNewVersionView
 * and mCheckVersionBean, which later clicks read. onResume refetches the bound-account list each
 * time the screen returns to the front, so the four bind icons reflect changes made on the binding
 * screen. Most row clicks first post a MobclickAgentEvent on the common event bus, then act.
 */
package callara.client.android.petstar.ui.setting;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.BindAccount;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.DownloadController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.library.http.bean.CheckVersionBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.person.me.AccountInfoActivity;
import callara.client.android.petstar.ui.setting.bind.OAuthAccountBindActivity;
import callara.client.android.petstar.ui.setting.invite.InviteFriendActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.SizeUtils;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class SettingActivity extends PetstarActivity {

    private TitleBar mTitleBar;

    private View mAccountInfoLayout;

    private View mInviteFriendLayout;

    private View mMessageNoticeLayout;

    private View mVideoPlayLayout;

    private View mBlackUserLayout;

    private View mAboutLayout;

    private View mLogoutLayout;

    private View mClearCacheLayout;

    private View mCheckVersionLayout;

    private TextView mCacheSizeTxt;

    private TextView mVersionName;

    /**
     * Becomes true once refreshCacheSize has shown a size, whether measured, absent or failed, and
     * clearCache refuses to clear while it is false; it is written only inside main-thread
     * runnables.
     */
    private boolean isCacleSizeComplete = false;

    /**
     * Stays null until checkVersion's callback stores a result, and a null result overwrites any
     * earlier one; the check-version click does nothing while it is null.
     */
    private CheckVersionBean mCheckVersionBean;

    private ImageView mNewVersionView;

    /**
     * Created by clearCache's onStart callback and dismissed by onComplete or onFail, so those two
     * depend on onStart having run first.
     */
    private MaterialDialog mMaterialDialog;

    private View mOAuthBindLayout;

    private ImageView mBindWeibo;

    private ImageView mBindWechat;

    private ImageView mBindQQ;

    private ImageView mBindMobile;

    /**
     * Holds the list last delivered by getBindAccountList; the icon loop reads this field right
     * after assigning it.
     */
    private List<BindAccount> mBindAccounts;

    /**
     * A null activity is ignored and nothing starts.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, SettingActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initTitleBar();

        mAccountInfoLayout = findViewById(R.id.account_info_layout);
        mOAuthBindLayout = findViewById(R.id.oauth_bind_layout);
        mInviteFriendLayout = findViewById(R.id.invite_friend_layout);
        mMessageNoticeLayout = findViewById(R.id.msg_notice_layout);
        mVideoPlayLayout = findViewById(R.id.video_play_layout);
        mBlackUserLayout = findViewById(R.id.black_user_layout);
        mAboutLayout = findViewById(R.id.about_layout);
        mLogoutLayout = findViewById(R.id.logout_layout);
        mClearCacheLayout = findViewById(R.id.clear_cache_layout);
        mCheckVersionLayout = findViewById(R.id.check_app_version_layout);

        mNewVersionView = (ImageView) findViewById(R.id.new_version_icon);
        mBindWeibo = (ImageView) findViewById(R.id.setting_bind_weibo);
        mBindWechat = (ImageView) findViewById(R.id.setting_bind_wechat);
        mBindQQ = (ImageView) findViewById(R.id.setting_bind_qq);
        mBindMobile = (ImageView) findViewById(R.id.setting_bind_mobile);

        mCacheSizeTxt = (TextView) findViewById(R.id.clear_size);
        mVersionName = (TextView) findViewById(R.id.version_name);

        // The version label is fixed text here, not read from the installed package.
        mVersionName.setText("当前版本1.0.0");

        // This row and most rows below share one pattern: post an analytics event naming the row,
        // then launch the target screen with this activity.
        mAccountInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus()
                        .post(new MobclickAgentEvent(getActivity(), "setting_PI"));
                AccountInfoActivity.launch(getActivity());
            }
        });

        // The bind row is the only navigation row here that posts no analytics event.
        mOAuthBindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OAuthAccountBindActivity.launch(getActivity());
            }
        });

        mInviteFriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus()
                        .post(new MobclickAgentEvent(getActivity(), "setting_invite"));
                InviteFriendActivity.launch(getActivity());
            }
        });

        mMessageNoticeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus()
                        .post(new MobclickAgentEvent(getActivity(), "setting_IMremind"));
                MessageNoticeSettingActivity.launch(getActivity());
            }
        });

        mVideoPlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus()
                        .post(new MobclickAgentEvent(getActivity(), "setting_playset"));
                VideoPlaySettingActivity.launch(getActivity());
            }
        });

        mBlackUserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus()
                        .post(new MobclickAgentEvent(getActivity(), "setting_blacklist"));
                BlackUserListActivity.launch(getActivity());
            }
        });

        mAboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus()
                        .post(new MobclickAgentEvent(getActivity(), "setting_about"));
                AboutActivity.launch(getActivity());
            }
        });

        // Logout passes a null listener, so the controller call is not awaited or checked before
        // the application-wide logout runs.
        mLogoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus()
                        .post(new MobclickAgentEvent(getActivity(), "setting_quit"));
                UserController.getInstance().logout(getLoginAccount(), null);
                BaseApplication.app.logout();
            }
        });

        findViewById(R.id.feedback_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus()
                        .post(new MobclickAgentEvent(getActivity(), "setting_feedback"));
                // Feedback opens a message conversation with a UserBean built locally; only uid
                // and nickName are set, so every other field keeps its default.
                UserBean bean = new UserBean();
                bean.uid = 10001L;
                bean.nickName = "有宠小助手";
                UserMessageActivity.launch(getActivity(), bean);
            }
        });

        findViewById(R.id.tips_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus()
                        .post(new MobclickAgentEvent(getActivity(), "setting_tips"));
                // Opens the shared web view with a fixed page address and a fixed title; nothing
                // here checks the network first.
                PublicWebViewActivity.launch(SettingActivity.this, "http://www.petapp.example/app/info/skill.html", "小技巧");
            }
        });

        findViewById(R.id.grade_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus()
                        .post(new MobclickAgentEvent(getActivity(), "setting_score"));
                gotoMarket();
            }
        });

        mClearCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus()
                        .post(new MobclickAgentEvent(getActivity(), "setting_clear"));
                clearCache();
            }
        });

        mCheckVersionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus()
                        .post(new MobclickAgentEvent(getActivity(), "setting_newversion"));
                // Before checkVersion has answered, or after it failed, the click only posts the
                // analytics event; flag 1 shows a toast, 2 an optional update dialog, 3 a forced
                // one, and any other value does nothing.
                if (mCheckVersionBean != null) {
                    if (mCheckVersionBean.flag == 1) {
                        ToastUtils.show(getActivity(), "当前使用为最新版本");
                    } else if (mCheckVersionBean.flag == 2) {
                        new MaterialDialog.Builder(getContext())
                                .title("有新版本啦！")
                                .content(mCheckVersionBean.content)
                                .positiveText("去更新")
                                .negativeText("取消")
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        // The file name is a fixed prefix, then the server version
                                        // string, then ".apk"; for version "2.1" it ends in
                                        // "2.1.apk".
                                        downloadApk(mCheckVersionBean.url, "有宠" + mCheckVersionBean.version + ".apk");
                                    }
                                })
                                .show();
                    } else if (mCheckVersionBean.flag == 3) {
                        new MaterialDialog.Builder(getContext())
                                .title("需要更新到新版本！")
                                .content(mCheckVersionBean.content)
                                .cancelable(false)
                                .positiveText("确定")
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        downloadApk(mCheckVersionBean.url, "有宠" + mCheckVersionBean.version + ".apk");
                                    }
                                })
                                .show();
                    }
                }
            }
        });
        // Both jobs run once per onCreate; the bind icons are refreshed in onResume instead, so
        // they also update after returning from another screen.
        refreshCacheSize();
        checkVersion();
    }

    private void downloadApk(String url, String fileName) {
        // new File(fileName).getName() keeps only the last path segment, so a version string
        // containing "/" cannot push the file outside the download temp directory; "x/y.apk"
        // becomes "y.apk".
        Uri uri = Uri.fromFile(new File(BaseApplication.app.getDownloadTmpDir(), new File(fileName).getName()));
        // The null listener means download progress and failure are not reported back to this
        // screen.
        DownloadController.getInstance().download(UriUtils.parseUri(url), uri, null);
    }

    /**
     * Failures are ignored, so the new-version badge keeps its layout state and mCheckVersionBean
     * keeps any earlier value.
     */
    private void checkVersion() {
        BusinessControllers.getInstance().checkVersion(getLoginAccount(), new Listener<CheckVersionBean>() {
            @Override
            public void onComplete(Controller controller, CheckVersionBean result, Object... otherResults) {
                mCheckVersionBean = result;
                if (mCheckVersionBean != null) {
                    if (mCheckVersionBean.flag == 1) {
                        // Only flag 1 hides the badge; flag 2, 3 or any other value shows it.
                        mNewVersionView.setVisibility(View.GONE);
                    } else {
                        mNewVersionView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFail(Controller controller, ClientException exception) {
            }
        });
    }

    private void clearCache() {
        if (!isCacleSizeComplete) {
            // While the size is still being measured, this dialog only informs; it has no action,
            // and tapping the row again later starts the clear.
            new MaterialDialog.Builder(getContext())
                    .content("正在计算缓存大小")
                    .negativeText("取消")
                    .show();
        } else {
            BusinessControllers.getInstance().clearCache(getLoginAccount(), new Listener<Boolean>() {
                @Override
                public void onStart(Controller controller) {
                    // Assigning the field here is what lets onComplete and onFail below dismiss
                    // the same dialog.
                    mMaterialDialog = new MaterialDialog.Builder(getContext())
                            .content("正在处理中,请稍候...")
                            .progress(true, 0)
                            .show();
                }

                @Override
                public void onComplete(Controller controller, Boolean result, Object... otherResults) {
                    mMaterialDialog.dismiss();
                    // Measuring again after the clear updates the size label; isCacleSizeComplete
                    // is already true, so a second clear is not blocked meanwhile.
                    refreshCacheSize();
                    ToastUtils.show(getActivity(), "缓存清除成功");
                }

                @Override
                public void onFail(Controller controller, ClientException exception) {
                    mMaterialDialog.dismiss();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including the first one right after onCreate.
        refreshBindAccountList();
    }

    private void refreshCacheSize() {
        // The directory walk runs on the background executor; each branch hands its label update
        // back through MainThreadExecutor because views must be touched on the main thread.
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final File cacheDir = BaseApplication.app.getTmpDir();
                    if (BaseApplication.app.getTmpDir().exists()) {
                        // The byte total from FileUtils.sizeOfDirectory is divided by 3 before
                        // formatting, so a directory of 3,145,728 bytes is formatted as 1,048,576
                        // bytes.
                        final String size = SizeUtils.formetFileSize(FileUtils.sizeOfDirectory(cacheDir) / 3);
                        MainThreadExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                isCacleSizeComplete = true;
                                mCacheSizeTxt.setText("(" + size + ")");
                            }
                        });
                    } else {
                        // A missing temp directory counts as measured and shows the formatted size
                        // of zero.
                        MainThreadExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                isCacleSizeComplete = true;
                                final String size = SizeUtils.formetFileSize(0);
                                mCacheSizeTxt.setText("(" + size + ")");
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception while measuring still marks the size complete and shows zero,
                    // so clearing is not blocked by a failed measurement.
                    MainThreadExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            isCacleSizeComplete = true;
                            final String size = SizeUtils.formetFileSize(0);
                            mCacheSizeTxt.setText("(" + size + ")");
                        }
                    });
                }
            }
        });
    }

    private void refreshBindAccountList() {
        UserController.getInstance().getBindAccountList(getLoginAccount(), new Listener<List<BindAccount>>() {
            @Override
            public void onComplete(Controller controller, List<BindAccount> result, Object... otherResults) {
                mBindAccounts = result;

                // All four icons are reset to their unbound images before the loop, so an account
                // type absent from the new list shows as unbound rather than keeping an old bound
                // image.
                mBindMobile.setImageResource(R.drawable.setting_unbind_mobile);
                mBindWeibo.setImageResource(R.drawable.setting_unbind_weibo);
                mBindQQ.setImageResource(R.drawable.setting_unbind_qq);
                mBindWechat.setImageResource(R.drawable.setting_unbind_wechat);

                // Type 1 maps to mobile, 2 to Weibo, 3 to QQ and 4 to WeChat; other type values
                // change no icon.
                for (BindAccount bindAccount : mBindAccounts) {
                    if(bindAccount.isRegAccount == 1) {
                        if(bindAccount.type == 1) {
                            mBindMobile.setImageResource(R.drawable.setting_bind_mobile);
                        } else if(bindAccount.type == 2) {
                            mBindWeibo.setImageResource(R.drawable.setting_bind_weibo);
                        } else if(bindAccount.type == 3) {
                            mBindQQ.setImageResource(R.drawable.setting_bind_qq);
                        } else if(bindAccount.type == 4) {
                            mBindWechat.setImageResource(R.drawable.setting_bind_wechat);
                        }
                    } else {
                        if(bindAccount.type == 1) {
                            mBindMobile.setImageResource(R.drawable.setting_bind_mobile);
                        } else if(bindAccount.type == 2) {
                            mBindWeibo.setImageResource(R.drawable.setting_bind_weibo);
                        } else if(bindAccount.type == 3) {
                            mBindQQ.setImageResource(R.drawable.setting_bind_qq);
                        } else if(bindAccount.type == 4) {
                            mBindWechat.setImageResource(R.drawable.setting_bind_wechat);
                        }
                    }
                }
            }
        });
    }

    private void gotoMarket() {
        try {
            // The market URI is built from this app's own package name, so the store opens on this
            // app's listing.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            ToastUtils.show(getActivity(), "没有找到可用的应用市场");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("设置");
        mTitleBar.setRightViewIsGone();
        // The title bar's back button just finishes this activity; no result is returned to the
        // caller.
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
