/*
 * Hosts the camera screen: a preview fragment in a 4:3 container, a capture control bar, a camera
 * tools strip and a funny-voice picker, and handles all of their listener callbacks. A capture
 * hands a nanoTime key to the camera fragment, opens the prettify screen with that key, and posts
 * the finished bitmap (null on failure) as a sticky event under the same key. Choosing a voice
 * changes the shutter button icon and plays the sound, which can be replayed until another choice
 * is made. A successful result from the prettify screen or the gallery picker is passed back to
 * the caller and the activity finishes. The preview fragment is added on the first onResume, after
 * onCreate has sized its container.
 */
package callara.client.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import callara.client.android.audio.AudioPlayer;
import callara.client.android.photo.event.CreateImageEvent;
import callara.client.android.photo.fragment.CameraToolsFragment;
import callara.client.android.photo.fragment.ClientCameraFragment;
import callara.client.android.photo.fragment.FunnyVoicesFragment;
import callara.client.android.photo.fragment.PhotoControllFragment;
import callara.client.android.uilibrary.ClientActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ClientUtils;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.ScreenUtils;

import java.io.File;
import java.util.List;

import me.nereo.multiimageselector.MultiImageSelectorActivity;

import yourpet.client.android.R;

/**
 * Implements all four fragment listener interfaces so each fragment reports clicks and capture
 * results straight to this activity, which owns the camera fragment and the audio player they act
 * on.
 */
