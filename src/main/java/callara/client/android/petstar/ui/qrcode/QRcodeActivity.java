/*
 * Shows a QR code page for either the logged-in account (launched with the "isMe" extra) or
 * another user passed in as a serialized UserInfoBean. If neither is present, the screen closes.
 * onCreate reads the extras, fills the avatar, nickname and uid, builds a share URL and hands it
 * to refreshQrcode. refreshQrcode renders the code on a background executor, writes it to a fixed
 * JPEG in the app's temp directory, and posts the bitmap back to the main thread. The title bar's
 * "more" button opens an action sheet. Its save entry reads that same temp file back, so what gets
 * saved is whatever refreshQrcode last wrote.
 */
package callara.client.android.petstar.ui.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.petstar.R;
import callara.client.android.qrcode.utils.QrcodeUtils;
import callara.client.android.sharelib.ShareActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.executor.AsyncQueueExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Sharing support comes from ShareActivity. This class only fills the page and handles the title
 * bar menu.
 */
public class QRcodeActivity extends ShareActivity {
    private TitleBar mTitleBar;

    private TextView mNickNameView;
    private TextView mUidView;
    private SimpleDraweeView mIconView;
    private ImageView mQrcodeView;

    /**
     * Stays null when the page is opened for the logged-in account. Only the other-user branches
     * read it.
     */
    private UserInfoBean mUserInfo;

    /**
     * Decides whether every displayed value comes from AccountManager's login account or from
     * mUserInfo. It is true only for intents built by launch(Activity).
     */
    private boolean isShowMe;

