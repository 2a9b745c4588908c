/*
 * Wraps third-party login and sharing for Sina Weibo, QQ, QZone and WeChat through ShareSDK, and
 * builds an invite image from a layout that is never shown on screen. The token checks,
 * authorization calls and profile lookups read uid, token and expiry from each platform's stored
 * db and post the result to the caller's listener on the UI thread. The share methods build
 * ShareParams on AsyncExecutor and report failures with toasts, and successes too for every
 * platform except WeChat Moments. The invite flow fills the inflated view, downloads the pet icon,
 * renders the view to a bitmap, saves it and hands the file path to the
 * initInviteShareViewComplete hook. onCreate must run first, because it initialises the SDK and
 * looks up the views that the invite flow writes into.
 */
package callara.client.android.sharelib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.uilibrary.ClientActivity;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.android.BitmapUtils;
import callara.client.android.utils.executor.AsyncExecutor;

import java.io.File;
import java.util.HashMap;

/**
 * Relies on the inherited getLoginAccount and getActivity for the account and context. The public
 * methods are building blocks for subclasses, which receive the finished invite image through
 * initInviteShareViewComplete.
 */
public class ShareActivity extends ClientActivity {
    /**
     * Static, so every instance shares it. It stays empty until the first logo save completes, and
     * once it is set, onCreate in later instances skips saving the logo again.
     */
    public static String LOGO_IMAGE_PATH;
    public static final String WEIBO_NAME = " @有宠官方微博";
    /**
     * Inflated without a parent in onCreate and used only as the source of the invite bitmap. The
     * child views below are looked up from it and filled by initInviteShareView.
     */
    private View mShareView;
    private TextView mNameView;
    private ImageView mSexView;
    private RoundLetterView mTypeView;
    private TextView mAgeView;
    private TextView mAccountNumView;
    private ImageView mIconView;
    private TextView mInviteCodeView;
    /**
     * Rendered from mShareView on the first getInviteImagePath call and reused by every later
     * call.
     */
    private Bitmap mBitmap;
    private Account mAccount;
    /**
     * Empty until the first invite image save succeeds. After that, initInviteShareView skips the
     * rebuild and only reports this path again.
     */
    private String mInviteImagePath;
    /**
     * Kept from the default pet so the asynchronous callbacks and the cached-path branch can
     * report the same name.
     */
    private String mPetName;

    /**
     * Callback for the check*TokenExpired methods. onComplete carries the credentials the platform
     * already holds; onFail means the stored authorization is not valid.
     */
    public interface OnCheckTokenListener {
        void onComplete(String uid, String token, long expiresTime);
        void onFail();
    }

    /**
     * Callback for the *Auth methods. Only wechatAuth calls onCancel; the Sina, QQ and QZone
     * versions report a user cancel through onFail.
     */
    public interface OnAuthListener {
        void onComplete(String uid, String token, long expiresTime);
        void onFail();
        void onCancel();
    }

    /**
     * Callback for the get*PlatformInfo methods. The gender value is 1 when the platform reports
     * "m" and 2 for any other value, including null.
     */
    public interface OnGetPlatformAccountInfoListener {
        void onComplete(String uid, String token, long expiresTime, String nickName, int gender, String photo);
        void onFail();
        void onCancel();
    }