public class PhotoMainActivity extends ClientActivity implements ClientCameraFragment.ClientCameraFragmentListener,
                                                                 CameraToolsFragment.CameraToolsFragmentListener,
                                                                 PhotoControllFragment.PhotoControllFragmentListener,
                                                                 FunnyVoicesFragment.FunnyVoicesFragmentListener {

    /**
     * onActivityResult uses these two request codes to tell the prettify screen's result from the
     * gallery picker's result.
     */
    private static final int REQUEST_CODE_PHOTO_PRETTIFY = 2000;

    private static final int REQUEST_CODE_PHOTO_PICKER_SINGLE = 2002;

    private TitleBar mTitleBar;


    private CameraToolsFragment mCameraToolsFragment;

    private PhotoControllFragment mPhotoControllFragment;

    private FunnyVoicesFragment mFunnyVoicesFragment;

    private ClientCameraFragment mCurrentCameraFragment;

    /**
     * One player is shared by voice selection, replay and stop, and it is stopped again in both
     * finish and onDestroy.
     */
    private AudioPlayer mCurrentAudioPlayer = new AudioPlayer();

    /**
     * Holds the last chosen voice that has a file so onPlayVoice can replay it; null when the
     * choice had no file or was cleared.
     */
    private Uri mCurrentVoiceUri;

    /**
     * Selects the behaviour where the tools and voice strips take turns; onCreate sets it false
     * and loads the low-screen layout, where the voice strip toggles on its own.
     */
    private boolean isHighScreenMode = false;

    /**
     * Computed in initCameraFragmentLayout and passed, with the height and top bar height, to
     * ClientCameraFragment.newInstance.
     */
    private int mCameraFragmentLayoutWidth;

    private int mCameraFragmentLayoutHeight;

    private int mTopBarHeight;

    /**
     * Starts null and becomes None during onCreate, because showCameraToolsFragment calls
     * hideFunnyVoicesFragment.
     */
    private DisplayBarMode mDisplayBarMode = null;

    /**
     * Given to both the tools fragment and the camera fragment so they start on the same camera.
     */
    private int mDefaultCameraId = 0;

    /**
     * Read from the launch intent and forwarded to the single-image picker in onClickPhotos.
     */
    private boolean isCropAndPrettify;
    /**
     * Looked up only when the tip is shown, so it stays null on later opens.
     */
    private View mNewUserTip;

    public static void launchForResult(Activity activity, boolean isCropAndPrettify, int requestCode) {
        activity.startActivityForResult(new Intent(activity, PhotoMainActivity.class).putExtra("isCropAndPrettify", isCropAndPrettify), requestCode);
    }


    /**
     * The "share" action makes isShareAction true, which switches both the prettify and picker
     * launches to their share variants and forwards jumpToNew.
     */
    public static void launchToShareForResult(Activity activity, int requestCode, boolean jumpToNew) {
        activity.startActivityForResult(new Intent(activity, PhotoMainActivity.class).putExtra("action", "share").putExtra("jumpToNew", jumpToNew), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCropAndPrettify = getIntent().getBooleanExtra("isCropAndPrettify", false);

        // Must run before setContentView, because window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        isHighScreenMode = false;
        setContentView(R.layout.activity_photo_main_low_screen);
        //内容启动的时候显示隐藏
        if (ClientUtils.isFirstOpenApp(getContext(), getLoginAccount().getUuid() + "camera_voice_tip")) {
            mNewUserTip = findViewById(R.id.tip_layout_share);
            mNewUserTip.setVisibility(View.VISIBLE);
            mNewUserTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClientUtils.setFirstOpenApp(getContext(), getLoginAccount().getUuid() + "camera_voice_tip", false);
                    mNewUserTip.setVisibility(View.GONE);
                }
            });
        }
        // The container is sized here, before onResume creates the camera fragment, which reads
        // the computed sizes.
        initTitleBar();
        initCameraControllFragment();
        showCameraToolsFragment();
        initCameraFragmentLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; initCameraFragment's guards keep the fragment from being created
        // again.
        initCameraFragment();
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

    private void initCameraFragmentLayout() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mCameraFragmentLayoutWidth = dm.widthPixels;
        // Integer math keeps a 3:4 portrait box: a 1080 px wide screen gives 1080 * 4 / 3 = 1440
        // px, and 720 gives 960.
        mCameraFragmentLayoutHeight = mCameraFragmentLayoutWidth * 4 / 3;
        // The 48 dp top bar is converted to pixels for the camera fragment.
        mTopBarHeight = ScreenUtils.dp2px(getContext(), 48);
        FrameLayout cameraFragmentLayout = (FrameLayout) findViewById(R.id.camera_fragment);
        ViewGroup.LayoutParams params = cameraFragmentLayout.getLayoutParams();
        // Without existing params a new pair is created; otherwise the existing ones are resized
        // in place.
        if (params == null) {
            params = new ViewGroup.LayoutParams(mCameraFragmentLayoutWidth, mCameraFragmentLayoutHeight);
        } else {
            params.width = mCameraFragmentLayoutWidth;
            params.height = mCameraFragmentLayoutHeight;
        }
        cameraFragmentLayout.setLayoutParams(params);
    }

    private boolean isInitCamera;

    private void initCameraFragment() {
        // The flag is set before the Runnable is queued, so a second resume before it runs queues
        // nothing; it is never reset, so one fragment is created per activity instance.
        if (!isInitCamera && mCurrentCameraFragment == null) {
            isInitCamera = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentCameraFragment == null) {
                        mCurrentCameraFragment = ClientCameraFragment.newInstance(mDefaultCameraId, mCameraFragmentLayoutWidth, mCameraFragmentLayoutHeight, mTopBarHeight);
                        mCurrentCameraFragment.setClientCameraFragmentListener(PhotoMainActivity.this);
                        getSupportFragmentManager().beginTransaction().replace(R.id.camera_fragment, mCurrentCameraFragment).commit();
                    }
                }
            }, 100);
        }
    }


    /**
     * 初始化拍照按钮等
     */
    private void initCameraControllFragment() {
        // The fragment is created once, but the replace transaction is committed on every call.
        if (mPhotoControllFragment == null) {
            mPhotoControllFragment = PhotoControllFragment.newInstance();
            mPhotoControllFragment.setPhotoControllFragmnetListener(this);//PhotoControllFragment拍照按钮事件
            mPhotoControllFragment.showPicturesButton(true);
            mPhotoControllFragment.showFunnyVoicesButton(true);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.controller_fragment, mPhotoControllFragment).commit();
    }


    /**
     * 初始化相机设置工具条
     */

    private void initCameraToolsFragment() {
        // Only the first call commits a transaction; later calls just reuse the existing fragment.
        if (mCameraToolsFragment == null) {
            mCameraToolsFragment = CameraToolsFragment.newInstance(mDefaultCameraId);
            mCameraToolsFragment.setCameraToolsFragmentListener(this);//CameraToolsFragment上相机设置工具条点击事件
            getSupportFragmentManager().beginTransaction().replace(R.id.tools_fragment, mCameraToolsFragment).commit();
        }
    }

    private void showCameraToolsFragment() {
        findViewById(R.id.tools_fragment).setVisibility(View.VISIBLE);
        initCameraToolsFragment();
        // Hiding the voice strip resets the mode to None, so in high-screen mode Tools must be
        // assigned afterwards.
        hideFunnyVoicesFragment();
        if(isHighScreenMode) {
            mDisplayBarMode = DisplayBarMode.Tools;
        }
    }

    private void hideCameraToolsFragment() {
        findViewById(R.id.tools_fragment).setVisibility(View.INVISIBLE);
        // Resets the mode regardless of which strip is still visible.
        mDisplayBarMode = DisplayBarMode.None;
    }

    private void initFunnyVoicesFragment() {
        if (mFunnyVoicesFragment == null) {
            mFunnyVoicesFragment = FunnyVoicesFragment.newInstance();
            mFunnyVoicesFragment.setFunnyVoicesFragmentListener(this);//FunnyVoicesFragment上各个表情的点击事件
            getSupportFragmentManager().beginTransaction().replace(R.id.funny_voice_fragment, mFunnyVoicesFragment).commit();
        }
    }

    private void showFunnyVoicesFragment() {
        findViewById(R.id.funny_voice_fragment).setVisibility(View.VISIBLE);
        initFunnyVoicesFragment();
        if (isHighScreenMode) {
            hideCameraToolsFragment();
        }
        // Assigned last because hideCameraToolsFragment, called just before in high-screen mode,
        // sets the mode to None.
        mDisplayBarMode = DisplayBarMode.FunnyVoices;
    }

    private void hideFunnyVoicesFragment() {
        findViewById(R.id.funny_voice_fragment).setVisibility(View.INVISIBLE);
        mDisplayBarMode = DisplayBarMode.None;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful prettify result is forwarded unchanged to the caller.
        if (requestCode == REQUEST_CODE_PHOTO_PRETTIFY && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        } else if (requestCode == REQUEST_CODE_PHOTO_PICKER_SINGLE && resultCode == RESULT_OK && data != null) {
            if (data != null) {
                // The picker returns file paths under "select_result"; only the first is parsed
                // into a Uri and returned as the data. An empty list or an unparsable path leaves
                // the activity open.
                List<String> uris = data.getStringArrayListExtra("select_result");
                if (uris != null && !uris.isEmpty()) {
                    Uri photoUri = UriUtils.parseUri(uris.get(0));
                    if (photoUri != null) {
                        Intent intent = new Intent();
                        intent.setData(photoUri);
                        setResult(resultCode, intent);
                        finish();
                    }
                }
            } else {
                setResult(resultCode, data);
                finish();
            }
        } else if (requestCode == REQUEST_CODE_PHOTO_PICKER_SINGLE && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onCheckLightGrating(boolean isChecked) {
        if (isChecked) {
            findViewById(R.id.gridLineView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.gridLineView).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCheckCamera(int cameraId) {
        // Delegates to the camera fragment, which exists only after the Runnable posted from
        // onResume has run.
        mCurrentCameraFragment.switchCamera(cameraId);
    }

    @Override
    public void onCheckFlash(boolean isChecked) {
        if (isChecked) {
            mCurrentCameraFragment.flashOn();
        } else {
            mCurrentCameraFragment.flashOff();
        }
    }

    @Override
    public void onCreateImageStart(long eventKey) {
        // Share mode uses the share launcher and forwards the jumpToNew flag from this activity's
        // own intent.
        if (isShareAction()) {
            PhotoPrettifyActivity.launchToShareForResult(getActivity(), eventKey, REQUEST_CODE_PHOTO_PRETTIFY, getIntent().getBooleanExtra("jumpToNew", false));
        } else {
            PhotoPrettifyActivity.launchForResult(getActivity(), eventKey, REQUEST_CODE_PHOTO_PRETTIFY);
        }
    }

    @Override
    public void onCreateImageComplete(long eventKey, Bitmap bitmap) {
        // Posted sticky so the prettify screen, already launched by onCreateImageStart with the
        // same key, still receives the bitmap if it subscribes after the post.
        EventBusUtil.getInstance().getCommonEventBus().postSticky(new CreateImageEvent(eventKey, bitmap));
    }

    @Override
    public void onCreateImageFail(long eventKey) {
        // A null bitmap under the capture's key signals failure to the prettify screen.
        EventBusUtil.getInstance().getCommonEventBus().postSticky(new CreateImageEvent(eventKey, null));
    }

    @Override
    public void onClickPhotos() {
        if (isShareAction()) {
            MultiImageSelectorActivity.launchToShareForResult(getActivity(), REQUEST_CODE_PHOTO_PICKER_SINGLE, getIntent().getBooleanExtra("jumpToNew", false));
        } else {
            MultiImageSelectorActivity.launchSingleForResult(getActivity(), isCropAndPrettify, REQUEST_CODE_PHOTO_PICKER_SINGLE);
        }
    }

    @Override
    public void onClickTakePicture() {
        // nanoTime gives each capture a distinct key that links the camera callbacks, the prettify
        // launch and the posted event.
        long eventKey = System.nanoTime();
        mCurrentCameraFragment.takePicture(eventKey);
        setMobclickAgentEvent("photo_takephoto");
    }

    @Override
    public void onClickSounds() {
        // In low-screen mode the voice strip toggles: if it is showing it is hidden, otherwise it
        // is shown and the analytics event is logged.
        if (isHighScreenMode) {
            if (mDisplayBarMode == DisplayBarMode.Tools) {
                setMobclickAgentEvent("photo_music");
                showFunnyVoicesFragment();
            } else if (mDisplayBarMode == DisplayBarMode.FunnyVoices) {
                showCameraToolsFragment();
            }
        } else {
            if (mDisplayBarMode == DisplayBarMode.FunnyVoices) {
                hideFunnyVoicesFragment();
            } else {
                setMobclickAgentEvent("photo_music");
                showFunnyVoicesFragment();
            }
        }
    }

    @Override
    public void onPlayVoice() {
        // Replays the last chosen voice; nothing happens if no voice with a file has been chosen.
        if (mCurrentVoiceUri != null) {
            playVoice(mCurrentVoiceUri);
        }
    }

    @Override
    public void onStopPlayVoice() {
        if (mCurrentAudioPlayer != null) {
            mCurrentAudioPlayer.stopPlaying();
        }
    }

    @Override
    public void onChoiceVoice(String iconPath, File voiceFile) {
        // Choosing a voice closes the voice strip in low-screen mode, or switches to the other
        // strip in high-screen mode.
        if (isHighScreenMode) {
            if (mDisplayBarMode == DisplayBarMode.FunnyVoices) {
                showCameraToolsFragment();
            } else if (mDisplayBarMode == DisplayBarMode.Tools) {
                showFunnyVoicesFragment();
            }
        } else {
            hideFunnyVoicesFragment();
        }
        // An empty icon path resets the shutter image and clears the voice; an icon without a file
        // changes only the image and plays nothing.
        if (!TextUtils.isEmpty(iconPath)) {
            mPhotoControllFragment.setTakePictureButtonImage(Uri.fromFile(new File(iconPath)));
            if (voiceFile != null) {
                Uri uri = Uri.fromFile(voiceFile);
                playVoice(uri);
                mCurrentVoiceUri = uri;
            } else {
                mCurrentVoiceUri = null;
            }
        } else {
            mPhotoControllFragment.setTakePictureButtonImage(null);
            mCurrentVoiceUri = null;
        }
    }

    private void playVoice(Uri voiceUri) {
        mCurrentAudioPlayer.startPlaying(PhotoMainActivity.this, voiceUri);
    }

    @Override
    public void finish() {
        // Stops playback on every close path, including the title bar's close button and a
        // forwarded result.
        super.finish();
        setMobclickAgentEvent("photo_close");
        mCurrentAudioPlayer.stopPlaying();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCurrentAudioPlayer.stopPlaying();
    }

    private boolean isShareAction() {
        // True only when the launch intent's action extra is exactly "share"; a missing extra
        // gives false.
        return "share".equals(getIntent().getStringExtra("action"));
    }

    /**
     * Tracks which strip is showing: the tools strip, the voice strip, or neither.
     */
    private static enum DisplayBarMode {
        Tools, FunnyVoices, None
    }
}
