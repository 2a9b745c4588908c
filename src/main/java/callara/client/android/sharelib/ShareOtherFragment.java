/*
 * Wraps ShareSDK for Sina Weibo, QQ, QZone, WeChat and WeChat Moments. It checks installed clients
 * and stored authorization, runs authorization or user-info requests, shares text and images, and
 * clears stored accounts; an SMS intent is one more channel. SDK callback results are copied into
 * final locals and passed to caller listeners or toasts through runOnUiThread, and share requests
 * are built on AsyncExecutor. onActivityCreated must run first, since it initializes the SDK and
 * inflates the invite card views. initInviteShareView fills that card, renders it to a bitmap,
 * saves it to a file and reports the path to initInviteShareViewComplete.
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
import callara.client.android.uilibrary.ClientFragment;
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
 * Each platform call looks the Platform up again by name instead of keeping it in a field, so the
 * only state carried between calls is the account, the invite card views and the saved image paths
 * and bitmap below.
 */
public class ShareOtherFragment extends ClientFragment {

    public static final String WEIBO_NAME = " @萌趣官方微博";
    /**
     * Static and assigned only in the save callback of savePicToFile, so it stays empty until that
     * asynchronous save completes; one value is shared by every instance in the process.
     */
    public static String LOGO_IMAGE_PATH;

    /**
     * Result of the check*TokenExpired methods: onComplete gets the stored user id, token and
     * expiresIn value of an authorized platform, and onFail is called whenever isAuthValid is
     * false.
     */
    public interface OnCheckTokenListener {
        public void onComplete(String publicId, String token, long expired);
        public void onFail();
    }

    /**
     * Result of the *Auth methods; whether a platform cancel reaches onCancel or onFail differs
     * per method, as noted on each one.
     */
    public interface OnAuthListener {
        public void onComplete(String publicId, String token, long expired);
        public void onFail();
        public void onCancel();
    }

    /**
     * Result of the get*PlatformInfo methods; gender arrives as 1 when the platform reports "m"
     * and as 2 for any other value.
     */
    public interface OnGetPlatformAccountInfoListener {
        public void onComplete(String publicId, String token, long expired, String name, int gender);
        public void onFail();
        public void onCancel();
    }

    /**
     * Captured in onActivityCreated and used by getInviteImagePath for the save call; it is null
     * before that method has run.
     */
    private Account mAccount;
    /**
     * Inflated with a null parent, so it is never attached to the screen; it only serves as the
     * template that is rendered into mBitmap.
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
     * Empty until the invite image has been saved; once set, initInviteShareView skips rebuilding
     * the card and reports this path directly.
     */
    private String mInviteImagePath;
    /**
     * Pet name kept from the last build so the cached branch of initInviteShareView can report it
     * without reading the account again.
     */
    private String mPetName;
    /**
     * Rendered once from mShareView and reused afterwards, so later changes to the card views do
     * not reach a new save.
     */
    private Bitmap mBitmap;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ShareSDK.initSDK(getContext());
        // The logo is saved only while no path exists. Because the save finishes asynchronously,
        // an instance created before the first save completes starts another save.
        if(TextUtils.isEmpty(LOGO_IMAGE_PATH)) {
            savePicToFile();
        }
        mAccount = getLoginAccount();

