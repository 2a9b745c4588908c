/*
 * Drives a short-clip video recording screen. The activity owns a native media recorder, a
 * MediaObject that collects the recorded parts, and two fragments whose callbacks start, pause,
 * delete and finish recording. The recorder is created on the first resume, re-prepared on later
 * resumes, stopped on pause and released in finish. While recording, a self-rescheduling UI loop
 * redraws the progress bar and stops the take once the total duration reaches RECORD_TIME_MAX.
 * Finishing encodes the parts and captures a thumbnail, and for the share action it hands both
 * files to the share screen.
 */
package callara.client.android.video.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.yixia.videoeditor.adapter.UtilityAdapter;

import callara.client.android.library.BaseApplication;
import callara.client.android.petstar.ui.share.SharePublicActivity;
import callara.client.android.uilibrary.ClientActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.java.FileUtils;
import callara.client.android.video.camera.FFMpegUtils;
import callara.client.android.video.camera.MediaRecorderBase;
import callara.client.android.video.camera.MediaRecorderNative;
import callara.client.android.video.camera.VCamera;
import callara.client.android.video.model.MediaObject;
import callara.client.android.video.ui.fragment.CameraToolsFragment;
import callara.client.android.video.ui.fragment.VideoControllFragment;
import callara.client.android.video.ui.widget.ProgressView;

import java.io.File;
import java.util.Iterator;

import yourpet.client.android.R;

/**
 * 视频录制
 */
