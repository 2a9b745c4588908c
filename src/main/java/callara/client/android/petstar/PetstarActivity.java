/*
 * Base activity that gets an image from a camera screen or a gallery picker, turns each result
 * into a Uri and passes it to onChoiceImage or onChoiceImages, which are empty here so subclasses
 * receive results by overriding them. Each action-sheet choice starts a flow with a request code,
 * and onActivityResult matches that code to decide how to read the returned Intent. For the system
 * camera the target file is chosen before launch and kept in mLastCameraOutputFile, which survives
 * recreation through the saved state. It also parses breed colors and builds a listener that
 * toasts HTTP failures.
 */
package callara.client.android.petstar;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.baoyz.actionsheet.ActionSheet;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.library.exception.HttpException;
import callara.client.android.photo.PhotoMainActivity;
import callara.client.android.sharelib.ShareActivity;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.Helper;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.IntentUtils;
import callara.client.android.video.ui.RecordMainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multiimageselector.MultiImageSelectorActivity;

public class PetstarActivity extends ShareActivity {

    /**
     * onActivityResult branches on these codes. REQUEST_CODE_CAMERA is shared by both
     * PhotoMainActivity launches, and REQUEST_CODE_PICKER_SINGLE by every single-picker launch, so
     * avatar and share results go through the same branch.
     */
    public static final int REQUEST_CODE_CAMERA = 64000;
    public static final int REQUEST_CODE_PICKER_SINGLE = 64002;
    public static final int REQUEST_CODE_PICKER_MULTI = 64003;
    public static final int REQUEST_CODE_SYSTEM_CAMERA = 64004;

    /**
     * Holds the file the system camera writes to. It is set before the capture intent starts, read
     * when REQUEST_CODE_SYSTEM_CAMERA returns, and cleared when that capture is not RESULT_OK.
     */
    public File mLastCameraOutputFile;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the capture path, because Android may destroy this activity while the camera
        // app is in front. Without it, the result branch would hand a null file to rotationPic.
        if (savedInstanceState != null && savedInstanceState.getString("mLastCameraOutputFile") != null) {
            mLastCameraOutputFile = new File(savedInstanceState.getString("mLastCameraOutputFile"));
        }
        // A PACKAGE_ID of 0 counts as unset, so it is filled from Helper.getChannelNumber once and
        // later activities skip the lookup.
        if (BaseApplication.PACKAGE_ID == 0) {
            BaseApplication.PACKAGE_ID = Helper.getChannelNumber(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mLastCameraOutputFile != null) {
            // The absolute path is saved under the same key that onCreate reads back, so the two
            // key strings must stay identical.
            outState.putString("mLastCameraOutputFile", mLastCameraOutputFile.getAbsolutePath());
        }
    }

    /**
     * Accepts a color with or without a leading '#': "ff8800" becomes "#ff8800", while "#ff8800"
     * is parsed as is. A null or empty breed, or any string Color.parseColor rejects with an
     * exception, falls back to R.color.vi.
     */
    @Override
    public int parseBreedColor(String breed) {
        int color;
        try {
            color = !TextUtils.isEmpty(breed) ? (breed.charAt(0) == '#' ? Color
                    .parseColor(breed) : Color.parseColor("#" + breed)) : getResources()
                    .getColor(R.color.vi);
        } catch (Exception e) {
            color = getResources().getColor(R.color.vi);
        }
        return color;
    }

    /**
     * resultType only fixes T and is not used in the body. Only an HttpException failure shows a
     * toast, with its detail after the "错误:" prefix; other exceptions show nothing here.
     */
    protected <T> Listener<T> getTipErrorListener(Class<T> resultType) {
        return new Listener<T>() {
            @Override
            public void onFail(Controller controller, ClientException exception) {
                if (exception != null && exception instanceof HttpException) {
                    ToastUtils.show(BaseApplication.app,
                            "错误:" + exception.getDetail());
                }
            }
        };
    }

    /**
     * The avatar flow uses REQUEST_CODE_CAMERA, and its result arrives through data.getData() in
     * onActivityResult.
     */
    protected void launchCameraToAvatarForResult() {
        PhotoMainActivity.launchForResult(getActivity(), true, REQUEST_CODE_CAMERA);
    }

    protected void launchPickerToAvatarForResult() {
        MultiImageSelectorActivity.launchSingleForResult(getActivity(), true,
                REQUEST_CODE_PICKER_SINGLE);
    }

    /**
     * The share flows pass isPublicTemplate straight through. The recorder in
     * launchRecorderToShare is started without a request code, so its outcome never reaches
     * onActivityResult here.
     */
    protected void launchCameraToShareForResult(boolean isPublicTemplate) {
        PhotoMainActivity.launchToShareForResult(getActivity(), REQUEST_CODE_CAMERA,
                isPublicTemplate);
    }

    protected void launchPickerToShareForResult(boolean isPublicTemplate) {
        MultiImageSelectorActivity.launchToShareForResult(getActivity(), REQUEST_CODE_PICKER_SINGLE,
                isPublicTemplate);
    }

    protected void launchRecorderToShare(boolean isPublicTemplate) {
        RecordMainActivity.launchToShare(getActivity(), isPublicTemplate);
    }