        // With a null root the inflater does not apply layout params from the XML root element to
        // this view.
        mShareView = LayoutInflater.from(getContext()).inflate(R.layout.invite_friend_share_view, null);
        mNameView = (TextView) mShareView.findViewById(R.id.name);
        mSexView = (ImageView) mShareView.findViewById(R.id.sex_icon);
        mTypeView = (RoundLetterView) mShareView.findViewById(R.id.type);
        mAgeView = (TextView) mShareView.findViewById(R.id.age);
        mAccountNumView = (TextView) mShareView.findViewById(R.id.account_number);
        mIconView = (ImageView) mShareView.findViewById(R.id.icon);
        mInviteCodeView = (TextView) mShareView.findViewById(R.id.invite_code);
    }

    /**
     * The client checks fetch the platform by name and return isClientValid unchanged; they differ
     * only in the platform constant.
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
        Platform qzone = ShareSDK.getPlatform(getActivity(), QZone.NAME);
        return qzone.isClientValid();
    }

    /**
     * Decodes the bundled share_local_img drawable and saves it under a per-account name through
     * BusinessControllers.savePicToFile; for example, uuid "abc" gives "abc_share_logo.jpg". Only
     * onComplete is overridden, so nothing here sets the path when the save does not complete, and
     * a later onActivityCreated tries again.
     */
    protected void savePicToFile() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_local_img);

        // The account is read again here instead of using mAccount, because onActivityCreated
        // calls this method before it assigns mAccount.
        Account account = getLoginAccount();
        BusinessControllers controllers = BusinessControllers.getInstance();
        controllers.savePicToFile(account, account.getUuid() + "_share_logo.jpg", bitmap, new Listener<File>() {
            @Override
            public void onComplete(Controller controller, File result, Object... tag2) {
                LOGO_IMAGE_PATH = result.getPath();
            }
        });
    }

    /**
     * Two paths. On the first call, with no saved image yet, it fills the card from the default
     * pet and the account, downloads the pet icon and then saves the card. On later calls it
     * reports the cached pet name and path at once. Both paths end in initInviteShareViewComplete.
     */
    public void initInviteShareView() {
        if(TextUtils.isEmpty(mInviteImagePath)) {
            Account account = getLoginAccount();
            PetBean petBean = account.getDefaultPet();
            // The name is also stored in mPetName so the cached branch and the save callback pass
            // the same name on.
            mNameView.setText(petBean.name);
            mPetName = petBean.name;
            // isBoy alone picks the badge; any pet for which it returns false gets the girl badge.
            if(petBean.isBoy()) {
                mSexView.setBackgroundResource(R.drawable.space_pet_sex_boy);
            } else {
                mSexView.setBackgroundResource(R.drawable.space_pet_sex_girl);
            }
            mTypeView.setTitleText(petBean.breed.name);
            // The title is always white. If the breed color cannot be parsed, the fill falls
            // back to red, so the letter stays readable.
            mTypeView.setTitleColor(Color.WHITE);
            mTypeView.setBackgroundColorFill(true);
            mTypeView.setBackgroundColor(Helper.parseColor(petBean.breed.color, Color.RED));

            mAgeView.setText(TimeUtils.getPetAge(petBean.birthday));
            // The label is the fixed prefix followed by getUid; for example, uid 1024 shows as the
            // prefix plus "1024".
            mAccountNumView.setText("萌趣号：" + account.getUid());
            mInviteCodeView.setText(account.getInviteCode());

            // The icon is fetched at the S150 size as a circular bitmap. Success and failure both
            // continue to getInviteImagePath, so the card is saved even without the downloaded
            // icon, showing whatever the icon view already holds.
            BusinessControllers.getInstance().downloadPicToCircularBitmap(getLoginAccount(), ImageDisplayer.getS150PicUrl(petBean.icon), new Listener<Bitmap>() {
                @Override
                public void onComplete(Controller controller, Bitmap bitmap, Object... tag) {
                    // The icon is set before getInviteImagePath renders the card; because the card
                    // is rendered only once into mBitmap, an icon set after that render would
                    // never reach the saved image.
                    mIconView.setImageBitmap(bitmap);
                    getInviteImagePath(mPetName);
                }

                @Override
                public void onFail(Controller controller, ClientException exception) {
                    getInviteImagePath(mPetName);
                }
            });

        } else {
            // The cached branch also goes through runOnUiThread, so callers receive
            // initInviteShareViewComplete the same way on both branches.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initInviteShareViewComplete(mPetName, mInviteImagePath);
                }
            });
        }
    }

    /**
     * Does nothing in this class; a subclass can override it to receive the pet name and the saved
     * invite image path once the card file exists.
     */
    public void initInviteShareViewComplete(String petName, String inviteImagePath) {

    }

    /**
     * Saves the rendered card under the account uuid plus "_share_invite_viw". On completion the
     * path is kept in mInviteImagePath and reported through runOnUiThread. It relies on mAccount
     * having been set by onActivityCreated.
     */
    private void getInviteImagePath(final String petName) {
        if(mBitmap == null) {
            // The card is rendered at a fixed 600 by 930 pixels, and only on the first call; after
            // that the cached bitmap is saved again as is.
            mBitmap = BitmapUtils.makeViewBitmap(mShareView, 600, 930);
        }
        BusinessControllers.getInstance().savePicToFile(mAccount, mAccount.getUuid() + "_share_invite_viw", mBitmap, new Listener<File>() {
            @Override
            public void onComplete(Controller controller, File result, Object... tag2) {
                // The path is stored before the runnable is posted, so the runnable reads the new
                // value of mInviteImagePath.
                super.onComplete(controller, result, tag2);
                mInviteImagePath = result.getPath();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initInviteShareViewComplete(petName, mInviteImagePath);
                    }
                });
            }
        });
    }

    /**
     * These three return isAuthValid for a single platform and notify no listener; the QQ side is
     * covered here only by the QZone check.
     */
    public boolean checkSinaToken() {
        Platform weibo = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
        return weibo.isAuthValid();
    }

    public boolean checkQZoneToken() {
        Platform qzone = ShareSDK.getPlatform(getActivity(), QZone.NAME);
        return qzone.isAuthValid();
    }

    public boolean checkWechatToken() {
        Platform wechat = ShareSDK.getPlatform(getActivity(), Wechat.NAME);
        return wechat.isAuthValid();
    }

    /**
     * The decision rests on isAuthValid alone; the stored expiresIn is not compared with the clock
     * and is passed on as read. Both outcomes are delivered through runOnUiThread, and a null
     * listener makes the call a no-op.
     */
    public void checkSinaTokenExpired(final OnCheckTokenListener listener) {
        Platform weibo = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
        if(weibo.isAuthValid()) {
            // The id, token and expiry are read into final locals before posting, so the runnable
            // carries a snapshot of the values stored at check time.
            final String uid = weibo.getDb().getUserId();
            final String token = weibo.getDb().getToken();
            final long expireTime = weibo.getDb().getExpiresIn();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onComplete(uid, token, expireTime);
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onFail();
                    }
                }
            });
        }
    }

    /**
     * Same flow as checkSinaTokenExpired, but against the QQ platform's stored authorization.
     */
    public void checkQQTokenExpired(final OnCheckTokenListener listener) {
        Platform weibo = ShareSDK.getPlatform(getActivity(), QQ.NAME);
        if(weibo.isAuthValid()) {
            final String uid = weibo.getDb().getUserId();
            final String token = weibo.getDb().getToken();
            final long expireTime = weibo.getDb().getExpiresIn();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onComplete(uid, token, expireTime);
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onFail();
                    }
                }
            });
        }
    }

    /**
     * Same flow again for WeChat; onFail covers any state in which isAuthValid is false.
     */
    public void checkWechatTokenExpired(final OnCheckTokenListener listener) {
        Platform weibo = ShareSDK.getPlatform(getActivity(), Wechat.NAME);
        if(weibo.isAuthValid()) {
            final String uid = weibo.getDb().getUserId();
            final String token = weibo.getDb().getToken();
            final long expireTime = weibo.getDb().getExpiresIn();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onComplete(uid, token, expireTime);
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onFail();
                    }
                }
            });
        }
    }

    /**
     * The listener is registered before authorize is called, so it is in place when the SDK
     * reports the outcome. On success the id, token and expiry are read from the platform db, not
     * from the returned map.
     */
    public void sinaAuth(final OnAuthListener listener) {
        Platform weibo = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
        weibo.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                final String uid = platform.getDb().getUserId();
                final String token = platform.getDb().getToken();
                final long expireTime = platform.getDb().getExpiresIn();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onComplete(uid, token, expireTime);
                        }
                    }
                });
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }

            @Override
            public void onCancel(Platform platform, int i) {
                // Cancel maps to onFail here, so callers of sinaAuth never receive onCancel; this
                // branch calls the listener without going through runOnUiThread.
                if(listener != null) {
                    listener.onFail();
                }
            }
        });
        weibo.authorize();
    }

    /**
     * Same shape as sinaAuth for QQ; all three outcomes go through runOnUiThread, and cancel is
     * also reported as onFail.
     */
    public void qqAuth(final OnAuthListener listener) {
        Platform weibo = ShareSDK.getPlatform(getActivity(), QQ.NAME);
        weibo.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                final String uid = platform.getDb().getUserId();
                final String token = platform.getDb().getToken();
                final long expireTime = platform.getDb().getExpiresIn();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onComplete(uid, token, expireTime);
                        }
                    }
                });
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }

            @Override
            public void onCancel(Platform platform, int i) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }
        });

        weibo.authorize();
    }

    /**
     * QZone authorization; as in qqAuth, success forwards the stored credentials, and error and
     * cancel both end in onFail.
     */
    public void qZoneAuth(final OnAuthListener listener) {
        Platform qzone = ShareSDK.getPlatform(getActivity(), QZone.NAME);
        qzone.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                final String uid = platform.getDb().getUserId();
                final String token = platform.getDb().getToken();
                final long expireTime = platform.getDb().getExpiresIn();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onComplete(uid, token, expireTime);
                        }
                    }
                });
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }

            @Override
            public void onCancel(Platform platform, int i) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }
        });

        qzone.authorize();
    }

    public void wechatAuth(final OnAuthListener listener) {
        Platform wechat = ShareSDK.getPlatform(getActivity(), Wechat.NAME);
        wechat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                final String uid = platform.getDb().getUserId();
                final String token = platform.getDb().getToken();
                final long expireTime = platform.getDb().getExpiresIn();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onComplete(uid, token, expireTime);
                        }
                    }
                });
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }

            @Override
            public void onCancel(Platform platform, int i) {
                // Of the four auth methods only wechatAuth forwards a cancel to onCancel; the
                // other three report it as onFail.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onCancel();
                        }
                    }
                });
            }
        });
        wechat.authorize();
    }

    /**
     * Registers the listener and then calls showUser(null). The callback reads id, token, expiry,
     * nickname and gender from the platform db rather than from the returned map.
     */
    public void getSinaPlatformInfo(final OnGetPlatformAccountInfoListener listener) {
        Platform weibo = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
        weibo.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                final String uid = platform.getDb().getUserId();
                final String token = platform.getDb().getToken();
                final long expireTime = platform.getDb().getExpiresIn();
                final String nickName = platform.getDb().getUserName();
                // "m" gives 1 and every other value, such as "f", an empty string or null, gives
                // 2; calling equals on the constant keeps a null gender from throwing.
                final int gender = "m".equals(platform.getDb().getUserGender())? 1 : 2;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onComplete(uid, token, expireTime, nickName, gender);
                        }
                    }
                });
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }

            @Override
            public void onCancel(Platform platform, int i) {
                // For Weibo a cancel is reported as onFail.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }
        });
        weibo.showUser(null);
    }

    public void getQQPlatformInfo(final OnGetPlatformAccountInfoListener listener) {
        Platform qq = ShareSDK.getPlatform(getActivity(), QQ.NAME);
        qq.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                final String uid = platform.getDb().getUserId();
                final String token = platform.getDb().getToken();
                final long expireTime = platform.getDb().getExpiresIn();
                final String nickName = platform.getDb().getUserName();
                final int gender = "m".equals(platform.getDb().getUserGender())? 1 : 2;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onComplete(uid, token, expireTime, nickName, gender);
                        }
                    }
                });
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }

            @Override
            public void onCancel(Platform platform, int i) {
                // For QQ a cancel is forwarded as onCancel.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onCancel();
                        }
                    }
                });
            }
        });
        qq.showUser(null);
    }

    public void getWeChatPlatformInfo(final OnGetPlatformAccountInfoListener listener) {
        Platform wechat = ShareSDK.getPlatform(getActivity(), Wechat.NAME);
        wechat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                final String uid = platform.getDb().getUserId();
                final String token = platform.getDb().getToken();
                final long expireTime = platform.getDb().getExpiresIn();
                final String nickName = platform.getDb().getUserName();
                final int gender = "m".equals(platform.getDb().getUserGender())? 1 : 2;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onComplete(uid, token, expireTime, nickName, gender);
                        }
                    }
                });
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onFail();
                        }
                    }
                });
            }

            @Override
            public void onCancel(Platform platform, int i) {
                // For WeChat a cancel is forwarded as onCancel, and this branch calls the listener
                // without runOnUiThread.
                if(listener != null) {
                    listener.onCancel();
                }
            }
        });
        wechat.showUser(null);
    }


    /**
     * Builds and sends the share on AsyncExecutor, so the call returns at once. The result arrives
     * later as a toast posted through runOnUiThread; a cancel shows nothing.
     */
    public void shareToWeibo(final String content, final String imagePath) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setText(content);
                // The image is optional here: a null or empty path sends text only.
                if(!TextUtils.isEmpty(imagePath)) {
                    sp.setImagePath(imagePath);
                }
                // The platform is looked up inside the background task, by name only, after
                // onActivityCreated has initialized the SDK.
                Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                weibo.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(getActivity(), "分享成功");
                            }
                        });
                    }

                    @Override
                    public void onError(Platform platform, int i, final Throwable throwable) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The throwable is printed to the log before the failure toast,
                                // which itself shows only a fixed message.
                                throwable.printStackTrace();
                                ToastUtils.show(getActivity(), "分享失败");
                            }
                        });
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {

                    }
                });
                // 执行图文分享
                weibo.share(sp);
            }
        });
    }


    /**
     * isImageLocal chooses how image is read: true passes it as a file path, false as a remote
     * image address. The url is set as the title link.
     */
    public void shareToQQ(final String title, final String content, final String image, final String url, final boolean isImageLocal) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setTitle(title);
                sp.setTitleUrl(url);
                sp.setText(content);
                // Unlike shareToWeibo there is no empty check, so image is passed on as given in
                // either branch.
                if(isImageLocal) {
                    sp.setImagePath(image);
                } else {
                    sp.setImageUrl(image);
                }
                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(getActivity(), "分享成功");
                            }
                        });
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(getActivity(), "分享失败");
                            }
                        });
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {

                    }
                });
                // 执行图文分享
                qq.share(sp);
            }
        });
    }

    /**
     * Same parameters as shareToQQ, plus a fixed site name and the same url reused as the site
     * link, so the title link and the site link always match.
     */
    public void shareToQZone(final String title, final String content, final String image, final String url, final boolean isImageLocal) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setTitle(title);
                sp.setTitleUrl(url);
                sp.setText(content);
                if(isImageLocal) {
                    sp.setImagePath(image);
                } else {
                    sp.setImageUrl(image);
                }
                sp.setSite("萌趣");
                sp.setSiteUrl(url);
                Platform qzone = ShareSDK.getPlatform(QZone.NAME);
                qzone.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(getActivity(), "分享成功");
                            }
                        });
                    }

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
                    public void onCancel(Platform platform, int i) {
                    }
                });
                // 执行图文分享
                qzone.share(sp);
            }
        });
    }

    /**
     * imagePath is always set, even when empty, and shareType is passed straight to the SDK; the
     * link is attached only for types 4 and 6.
     */
    public void shareToWechat(final String title, final String content, final String imagePath, final String url, final int shareType) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setTitle(title);
                sp.setText(content);
                sp.setImagePath(imagePath);
                sp.setShareType(shareType);
                // For example, shareType 4 sets the url, while shareType 2 leaves it out, so a url
                // passed with that type is ignored.
                if(shareType == 4 || shareType == 6) {
                    sp.setUrl(url);
                }
                Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                wechat.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(getActivity(), "分享成功");
                            }
                        });
                    }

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
                    public void onCancel(Platform platform, int i) {

                    }
                });
                // 执行图文分享
                wechat.share(sp);
            }
        });
    }

    /**
     * Same parameter handling as shareToWechat but sent to WeChat Moments; here success shows no
     * toast, and only an error does.
     */
    public void shareToWechatMoments(final String title, final String content, final String imagePath, final String url, final int shareType) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setTitle(title);
                sp.setText(content);
                sp.setImagePath(imagePath);
                sp.setShareType(shareType);
                if(shareType == 4 || shareType == 6) {
                    sp.setUrl(url);
                }
                Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
                wechatMoments.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {

                    }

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
                    public void onCancel(Platform platform, int i) {
                    }
                });
                // 执行图文分享
                wechatMoments.share(sp);
            }
        });
    }

    /**
     * Opens an SMS composer addressed to mobile with content prefilled in the "sms_body" extra;
     * for example, mobile "12345" becomes the URI "smsto:12345". It only starts the activity and
     * does not send anything itself. Any exception, such as no activity handling the intent, is
     * caught and dropped, so the call simply returns.
     */
    public void shareToShortMessage(final String mobile, String content) {
        try {
            Uri smsToUri = Uri.parse("smsto:" + mobile);
            Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
            mIntent.putExtra("sms_body", content);
            startActivity(mIntent);
        } catch (Exception e) {}
    }

    /**
     * Removes stored authorization for both QZone and QQ, each only when isAuthValid is true, so
     * clearing one through this method always clears the other as well.
     */
    public void clearQQAuth() {
        Platform qzone = ShareSDK.getPlatform(getActivity(), QZone.NAME);
        if(qzone.isAuthValid()) {
            qzone.removeAccount(true);
        }
        Platform qq = ShareSDK.getPlatform(getActivity(), QQ.NAME);
        if(qq.isAuthValid()) {
            qq.removeAccount(true);
        }
    }

    /**
     * Removes the stored Weibo account only while its authorization is valid; otherwise it does
     * nothing.
     */
    public void clearWeiBoAuth() {
        Platform weibo = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
        if(weibo.isAuthValid()) {
            weibo.removeAccount(true);
        }
    }

    /**
     * Same check-then-remove step for the WeChat account.
     */
    public void clearWechatAuth() {
        Platform wechat = ShareSDK.getPlatform(getActivity(), Wechat.NAME);
        if(wechat.isAuthValid()) {
            wechat.removeAccount(true);
        }
    }

    @Override
    protected void setMobclickAgentEvent(String eventId, int type) {
        HashMap<String, String> eventMap = new HashMap<String,String>();
        eventMap.put("type", "" + type);
        EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), eventId, eventMap));
    }
}