public class RecordMainActivity extends ClientActivity implements CameraToolsFragment.CameraToolsFragmentListener,
        VideoControllFragment.VideoControllFragmentListener, MediaRecorderBase.OnErrorListener,
        MediaRecorderBase.OnPreparedListener, MediaRecorderBase.OnEncodeListener {
    
    /**
     * Duration limits in the units MediaObject.getDuration returns. The maximum also sizes the
     * progress bar, and the minimum gates both the done button and encoding.
     */
    public static final int RECORD_TIME_MAX = 10 * 1000;
    public static final int RECORD_TIME_MIN = 3 * 1000;

    private TitleBar mTitleBar;

    private SurfaceView mRecordPreviewView;

    private CameraToolsFragment mCameraToolsFragment;

    private VideoControllFragment mVideoControllFragmnet;

    private MediaRecorderBase mMediaRecorder;

    /**
     * 视频信息
     */
    private MediaObject mMediaObject;

    private ProgressView mProgressView;

    private MaterialDialog mProgressDialog;

    /**
     * Set only after startRecord gets a part, and cleared by stopRecord. The refresh loop reads it
     * to auto-stop at the limit, and onPauseRecord uses it so that repeated pauses do nothing.
     */
    private volatile boolean mRecordingStatus;

    /**
     * isShareAction checks the "action" extra after encoding, and "jumpToNew" is passed on
     * unchanged to SharePublicActivity.
     */
    public static void launchToShare(Activity activity, boolean jumpToNew) {
        activity.startActivity(new Intent(activity, RecordMainActivity.class).putExtra("action", "share").putExtra("jumpToNew", jumpToNew));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache path must be set here, before onResume creates the recorder, because
        // initMediaRecorder builds its output directory from it.
        VCamera.setVideoCachePath(BaseApplication.app.getVideoRecordTmpDir().getAbsolutePath());
        // Window features must be requested before setContentView, so these calls must keep this
        // order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_record_main_low_screen);
        initTitleBar();
        initRecordPreviewView();
        initCameraControllFragment();
        initCameraToolsFragment();
        mProgressView = (ProgressView) findViewById(R.id.record_progress);
        mProgressView.setMaxDuration(RECORD_TIME_MAX);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The filter parser is freed before it is initialised, so a resume never initialises it
        // twice; onPause frees it again.
        UtilityAdapter.freeFilterParser();
        UtilityAdapter.initFilterParser();
        // The first resume builds and prepares the recorder. Later resumes reuse it and the same
        // MediaObject, so parts recorded before a pause are kept and redrawn on the progress bar.
        if (mMediaRecorder == null) {
            initMediaRecorder();
        } else {
            mMediaRecorder.prepare();
            mProgressView.setData(mMediaObject);
        }
        checkStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // stopRecord also clears mRecordingStatus and refreshes the buttons, so leaving the screen
        // mid-take ends the current part.
        stopRecord();
        UtilityAdapter.freeFilterParser();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The dialog is dismissed and its reference dropped on stop; a later onEncodeStart builds
        // a new one.
        hideProgress();
        mProgressDialog = null;
    }

    @Override
    public void finish() {
        // The release runs on each call of finish here: the close button, back press, encode
        // completion in share mode and encode error.
        super.finish();
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
        }
    }

    /**
     * 初始化拍摄
     */
    private void initMediaRecorder() {
        // 初始化视频录制对象
        mMediaRecorder = new MediaRecorderNative();
        // 设置录制数据的错误监听事件
        mMediaRecorder.setOnErrorListener(this);
        // 设置数据转码的进度监听事件
        mMediaRecorder.setOnEncodeListener(this);
        // 自动对焦
        mMediaRecorder.autoFocus(null);
        // The cache directory is created when FileUtils.checkFile rejects it, before the recorder
        // is pointed at a subfolder inside it.
        File f = new File(VCamera.getVideoCachePath());
        if (!FileUtils.checkFile(f)) {
            f.mkdirs();
        }
        // 设置录制视频保存的文件
        String key = String.valueOf(System.currentTimeMillis());
        mMediaObject = mMediaRecorder.setOutputDirectory(key, VCamera.getVideoCachePath() + File.separator + key);

        // 设置视频预览窗体
        mMediaRecorder.setSurfaceHolder(mRecordPreviewView.getHolder());
        // prepare runs last, after the listeners, the output directory and the preview surface are
        // set.
        mMediaRecorder.prepare();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftView(R.drawable.icon_close);
        mTitleBar.setTitleViewIsGone();
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initRecordPreviewView() {
        int width = getResources().getDisplayMetrics().widthPixels;
        // Sizes the preview to a 3:4 portrait frame across the full screen width. For example,
        // 1080 px wide gives 1080 * 4 / 3 = 1440 px high.
        int height = width * 4 / 3;

        mRecordPreviewView = ((SurfaceView) findViewById(R.id.record_preview));
        ViewGroup.LayoutParams params = mRecordPreviewView.getLayoutParams();
        params.width = width;
        params.height = height;
        mRecordPreviewView.setLayoutParams(params);
    }

    private void initCameraControllFragment() {
        // The fragment is created once and reused; replace swaps it into its container without
        // stacking copies.
        if (mVideoControllFragmnet == null) {
            mVideoControllFragmnet = VideoControllFragment.newInstance();
            mVideoControllFragmnet.setVideoControllFragmentListener(this);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.controller_fragment, mVideoControllFragmnet).commit();
    }

    private void initCameraToolsFragment() {
        if (mCameraToolsFragment == null) {
            mCameraToolsFragment = CameraToolsFragment.newInstance();
            mCameraToolsFragment.setCameraToolsFragmentListener(this);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.tools_fragment, mCameraToolsFragment).commit();
    }

    /**
     * 开始录制
     */
    private void startRecord() {
        if (mMediaRecorder != null) {
            // A null part means the recorder started no segment, so the method returns before
            // mRecordingStatus is set or the redraw loop starts.
            MediaObject.MediaPart part = mMediaRecorder.startRecord();
            if (part == null) {
                return;
            }
            mProgressView.setData(mMediaObject);
        }
        mRecordingStatus = true;
        refreshProgressView();
    }

    /**
     * 结束录制
     */
    private void stopRecord() {
        // The flag is cleared before the recorder stops, so the refresh loop stops checking for an
        // auto-pause at once.
        mRecordingStatus = false;
        if (mMediaRecorder != null) {
            mMediaRecorder.stopRecord();
        }
        checkStatus();
    }

    /**
     * 取消上次删除
     */
    private boolean cancelDelete() {
        // This is the undo step of the two-tap delete. If the latest part is only marked for
        // removal, the mark is cleared, and true tells onRecording not to start recording on this
        // press.
        if (mMediaObject != null) {
            MediaObject.MediaPart part = mMediaObject.getCurrentPart();
            if (part != null) {
                if (part.remove) {
                    part.remove = false;
                    if (mProgressView != null) {
                        mProgressView.invalidate();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // A take longer than 1 unit asks for confirmation before it is discarded, and the dialog
        // closes only through its buttons. Shorter or empty takes are deleted and the screen
        // closes at once.
        if (mMediaObject != null && mMediaObject.getDuration() > 1) {
            new MaterialDialog.Builder(this).theme(Theme.LIGHT).title(R.string.hint).content(R.string.record_camera_exit_dialog_message)
                    .positiveText(R.string.record_camera_cancel_dialog_yes).negativeText(R.string.record_camera_cancel_dialog_no)
                    .positiveColor(getResources().getColor(R.color.light_theme_text_color_primary))
                    .negativeColor(getResources().getColor(R.color.light_theme_text_color_primary)).callback(new MaterialDialog.ButtonCallback() {

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            mMediaObject.delete();
                            finish();
                        }
                    }).cancelable(false).show();
        } else {
            if (mMediaObject != null) {
                mMediaObject.delete();
            }
            finish();
        }
    }

    private void checkStatus() {
        // The check is skipped while the activity is finishing.
        if (isFinishing()) {
            return;
        }
        if (mMediaObject != null) {
            // With no recorded time, both buttons are hidden. Otherwise the delete button receives
            // whether any part is marked for removal, and the done button receives true from
            // RECORD_TIME_MIN on; for example, 2500 gives false and 3000 gives true.
            int duration = mMediaObject.getDuration();
            if (duration != 0) {
                boolean hasRemove = false;
                for (Iterator<MediaObject.MediaPart> iterator = mMediaObject.getMediaParts().iterator(); iterator.hasNext();) {
                    MediaObject.MediaPart vp = iterator.next();
                    if (vp.remove) {
                        hasRemove = true;
                        break;
                    }
                }
                if (hasRemove) {
                    mVideoControllFragmnet.showDeleteButton(true);
                } else {
                    mVideoControllFragmnet.showDeleteButton(false);
                }

                if (duration < RECORD_TIME_MIN) {
                    mVideoControllFragmnet.showDoneButton(false);
                } else {
                    mVideoControllFragmnet.showDoneButton(true);
                }
            } else {
                mVideoControllFragmnet.hideDeleteButton();
                mVideoControllFragmnet.hideDoneButton();
            }
        }
    }

    private void refreshProgressView() {
        // Each pass redraws the progress bar and pauses recording once the duration reaches
        // RECORD_TIME_MAX. It then posts itself again with 30 as the second argument, and the
        // chain ends only when the recorder is null or the activity is finishing.
        if (mMediaRecorder != null && !isFinishing()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mProgressView != null) {
                        mProgressView.invalidate();
                    }
                    if (mRecordingStatus && mMediaObject != null && mMediaObject.getDuration() >= RECORD_TIME_MAX) {
                        onPauseRecord();
                    }
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            refreshProgressView();
                        }
                    }, 30);
                }
            }, 0);
        }
    }

    @Override
    public void onCheckLightGrating(boolean isChecked) {
        if (isChecked) {
            // GONE removes the grid overlay from layout as well as hiding it.
            findViewById(R.id.gridLineView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.gridLineView).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCheckCamera(int cameraId) {
        if (mMediaRecorder != null) {
            mMediaRecorder.switchCamera(cameraId);
        }
    }

    @Override
    public void onCheckFlash(boolean isChecked) {
        if (mMediaRecorder != null) {
            if (isChecked) {
                // Torch mode keeps the light on continuously while filming, instead of a single
                // flash.
                mMediaRecorder.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                mMediaRecorder.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
        }
    }

    @Override
    public void onClickDelete() {
        if (mMediaObject != null) {
            // Two-tap delete: the first tap marks the latest part, and a second tap on the
            // still-marked part removes it through removePart with true. The progress bar and
            // buttons are refreshed either way.
            MediaObject.MediaPart part = mMediaObject.getCurrentPart();
            if (part != null) {
                if (part.remove) {
                    mMediaObject.removePart(part, true);
                } else {
                    part.remove = true;
                }
            }
            if (mProgressView != null) {
                mProgressView.invalidate();
            }
            checkStatus();
        }
    }

    @Override
    public void onClickRecordDone() {
        // Below the minimum the tap does nothing. Otherwise encoding starts, and its result
        // arrives through the encode callbacks registered in initMediaRecorder.
        if (mMediaObject.getDuration() >= RECORD_TIME_MIN) {
            mMediaRecorder.startEncoding();
        }
    }

    @Override
    public void onRecording() {
        if (mMediaRecorder != null) {
            // Recording starts only below the maximum, and only when this press did not just undo
            // a delete mark.
            if (mMediaObject.getDuration() < RECORD_TIME_MAX) {
                if (!cancelDelete()) {
                    startRecord();
                }
            }
        }
    }

    @Override
    public void onPauseRecord() {
        // Reaching the maximum finishes the take automatically: after stopping, a take at
        // RECORD_TIME_MAX or more goes straight to encoding.
        if (mRecordingStatus) {
            stopRecord();
            if (mMediaObject.getDuration() >= RECORD_TIME_MAX) {
                onClickRecordDone();
            }
        }
    }

    @Override
    public void onVideoError(int what, int extra) {

    }

    @Override
    public void onAudioError(int what, String message) {

    }

    @Override
    public void onPrepared() {

    }

    @Override
    public void onEncodeStart() {
        showProgress(getString(R.string.record_camera_progress_message));
    }

    @Override
    public void onEncodeProgress(int progress) {

    }

    @Override
    public void onEncodeComplete() {
        // The thumbnail is taken at 480x480 from the encoded video and written to the
        // MediaObject's thumbnail path before the progress dialog closes.
        FFMpegUtils.captureThumbnails(mMediaObject.getOutputVideoPath(), mMediaObject.getOutputVideoThumbPath(), "480x480");
        hideProgress();
        // Only the share action moves on and finishes; otherwise the activity stays open after
        // encoding.
        if (isShareAction()) {
            SharePublicActivity.launch(getActivity(), Uri.fromFile(new File(mMediaObject.getOutputVideoPath())), Uri.fromFile(new File(mMediaObject.getOutputVideoThumbPath())),
                    getIntent().getBooleanExtra("jumpToNew", false));
            finish();
        }
    }

    @Override
    public void onEncodeError() {
        hideProgress();
        finish();
        // finish runs first, so the screen closes and the failure is reported by a short toast.
        Toast.makeText(this, R.string.record_video_transcoding_faild, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示转码进度
     */
    public void showProgress(String message) {
        // The dialog is indeterminate and not cancelable, so the user waits until onEncodeComplete
        // or onEncodeError hides it.
        mProgressDialog = new MaterialDialog.Builder(this).theme(Theme.LIGHT).content(message).progress(true, 0).cancelable(false).show();
    }

    /**
     * 隐藏转码进度
     */
    public void hideProgress() {
        // The dialog is null before any encoding and after onStop, so calls made then do nothing.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private boolean isShareAction() {
        // A missing extra yields null, and "share".equals(null) is false, so plain launches are
        // not share actions.
        return "share".equals(getIntent().getStringExtra("action"));
    }
}