    /**
     * Opens the page for the logged-in account by setting "isMe" and sending no user extra. A null
     * activity is ignored.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, QRcodeActivity.class)
                                          .putExtra("isMe", true));
        }
    }

    /**
     * Opens the page for another user. Both user and user.user must be non-null, or onCreate
     * finishes at once.
     */
    public static void launch(Activity activity, UserInfoBean user) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, QRcodeActivity.class)
                                          .putExtra("user", user));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false, so an intent without the extra is treated as an other-user request
        // and must carry a valid "user".
        isShowMe = getIntent().getBooleanExtra("isMe", false);
        mUserInfo = (UserInfoBean) getIntent().getSerializableExtra("user");

        // This check runs before setContentView and before any field access, because
        // refreshUserInfo and the URL building below dereference mUserInfo.user without their own
        // checks. When isShowMe is true, the user extra is not consulted.
        if (!isShowMe && (mUserInfo == null || mUserInfo.user == null)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_user_qrcode);

        mNickNameView = (TextView) findViewById(R.id.nickname);
        mUidView = (TextView) findViewById(R.id.uid);
        mIconView = (SimpleDraweeView) findViewById(R.id.icon);
        mQrcodeView = (ImageView) findViewById(R.id.qrcode);

        initTitleBar();

        refreshUserInfo();

        if (isShowMe) {
            Account account = AccountManager.getInstance().getLoginAccount();
            // The numeric uid is turned into a String by concatenating it with "". The same
            // trailing argument is passed in both branches.
            refreshQrcode(WebUrlConfig.getShareQrcodeUrl(account.getUid() + "", account.getCode(),
                                                         1));
        } else {
            refreshQrcode(WebUrlConfig.getShareQrcodeUrl(mUserInfo.user.uid + "", mUserInfo.code,
                                                         1));
        }
    }

    /**
     * Fills the header from the same source that onCreate chose through isShowMe. Avatar URLs go
     * through getS200PicUrl and are then parsed into a Uri for the drawee view.
     */
    private void refreshUserInfo() {
        if (isShowMe) {
            Account account = AccountManager.getInstance().getLoginAccount();
            mIconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(
                    account.getAvatar())));
            mNickNameView.setText(account.getNickName());
            mUidView.setText(String.valueOf(account.getUid()));
        } else {
            mIconView.setImageURI(UriUtils.parseUri(
                    ImageDisplayer.getS200PicUrl(mUserInfo.user.icon)));
            mNickNameView.setText(mUserInfo.user.nickName);
            mUidView.setText(String.valueOf(mUserInfo.user.uid));
        }
    }

    /**
     * The back button only finishes the activity. The right-hand "more" icon opens showActionMenu.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("二维码");
        mTitleBar.setRightView(R.drawable.icon_title_bar_more);
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionMenu();
            }
        });
    }

    /**
     * The work runs on AsyncQueueExecutor so that QR encoding and file I/O stay off the UI thread.
     * Only the final setImageBitmap is posted back to the main thread, because views may be
     * touched only there.
     */
    private void refreshQrcode(final String content) {
        AsyncQueueExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Any exception from encoding or writing the file is swallowed. The QR ImageView
                // then simply stays empty and no message is shown.
                try {
                    final Bitmap bitmap = QrcodeUtils.createQrcode(content);

                    // The name is fixed, so each call replaces the previous image. The save action
                    // in showActionMenu builds this same path.
                    File imageFile = new File(BaseApplication.app.getTmpDir(), "qrcode.jpg");
                    // Deleting and recreating the file leaves an empty file, so the compressed
                    // bytes are never mixed with an older image.
                    if (imageFile.exists()) {
                        imageFile.delete();
                    }
                    imageFile.createNewFile();

                    FileOutputStream fos = new FileOutputStream(imageFile);
                    // Quality 100 is the highest JPEG setting that Bitmap.compress accepts (range
                    // 0–100).
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    IOUtils.closeQuietly(fos);

                    // The same bitmap that was written to disk is shown here, so the on-screen
                    // code matches the saved file.
                    MainThreadExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            mQrcodeView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    //do nothing
                }
            }
        });
    }

    /**
     * Builds an action sheet with a cancel button ("取消") and two entries. Tapping outside also
     * dismisses it. Only onOtherButtonClick is handled, so cancelling does nothing.
     */
    private void showActionMenu() {
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                   .setCancelButtonTitle(
                           "取消")
                   .setOtherButtonTitles("扫一扫", "保存二维码")
                   .setCancelableOnTouchOutside(true).setListener(
                new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // Indices follow the order given to setOtherButtonTitles: 0 is "扫一扫"
                        // (scan), which opens CaptureActivity, and 1 is "保存二维码" (save QR code).
                        if (index == 0) {
                            CaptureActivity.launch(getActivity());
                        } else if (index == 1) {
                            // Reads the image that refreshQrcode wrote under the same name in the
                            // temp directory. It does not encode the code again.
                            File imageFile =
                                    new File(BaseApplication.app.getTmpDir(), "qrcode.jpg");
                            // The copy into the system gallery happens inside BusinessControllers.
                            // The listener only reports the outcome as a toast.
                            BusinessControllers.getInstance().savePicToSystem(getLoginAccount(),
                                                                              getContext(),
                                                                              imageFile,
                                                                              new Listener<Uri>() {
                                                                                  @Override
                                                                                  public void onComplete(
                                                                                          Controller controller,
                                                                                          Uri result,
                                                                                          Object... otherResults) {
                                                                                      super.onComplete(
                                                                                              controller,
                                                                                              result,
                                                                                              otherResults);
                                                                                      // Shows the path of the Uri returned by the
                                                                                      // controller, prefixed with "二维码已保存到" ("QR code
                                                                                      // saved to").
                                                                                      ToastUtils.show(
                                                                                              getActivity(),
                                                                                              "二维码已保存到" +
                                                                                              result.getPath());
                                                                                  }

                                                                                  @Override
                                                                                  public void onFail(
                                                                                          Controller controller,
                                                                                          ClientException error) {
                                                                                      super.onFail(
                                                                                              controller,
                                                                                              error);
                                                                                      // A fixed "保存失败" ("save failed") message is shown.
                                                                                      // The ClientException detail is not displayed.
                                                                                      ToastUtils.show(
                                                                                              getActivity(),
                                                                                              "保存失败");
                                                                                  }
                                                                              });
                        }
                    }

                }).show();
    }
}