    protected void showAvatarActionMenu() {
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "手机相册选取")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    // index follows the order of setOtherButtonTitles: 0 is the camera and 1 is
                    // the album.
                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        if (index == 0) {
                            launchCameraToAvatarForResult();
                        } else if (index == 1) {
                            launchPickerToAvatarForResult();
                        }
                    }
                })
                .show();
    }

    protected void showShareActionMenu() {
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "视频", "相册")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    // Each choice posts a MobclickAgentEvent with its own tag on the common bus
                    // before launching, and every launch from this menu passes isPublicTemplate as
                    // false.
                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        if (index == 0) {
                            EventBusUtil.getInstance().getCommonEventBus()
                                    .post(new MobclickAgentEvent(getActivity(), "picvideo_pic"));
                            launchCameraToShareForResult(false);
                        } else if (index == 1) {
                            EventBusUtil.getInstance().getCommonEventBus()
                                    .post(new MobclickAgentEvent(getActivity(), "picvideo_video"));
                            launchRecorderToShare(false);
                        } else if (index == 2) {
                            EventBusUtil.getInstance().getCommonEventBus()
                                    .post(new MobclickAgentEvent(getActivity(), "picvideo_album"));
                            launchPickerToShareForResult(false);
                        }
                    }
                })
                .show();
    }
    
    protected void showChoiceImageActionMenu() {
        ActionSheet.createBuilder(this, getSupportFragmentManager())
        .setCancelButtonTitle("取消")
        .setOtherButtonTitles("拍照","手机相册选取")
        .setCancelableOnTouchOutside(true)
        .setListener(new ActionSheet.ActionSheetListener() {
            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                if(index == 0){
                    // The name is built from the current time in milliseconds, which gives a fresh
                    // "<millis>.jpg" in the image temp dir for each capture. The field must be set
                    // before startActivityForResult so the result branch can find the file.
                    mLastCameraOutputFile = new File(BaseApplication.app.getImageTmpDir(), System.currentTimeMillis() + ".jpg");
                    Intent intent = IntentUtils.photoCapture(mLastCameraOutputFile.getAbsolutePath());
                    startActivityForResult(intent, REQUEST_CODE_SYSTEM_CAMERA);
                }else if(index == 1){
                    // The picker is started with a false flag, but it shares
                    // REQUEST_CODE_PICKER_SINGLE, so its result is handled like the avatar
                    // picker's.
                    MultiImageSelectorActivity.launchSingleForResult(getActivity(), false, REQUEST_CODE_PICKER_SINGLE);
                }
            }
        })
        .show();
    }
    
    /**
     * Uses the same naming as the camera menu and overwrites the field. The
     * REQUEST_CODE_SYSTEM_CAMERA branch then uses whichever file was set last.
     */
    public File makeLastCameraOutputFile(){
        mLastCameraOutputFile = new File(BaseApplication.app.getImageTmpDir(), System.currentTimeMillis() + ".jpg");
        return mLastCameraOutputFile;
    }
    
    /**
     * Non-OK results and null data are ignored in the first three branches. The system camera
     * branch is the only one that acts on a failed result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The PhotoMainActivity result carries its image as the Intent's data Uri; a null Uri is
        // ignored.
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK && data != null) {
            Uri photoUri = data.getData();
            if (photoUri != null) {
                onChoiceImage(photoUri);
            }
        } else if (requestCode == REQUEST_CODE_PICKER_SINGLE && resultCode == RESULT_OK
                && data != null) {
            // The picker returns file paths under "select_result", and in single mode only the
            // first path is used.
            List<String> paths = data.getStringArrayListExtra("select_result");
            if (paths != null && !paths.isEmpty()) {
                Uri photoUri = UriUtils.parseUri(paths.get(0));
                if (photoUri != null) {
                    onChoiceImage(photoUri);
                }
            }
        } else if (requestCode == REQUEST_CODE_PICKER_MULTI && resultCode == RESULT_OK
                && data != null) {
            List<String> paths = data.getStringArrayListExtra("select_result");
            if (paths != null && !paths.isEmpty()) {
                // Paths that UriUtils.parseUri cannot turn into a Uri are dropped, so the list can
                // be shorter than paths. If every path is dropped, onChoiceImages still gets an
                // empty list.
                List<Uri> photoUris = new ArrayList<Uri>();
                for (int i = 0;i < paths.size();i++) {
                    Uri photoUri = UriUtils.parseUri(paths.get(i));
                    if (photoUri != null) {
                        photoUris.add(photoUri);
                    }
                }
                onChoiceImages(photoUris);
            }
        }else if(requestCode == REQUEST_CODE_SYSTEM_CAMERA){
            if(resultCode == RESULT_OK){
                // The captured file goes through BusinessControllers.rotationPic with the login
                // account. onChoiceImage runs from the listener's onComplete with the File it
                // returns, not directly here.
                BusinessControllers.getInstance().rotationPic(getLoginAccount(), mLastCameraOutputFile, new Listener<File>() {

					@Override
					public void onComplete(Controller controller, File result, Object... otherResults) {
						onChoiceImage(Uri.fromFile(result));
					}
				});
            }else{
                // The field is cleared after a cancelled or failed capture, so a stale path is
                // neither saved nor reused.
                mLastCameraOutputFile = null;
            }
        }
    }

    /**
     * Both hooks are empty. They receive every accepted result from onActivityResult.
     */
    protected void onChoiceImage(Uri photoUri) {
    	
    }

    protected void onChoiceImages(List<Uri> photoUris) {
    	
    }
}