    @Override
    protected void setMobclickAgentEvent(String eventId, int type) {
        // The int is turned into a string under the single key "type". For example, type 3 becomes
        // the map {type=3}, which is posted with the event id on the common event bus.
        HashMap<String, String> values = new HashMap<>();
        values.put("type", "" + type);
        EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), eventId, values));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK must be initialised before any getPlatform call, including the logo save below.
        ShareSDK.initSDK(this);

        // The logo is saved only while the static path is empty. The save is asynchronous, so
        // LOGO_IMAGE_PATH can still be empty for a while after onCreate returns.
        if (TextUtils.isEmpty(LOGO_IMAGE_PATH)) {
            savePicToFile();
        }

        ShareSDK.initSDK(this);
        // This account is kept for getInviteImagePath, which builds the invite file name from its
        // uuid.
        mAccount = getLoginAccount();
        // The views below must be looked up before initInviteShareView runs, or that method would
        // write into null fields.
        mShareView = LayoutInflater.from(this).inflate(R.layout.invite_friend_share_view, null);
        mNameView = (TextView)mShareView.findViewById(R.id.name);
        mSexView = (ImageView)mShareView.findViewById(R.id.sex_icon);
        mTypeView = (RoundLetterView)mShareView.findViewById(R.id.type);
        mAgeView = (TextView)mShareView.findViewById(R.id.age);
        mAccountNumView = (TextView)mShareView.findViewById(R.id.account_number);
        mIconView = (ImageView)mShareView.findViewById(R.id.icon);
        mInviteCodeView = (TextView)mShareView.findViewById(R.id.invite_code);
    }

    /**
     * Each check*ClientValid method fetches the platform from ShareSDK and returns its
     * isClientValid result directly. No listener and no thread switch are involved.
     */
    public boolean checkWeiboClientValid() {
        Platform weibo = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
        return weibo.isClientValid();
    }

    public boolean checkQQClientValid() {
        Platform qq = ShareSDK.getPlatform(getActivity(), QQ.NAME);
        return qq.isClientValid();
    }

    public boolean checkWechatClientValid() {
        Platform wechat = ShareSDK.getPlatform(getActivity(), Wechat.NAME);
        return wechat.isClientValid();
    }

    public boolean checkQzoneClientValid() {
        Platform zone = ShareSDK.getPlatform(getActivity(), QZone.NAME);
        return zone.isClientValid();
    }

    protected void savePicToFile() {
        // Decodes the bundled share image and passes it to the controller, which writes the file
        // asynchronously.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_local_img);
        Account account = getLoginAccount();
        // The file name comes from the account uuid. For example, uuid "abc" gives
        // "abc_share_logo.jpg", so each account gets its own logo file.
        BusinessControllers.getInstance().savePicToFile(account, account.getUuid() + "_share_logo.jpg", bitmap, new Listener<File>() {
            @Override
            public void onComplete(Controller controller, File file, Object... extra) {
                // Runs when the controller finishes writing. Because the field is static, the path
                // becomes visible to every instance at once.
                LOGO_IMAGE_PATH = file.getPath();
            }
        });
    }

    /**
     * Builds the invite image once, then reuses it. On the first call it fills mShareView from the
     * logged-in account's default pet, then downloads the pet icon. Both the success and the
     * failure of that download continue to getInviteImagePath. The account must have a default pet
     * with a breed, since their fields are read without checks.
     */
    public void initInviteShareView() {
        // An empty path means no invite image has been saved yet, so the view has to be filled and
        // rendered.
        if (TextUtils.isEmpty(mInviteImagePath)) {
            final Account account = getLoginAccount();
            PetBean pet = account.getDefaultPet();
            mNameView.setText(pet.name);
            mPetName = pet.name;
            // isBoy picks the boy sex drawable; any other pet gets the girl drawable.
            if (pet.isBoy()) {
                mSexView.setBackgroundResource(R.drawable.space_pet_sex_boy);
            } else {
                mSexView.setBackgroundResource(R.drawable.space_pet_sex_girl);
            }
            mTypeView.setTitleText(pet.breed.name);
            // The title is always white. The breed colour string is parsed with a fallback: red is
            // used for the fill when the string cannot be parsed.
            mTypeView.setTitleColor(Color.WHITE);
            mTypeView.setBackgroundColorFill(true);
            mTypeView.setBackgroundColor(Helper.parseColor(pet.breed.color, Color.RED));
            mAgeView.setText(TimeUtils.getPetAge(pet.birthday));
            // The account uid is shown after a fixed label, and the invite code in its own view
            // below.
            mAccountNumView.setText("有宠号：" + account.getUid());
            mInviteCodeView.setText(account.getInviteCode());
            // Asks for the S150 variant of the pet icon, cut to a circle. The icon is set before
            // rendering so it appears in the saved image.
            BusinessControllers.getInstance().downloadPicToCircularBitmap(getLoginAccount(), ImageDisplayer.getS150PicUrl(pet.icon),
                    new Listener<Bitmap>() {
                @Override
                public void onComplete(Controller controller, Bitmap bitmap, Object... extra) {
                    mIconView.setImageBitmap(bitmap);
                    getInviteImagePath(mPetName);
                }

                // Even when the icon download fails, the image is still rendered and saved, just
                // without the icon.
                @Override
                public void onFail(Controller controller, ClientException e) {
                    getInviteImagePath(mPetName);
                }
            });
        } else {
            // With a cached path, the hook is posted to the UI thread. This matches the fresh
            // path, which also reaches the hook through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initInviteShareViewComplete(mPetName, mInviteImagePath);
                }
            });
        }
    }

    /**
     * Hook for subclasses, called on the UI thread with the pet name and the saved image path. It
     * does nothing here.
     */
    public void initInviteShareViewComplete(String name, String path) {

    }

    /**
     * Renders mShareView into mBitmap at sizes 600 and 930 the first time it is called, then saves
     * the bitmap through the controller under the account's uuid.
     */
    private void getInviteImagePath(final String name) {
        if (mBitmap==null) {
            // The bitmap is made only once. If the view is filled again later, this render is
            // reused unless mBitmap is reset.
            mBitmap = BitmapUtils.makeViewBitmap(mShareView, 600, 930);
        }
        // The name is the uuid plus a fixed suffix. For example, uuid "abc" gives
        // "abc_share_invite_viw".
        BusinessControllers.getInstance().savePicToFile(mAccount, mAccount.getUuid() + "_share_invite_viw", mBitmap,
                new Listener<File>() {
            @Override
            public void onComplete(Controller controller, File file, Object... extra) {
                // Only onComplete is overridden in this listener, so the hook is reached from here
                // alone.
                super.onComplete(controller, file, extra);
                // Storing the path first lets later initInviteShareView calls take the cached
                // branch.
                mInviteImagePath = file.getPath();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initInviteShareViewComplete(name, mInviteImagePath);
                    }
                });
            }
        });
    }

    /**
     * The check*Token methods return the platform's isAuthValid result immediately, without
     * reading any credentials.
     */
    public boolean checkSinaToken() {
        Platform weibo = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
        return weibo.isAuthValid();
    }

    public boolean checkQZoneToken() {
        Platform zone = ShareSDK.getPlatform(getActivity(), QZone.NAME);
        return zone.isAuthValid();
    }

    public boolean checkWechatToken() {
        Platform wechat = ShareSDK.getPlatform(getActivity(), Wechat.NAME);
        return wechat.isAuthValid();
    }

    /**
     * Checks the stored Sina authorization at once and posts the outcome to the UI thread. If it
     * is valid, the uid, token and getExpiresIn value are read from the platform db before
     * posting. A null listener turns both branches into no-ops.
     */
    public void checkSinaTokenExpired(final OnCheckTokenListener listener) {
        // Sina 新浪
        Platform weibo = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
        if (weibo.isAuthValid()) {
            // The values are copied into final locals so the posted Runnable can capture them.
            final String uid = weibo.getDb().getUserId();
            final String token = weibo.getDb().getToken();
            final long expiresTime = weibo.getDb().getExpiresIn();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onComplete(uid, token, expiresTime);
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFail();
                    }
                }
            });
        }
    }

    /**
     * Same flow as checkSinaTokenExpired, but reads the QQ platform's stored db.
     */
    public void checkQQTokenExpired(final OnCheckTokenListener listener) {
        // QQ
        Platform qq = ShareSDK.getPlatform(getActivity(), QQ.NAME);

        if (qq.isAuthValid()) {
            final String uid = qq.getDb().getUserId();
            final String token = qq.getDb().getToken();
            final long expiresTime = qq.getDb().getExpiresIn();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        listener.onComplete(uid, token, expiresTime);
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFail();
                    }
                }
            });
        }
    }

    /**
     * Same flow as checkSinaTokenExpired, but reads the WeChat platform's stored db.
     */
    public void checkWechatTokenExpired(final OnCheckTokenListener listener) {
        // 微信
        Platform wechat = ShareSDK.getPlatform(getActivity(), Wechat.NAME);

        if (wechat.isAuthValid()) {
            final String uid = wechat.getDb().getUserId();
            final String token = wechat.getDb().getToken();
            final long expiresTime = wechat.getDb().getExpiresIn();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onComplete(uid, token, expiresTime);
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFail();
                    }
                }
            });
        }
    }

    //新浪
    public void sinaAuth(final OnAuthListener listener) {
        // Sina 新浪
        Platform weibo = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
        // The listener is set before authorize so the result reaches it. Error and cancel both end
        // in onFail. On success the credentials are read from the platform db rather than from the
        // result map.
        weibo.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform arg0, int arg1, Throwable arg2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }

            @Override
            public void onComplete(final Platform platform, int arg1, HashMap<String, Object> arg2) {
                // The platform passed to the callback is the one holding the new authorization, so
                // its db supplies the uid, token and expiry.
                final String uid = platform.getDb().getUserId();
                final String token = platform.getDb().getToken();
                final long expiresTime = platform.getDb().getExpiresIn();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onComplete(uid, token, expiresTime);
                        }
                    }
                });
            }

            // Like onError and onComplete, this callback is posted to the UI thread.
            @Override
            public void onCancel(Platform arg0, int arg1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }
        });
        // A single permission string is passed as the only entry of the scope array.
        weibo.authorize(new String[]{"follow_app_official_microblog"});
    }

    //QQ
    public void qqAuth(final OnAuthListener listener) {
        // QQ
        Platform qq = ShareSDK.getPlatform(getActivity(), QQ.NAME);

        // Same flow as sinaAuth for QQ, except that authorize is called with no extra scopes.
        qq.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform arg0, int arg1, Throwable arg2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }

            @Override
            public void onComplete(final Platform platform, int arg1, HashMap<String, Object> arg2) {
                final String uid = platform.getDb().getUserId();
                final String token = platform.getDb().getToken();
                final long expiresTime = platform.getDb().getExpiresIn();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onComplete(uid, token, expiresTime);
                        }
                    }
                });
            }

            // A QQ cancel is reported to the caller as onFail, the same as an error.
            @Override
            public void onCancel(Platform arg0, int arg1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }
        });
        qq.authorize();
    }

    //QQ Zone
    public void qZoneAuth(final OnAuthListener listener) {
        // QQ Zone
        Platform qq = ShareSDK.getPlatform(getActivity(), QZone.NAME);

        // Same flow as qqAuth, but for the QZone platform.
        qq.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform arg0, int arg1, Throwable arg2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }

            @Override
            public void onComplete(final Platform platform, int arg1, HashMap<String, Object> arg2) {
                final String uid = platform.getDb().getUserId();
                final String token = platform.getDb().getToken();
                final long expiresTime = platform.getDb().getExpiresIn();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onComplete(uid, token, expiresTime);
                        }
                    }
                });
            }

            // A QZone cancel is also reported as onFail.
            @Override
            public void onCancel(Platform arg0, int arg1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }
        });
        qq.authorize();
    }

    //WeChat 微信
    public void wechatAuth(final OnAuthListener listener) {
        // WeChat 微信
        Platform wechat = ShareSDK.getPlatform(getActivity(), Wechat.NAME);

        // Same flow as the other auth methods for WeChat. It is the only one that routes a user
        // cancel to onCancel.
        wechat.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform arg0, int arg1, Throwable arg2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }

            @Override
            public void onComplete(final Platform platform, int arg1, HashMap<String, Object> arg2) {
                final String uid = platform.getDb().getUserId();
                final String token = platform.getDb().getToken();
                final long expiresTime = platform.getDb().getExpiresIn();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onComplete(uid, token, expiresTime);
                        }
                    }
                });
            }

            // Unlike Sina, QQ and QZone, a WeChat cancel reaches listener.onCancel instead of
            // onFail.
            @Override
            public void onCancel(Platform arg0, int arg1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });
            }
        });
        wechat.authorize();
    }

    public void getSinaPlatformInfo(final OnGetPlatformAccountInfoListener listener) {
        // Sina 新浪
        Platform weibo = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
        // The listener is set before showUser so the profile result reaches it. On success it
        // reads credentials, nickname, gender and icon from the platform db. Error and cancel both
        // call onFail.
        weibo.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform arg0, int arg1, Throwable arg2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }

            @Override
            public void onComplete(final Platform platform, int arg1, HashMap<String, Object> arg2) {
                final String uid = platform.getDb().getUserId();
                final String token = platform.getDb().getToken();
                final long expiresTime = platform.getDb().getExpiresIn();
                final String nickName = platform.getDb().getUserName();
                // The default is 2, and it becomes 1 only for the exact string "m". For example,
                // "f" or null give 2 and "m" gives 1.
                int genderValue = 2;
                if ("m".equals(platform.getDb().getUserGender())) {
                    genderValue = 1;
                }
                final String icon = platform.getDb().getUserIcon();
                // Copied into a final local so the posted Runnable can capture the chosen value.
                final int gender = genderValue;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onComplete(uid, token, expiresTime, nickName, gender, icon);
                        }
                    }
                });
            }

            // For Sina, a cancelled profile request is reported as onFail.
            @Override
            public void onCancel(Platform arg0, int arg1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }
        });
        // Passing null to showUser starts the profile request; the result arrives in this
        // listener's callbacks.
        weibo.showUser(null);
    }

    public void getQQPlatformInfo(final OnGetPlatformAccountInfoListener listener) {
        // QQ
        Platform qq = ShareSDK.getPlatform(getActivity(), QQ.NAME);

        // Same flow as getSinaPlatformInfo for QQ, with the same "m" to 1, else 2 gender mapping.
        qq.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform arg0, int arg1, Throwable arg2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }

            @Override
            public void onComplete(final Platform platform, int arg1, HashMap<String, Object> arg2) {
                final String uid = platform.getDb().getUserId();
                final String token = platform.getDb().getToken();
                final long expiresTime = platform.getDb().getExpiresIn();
                final String nickName = platform.getDb().getUserName();
                int genderValue = 2;
                if ("m".equals(platform.getDb().getUserGender())) {
                    genderValue = 1;
                }
                final String icon = platform.getDb().getUserIcon();
                final int gender = genderValue;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onComplete(uid, token, expiresTime, nickName, gender, icon);
                        }
                    }
                });
            }

            // For QQ, a cancelled profile request reaches onCancel rather than onFail.
            @Override
            public void onCancel(Platform arg0, int arg1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });
            }
        });
        // Starts the QQ profile request; the listener set above receives the result.
        qq.showUser(null);
    }

    public void getWeChatPlatformInfo(final OnGetPlatformAccountInfoListener listener) {
        // WeChat 微信
        Platform wechat = ShareSDK.getPlatform(getActivity(), Wechat.NAME);
        // Same flow as getQQPlatformInfo for WeChat, including the routing of cancel to onCancel.
        wechat.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform arg0, int arg1, Throwable arg2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }

            @Override
            public void onComplete(final Platform platform, int arg1, HashMap<String, Object> arg2) {
                final String uid = platform.getDb().getUserId();
                final String token = platform.getDb().getToken();
                final long expiresTime = platform.getDb().getExpiresIn();
                final String nickName = platform.getDb().getUserName();
                int genderValue = 2;
                if ("m".equals(platform.getDb().getUserGender())) {
                    genderValue = 1;
                }
                final String icon = platform.getDb().getUserIcon();
                final int gender = genderValue;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onComplete(uid, token, expiresTime, nickName, gender, icon);
                        }
                    }
                });
            }

            // Posted to the UI thread, like the Sina and QQ profile cancels.
            @Override
            public void onCancel(Platform arg0, int arg1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });
            }
        });
        // Starts the WeChat profile request; the listener set above receives the result.
        wechat.showUser(null);
    }

    public void shareToWeibo(final String content, final String imagePath) {
        // The params are built and share is called on AsyncExecutor. Every toast is posted back to
        // the UI thread.
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ShareParams sp = new ShareParams();
                String text = content;
                sp.setText(text);
                // An empty or null image path is left out, so the share carries text only.
                if (!TextUtils.isEmpty(imagePath)) {
                    sp.setImagePath(imagePath);
                }
                Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                weibo.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onError(Platform platform, int i, final Throwable throwable) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                throwable.printStackTrace();
                                ToastUtils.show(getActivity(), "分享失败");
                            }
                        });
                    }

                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(getActivity(), "分享成功");
                            }
                        });
                    }

                    // A cancelled Weibo share shows no toast.
                    @Override
                    public void onCancel(Platform platform, int i) {
                    }
                });
                // The listener must be set before share, or its callbacks would not be delivered
                // to it.
                weibo.share(sp);
            }
        });
    }

    public void shareToQQ(final String title, final String content, final String image, final String url, final boolean isImageLocal) {
        // Builds a title, link, text and image share on AsyncExecutor and posts the success or
        // failure toast to the UI thread.
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ShareParams sp = new ShareParams();
                sp.setTitle(title);
                sp.setTitleUrl(url);
                sp.setText(content);
                // isImageLocal picks the field: true treats image as a file path, false as a
                // remote URL.
                if (isImageLocal) {
                    sp.setImagePath(image);
                } else {
                    sp.setImageUrl(image);
                }

                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.setPlatformActionListener(new PlatformActionListener() {
                    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(getActivity(), "分享成功");
                            }
                        });
                    }
                    public void onError(Platform platform, int action, Throwable t) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(getActivity(), "分享失败");
                            }
                        });
                    }
                    // A cancelled QQ share gives no feedback.
                    public void onCancel(Platform platform, int action) {

                    }
                });
                // 执行图文分享
                qq.share(sp);
            }
        });
    }

    /**
     * Signs out of both QZone and QQ, and each account is removed only if its authorization is
     * currently valid.
     */
    public void clearQQAuth() {
        Platform qzone = ShareSDK.getPlatform(this, QZone.NAME);
        if (qzone.isAuthValid()) {
            qzone.removeAccount(true);
        }

        Platform qq = ShareSDK.getPlatform(this, QQ.NAME);
        if (qq.isAuthValid()) {
            qq.removeAccount(true);
        }
    }

    public void shareToQZone(final String title, final String content, final String image, final String url, final boolean isImageLocal) {
        // Builds the same fields as shareToQQ plus the site name and site URL, then shares to
        // QZone on AsyncExecutor.
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ShareParams sp = new ShareParams();
                sp.setTitle(title);
                sp.setTitleUrl(url); // 标题的超链接
                sp.setText(content);
                if (isImageLocal) {
                    sp.setImagePath(image);
                } else {
                    sp.setImageUrl(image);
                }
                sp.setSite("有宠");
                // The site URL reuses the same url as the title link.
                sp.setSiteUrl(url);

                Platform qZone = ShareSDK.getPlatform(QZone.NAME);
                qZone.setPlatformActionListener(new PlatformActionListener() {
                    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(getActivity(), "分享成功");
                            }
                        });
                    }
                    // On failure the stack trace is printed before the failure toast, all on the
                    // UI thread.
                    public void onError(Platform platform, int action, final Throwable throwable) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                throwable.printStackTrace();
                                ToastUtils.show(getActivity(), "分享失败");
                            }
                        });
                    }
                    public void onCancel(Platform platform, int action) {

                    }
                });
                // 执行图文分享
                qZone.share(sp);
            }
        });
    }

    /**
     * Removes the stored Weibo account only when its authorization is valid; otherwise it does
     * nothing.
     */
    public void clearWeiBoAuth() {
        Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
        if (weibo.isAuthValid()) {
            weibo.removeAccount(true);
        }
    }

    public void shareToWechat(final String title, final String content, final String imagePath, final String url, final int shareType) {
        // Shares to a WeChat chat on AsyncExecutor. The caller's shareType is passed straight into
        // ShareParams.
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ShareParams sp = new ShareParams();
                sp.setTitle(title);
                sp.setText(content);
                // The image path is set unconditionally, so it can be null.
                sp.setImagePath(imagePath);
                sp.setShareType(shareType);
                // The URL is attached only for share types 4 and 6. For example, shareType 2 drops
                // the url argument.
                if (shareType == 4 ||
                        shareType == 6) {
                    sp.setUrl(url);
                }

                Platform wechatFriends = ShareSDK.getPlatform(Wechat.NAME);
                wechatFriends.setPlatformActionListener(new PlatformActionListener() {
                    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(getActivity(), "分享成功");
                            }
                        });
                    }
                    public void onError(Platform platform, int action, final Throwable throwable) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                throwable.printStackTrace();
                                ToastUtils.show(getActivity(), "分享失败");
                            }
                        });
                    }
                    // A cancelled WeChat share shows no toast.
                    public void onCancel(Platform platform, int action) {

                    }
                });
                // 执行图文分享
                wechatFriends.share(sp);
            }
        });
    }

    public void shareToWechatMoments(final String title, final String content, final String imagePath, final String url, final int shareType) {
        // Same parameters and URL rule as shareToWechat, but sent to WeChat Moments.
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ShareParams sp = new ShareParams();
                sp.setTitle(title);
                sp.setText(content);
                sp.setImagePath(imagePath);
                sp.setShareType(shareType);
                if (shareType == 4 ||
                        shareType == 6) {
                    sp.setUrl(url);
                }

                Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
                wechatMoments.setPlatformActionListener(new PlatformActionListener() {
                    // On success nothing is shown for Moments, so only a failure produces a toast.
                    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {

                    }
                    public void onError(Platform platform, int action, final Throwable throwable) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                throwable.printStackTrace();
                                ToastUtils.show(getActivity(), "分享失败");
                            }
                        });
                    }
                    public void onCancel(Platform platform, int action) {

                    }
                });
                // 执行图文分享
                wechatMoments.share(sp);
            }
        });
    }

    /**
     * Opens an SMS composer addressed to number, with content prefilled as the message body.
     */
    public void shareToShortMessage(String number, String content) {
        try {
            // The number is appended to the smsto scheme. For example, "123" gives the URI
            // smsto:123.
            Uri smsToUri = Uri.parse("smsto:" + number);
            Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
            mIntent.putExtra("sms_body", content);
            // Any exception thrown here, such as when no app handles ACTION_SENDTO, is caught
            // below and dropped, so the method returns without feedback.
            startActivity(mIntent);
        } catch (Exception e) {

        }
    }

    /**
     * Removes the stored WeChat account only when its authorization is currently valid.
     */
    public void clearWechatAuth() {
        Platform wechat = ShareSDK.getPlatform(this, Wechat.NAME);
        if (wechat.isAuthValid()) {
            wechat.removeAccount(true);
        }
    }
}
