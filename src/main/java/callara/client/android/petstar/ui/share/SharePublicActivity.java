/*
 * Collects a text and a share-to choice, then publishes through UploadController and
 * ShareController and closes on success. onCreate reads the URIs and rejects a launch without an
 * image; chooseShareTo keeps one platform in mShareTo; publish blocks further taps with a
 * non-cancelable progress dialog, starts the uploads and adds the share. mAddShareListener then
 * dismisses the dialog and, on success, calls shareTo, posts JumpToNewEvent when asked, sets
 * RESULT_OK and finishes; on failure the screen stays open for another try.
 */
package callara.client.android.petstar.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.UploadController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.AddShareBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.event.JumpToNewEvent;
import callara.client.android.petstar.ui.input.PublicInputBar;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;

/**
 * Publishes a photo share (an image) or a video share (a video and its cover) of the account's
 * default pet, with a text. The files are uploaded while the share is added; the screen waits for
 * the result, then shares to the platform picked in the input bar and closes.
 */
public class SharePublicActivity extends PetstarActivity {

    /**
     * At most one platform is chosen at a time; SHARE_TO_NONE means publishing shares to no
     * platform.
     */
    private static final int SHARE_TO_NONE = 0;
    private static final int SHARE_TO_WECHAT = 1;
    private static final int SHARE_TO_WEIBO = 2;
    private static final int SHARE_TO_QZONE = 3;

    /** The photo of a photo share, the cover of a video share. */
    private Uri mImageUri;
    /**
     * Null for a photo share; it decides which uploads run, the share type, the play mark and the
     * title word used when sharing.
     */
    private Uri mVideoUri;
    /**
     * When set, a successful publish posts JumpToNewEvent on the common event bus.
     */
    private boolean mJumpToNew;
    private int mShareTo = SHARE_TO_NONE;

    private EditText mContentEditText;
    private PublicInputBar mPublicInputBar;
    /**
     * Also serves as the lock against a second publish while one is running.
     */
    private MaterialDialog mMaterialDialog;

    /**
     * Photo shares are started for a result; on success the returned data Intent carries the same
     * image URI.
     */
    public static void launchForResult(Activity activity, Uri imageUri, int requestCode, boolean jumpToNew) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, SharePublicActivity.class)
                    .putExtra("imageUri", imageUri).putExtra("jumpToNew", jumpToNew), requestCode);
        }
    }

    /**
     * Video shares pass their cover as imageUri.
     */
    public static void launch(Activity activity, Uri videoUri, Uri thumbUri, boolean jumpToNew) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, SharePublicActivity.class)
                    .putExtra("videoUri", videoUri).putExtra("imageUri", thumbUri).putExtra("jumpToNew", jumpToNew));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageUri = getIntent().getParcelableExtra("imageUri");
        mVideoUri = getIntent().getParcelableExtra("videoUri");
        mJumpToNew = getIntent().getBooleanExtra("jumpToNew", false);
        // Both kinds need an image, so without one there is nothing to publish.
        if (mImageUri == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_share_public);

        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView("发布");
        titleBar.setRightView("发布");
        titleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });

        ((SimpleDraweeView) findViewById(R.id.img)).setImageURI(mImageUri);
        // The play mark appears only for a video share.
        findViewById(R.id.play).setVisibility(mVideoUri != null ? View.VISIBLE : View.GONE);
        mContentEditText = (EditText) findViewById(R.id.content);
        mPublicInputBar = (PublicInputBar) findViewById(R.id.input_bar);
        mPublicInputBar.attachEditText(mContentEditText);
        mPublicInputBar.setPublicInputBarListener(new PublicInputBar.PublicInputBarListener() {
            @Override
            public void onShareToWechat() {
                chooseShareTo(SHARE_TO_WECHAT, "微信");
            }

            @Override
            public void onShareToWeibo() {
                chooseShareTo(SHARE_TO_WEIBO, "新浪微博");
            }

            @Override
            public void onShareToQQ() {
                chooseShareTo(SHARE_TO_QZONE, "QQ空间");
            }
        });
    }

    /** A second tap on the same platform takes the choice back. */
    private void chooseShareTo(int shareTo, String name) {
        // For example, WeChat then WeChat again leaves no platform chosen, while WeChat then Weibo
        // switches the choice to Weibo.
        if (mShareTo == shareTo) {
            mShareTo = SHARE_TO_NONE;
            ToastUtils.show(getContext(), "不分享到" + name);
        } else {
            mShareTo = shareTo;
            ToastUtils.show(getContext(), "发布后分享到" + name);
        }
    }

    private void publish() {
        // Returns while the dialog is up, so repeated taps on the title button start only one
        // publish.
        if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
            return;
        }
        Account account = getLoginAccount();
        // Without a default pet the share is added with pet id 0.
        PetBean pet = account.getDefaultPet();
        String content = mContentEditText.getText().toString().trim();
        mMaterialDialog = new MaterialDialog.Builder(getContext()).content("正在发布,请稍候...")
                .cancelable(false).progress(true, 0).show();
        // Two uploads started in the same millisecond would share a default key, so the keys are given.
        long uploadKey = System.currentTimeMillis();
        String imagePath = mImageUri.getPath();
        // The uploads are started first, and addShare is then given the same paths and keys.
        UploadController.getInstance().uploadFile(account, 1, imagePath, uploadKey);
        if (mVideoUri == null) {
            // A photo share passes the image as its main file and no cover.
            ShareController.getInstance().addShare(account, null, pet != null ? pet.id : 0, imagePath, uploadKey,
                    null, 0, content, ShareBean.TYPE_IMAGE, mAddShareListener);
        } else {
            String videoPath = mVideoUri.getPath();
            // The video takes uploadKey + 1, e.g. 1000 for the cover and 1001 for the video, and
            // addShare gets the video as the main file and the image as the cover.
            UploadController.getInstance().uploadFile(account, 3, videoPath, uploadKey + 1);
            ShareController.getInstance().addShare(account, null, pet != null ? pet.id : 0, videoPath, uploadKey + 1,
                    imagePath, uploadKey, content, ShareBean.TYPE_VIDEO, mAddShareListener);
        }
    }

    private final Listener<AddShareBean> mAddShareListener = new Listener<AddShareBean>() {
        @Override
        public void onComplete(Controller controller, AddShareBean result, Object... otherResults) {
            if (mMaterialDialog != null) {
                mMaterialDialog.dismiss();
            }
            ToastUtils.show(getContext(), "发布成功");
            // Sharing to a platform happens only when the server returns the new share, since its
            // id builds the link.
            if (result != null && result.shareInfo != null) {
                shareTo(result.shareInfo);
            }
            if (mJumpToNew) {
                EventBusUtil.getInstance().getCommonEventBus().post(new JumpToNewEvent());
            }
            // The image URI goes back to a caller that used launchForResult.
            setResult(RESULT_OK, new Intent().setData(mImageUri));
            finish();
        }

        @Override
        public void onFail(Controller controller, ClientException error) {
            if (mMaterialDialog != null) {
                mMaterialDialog.dismiss();
            }
            // The dialog closes and the screen stays, so publish can be tapped again.
            ToastUtils.show(getContext(), error.getDetail());
        }
    };

    /** Same texts as the share button of the feed, with the local picture. */
    private void shareTo(ShareBean share) {
        // The title word differs for video and photo; an empty text falls back to a generic phrase
        // built from it.
        String title = mVideoUri != null ? "视频" : "图片";
        String content = mContentEditText.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            content = "分享" + title;
        }
        String imagePath = mImageUri.getPath();
        long uid = getLoginAccount().getUid();
        // With SHARE_TO_NONE none of the branches runs, so nothing is shared.
        if (mShareTo == SHARE_TO_WECHAT) {
            shareToWechat("分享有宠的" + title + "，快来看看~", content, imagePath,
                    WebUrlConfig.getShareWebUrl(share.id, uid, WebUrlConfig.SHARE_FROM_WECHAT), 4);
        } else if (mShareTo == SHARE_TO_WEIBO) {
            shareToWeibo("分享有宠的" + title + "“" + content + "” "
                    + WebUrlConfig.getShareWebUrl(share.id, uid, WebUrlConfig.SHARE_FROM_WEIBO) + " @有宠官方微博", imagePath);
        } else if (mShareTo == SHARE_TO_QZONE) {
            shareToQZone("", content + "(来自有宠)", imagePath,
                    WebUrlConfig.getShareWebUrl(share.id, uid, WebUrlConfig.SHARE_FROM_QZONE), true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first goes to the input bar; the activity handles it only if the bar
        // doesn't consume it.
        if (keyCode == KeyEvent.KEYCODE_BACK && mPublicInputBar != null && mPublicInputBar.onBackKeyDown()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        if (mPublicInputBar != null) {
            // Null when onCreate finished for lack of an image.
            mPublicInputBar.release();
        }
        super.finish();
    }
}
