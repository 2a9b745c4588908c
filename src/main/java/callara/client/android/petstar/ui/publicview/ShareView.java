/*
 * Shows one shared item inside a list cell, either as a still image or as a looping video. The
 * video plays over a SurfaceView, through a local file-backed HTTP proxy cache. changeShareBean
 * binds an item and prepares the player. play() adds the surface, and the MediaPlayer is started
 * by whichever comes second: preparation finishing or the surface being created. stopPlay()
 * releases the player and proxy and removes the surface after a short delay. Views still attached
 * listen on the common event bus, so an autoplay event makes the view whose key matches play and
 * every other one stop.
 */
package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.danikula.videocache.Cache;
import com.danikula.videocache.FileCache;
import com.danikula.videocache.HttpProxyCache;
import com.danikula.videocache.HttpUrlSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.event.VideoAutoPlayEvent;
import callara.client.android.uilibrary.image.ShareLoadProgressBarDrawable;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.java.MD5;

import java.io.File;

public class ShareView extends FrameLayout implements SurfaceHolder.Callback {

    /**
     * Guards play() against re-entry: it is cleared when playback begins and set again only by the
     * delayed surface removal in stopPlay, or by play itself when preparing fails.
     */
    private boolean isStop = true;
    /**
     * Set by onPrepared and cleared by stopPlay; surfaceCreated reads it to choose between
     * starting at once and waiting for preparation.
     */
    private boolean isPrepared;
    /**
     * Set when the surface appears before preparation finishes, so that onPrepared starts the
     * player instead.
     */
    private boolean isClickPlay;

    public static final float MIN_VOLUMN = 0f;
    public static final float MAX_VOLUMN = 1f;

    private static final float DEFAULT_VOLUMN = MIN_VOLUMN;
    /**
     * Is always either MIN_VOLUMN or MAX_VOLUMN, because changeShareBean and the sound checkbox
     * only assign those two values.
     */
    private float mVolumn = DEFAULT_VOLUMN;

    private ShareBean mShareBean;
    private FrameLayout mSurfaceViewLayout;
    private SurfaceView mSurfaceView;
    private MediaPlayer mMediaPlayer;
    private SimpleDraweeView mSimpleDraweeView;
    private PetstarProgressBar mCircleProgressBar;
    private ImageView mPlayView;
    private CheckBox mVolumnView;
    private View mLikeIcon;
    private OnShareViewListener mOnShareViewListener;
    /**
     * Nanosecond time taken when the view is built, used to tell this view apart from others when
     * an autoplay event arrives.
     */
    private long mAutoPlayKey;

    /**
     * Serves the video URL through a file cache; it is shut down and cleared each time the player
     * is released.
     */
    private HttpProxyCache mHttpProxyCache;

    public ShareView(Context context) {
        super(context);
        init();
    }

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_video, this);
        mSurfaceViewLayout = (FrameLayout) findViewById(R.id.surfaceview_layout);
        mSimpleDraweeView = (SimpleDraweeView) findViewById(R.id.thumb);
        mCircleProgressBar = (PetstarProgressBar)findViewById(R.id.circleProgressBar);
        mPlayView = (ImageView) findViewById(R.id.play);
        mVolumnView = (CheckBox)findViewById(R.id.volumn);
        mLikeIcon = findViewById(R.id.like_icon);
        mAutoPlayKey = System.nanoTime();
    }

    public long getAutoPlayKey() {
        return mAutoPlayKey;
    }

    /**
     * A null item only stops playback and keeps the old item. The same id only reloads the image,
     * for example to upgrade to the full-size version, and leaves playback and volume alone. A new
     * item stops the old one first, then rebuilds the whole view.
     */
    public void changeShareBean(ShareBean shareBean, boolean isLoadFull, float defaultVolumn) {
        if (shareBean == null) {
            stopPlay();
            return;
        }
        if (mShareBean != null && mShareBean.id == shareBean.id) {
            loadContentImage(isLoadFull);
        } else {
            stopPlay();
            // Reduces the default to a switch: 0.3 gives 1.0, while 0 or any negative value gives
            // 0.
            float volumn = defaultVolumn > MIN_VOLUMN ? MAX_VOLUMN : MIN_VOLUMN;
            mShareBean = shareBean;
            LogUtils.d("demo","默认声音："+volumn);
            mVolumn = volumn;
            initView(isLoadFull);
        }
    }

    private void initView(boolean isLoadFull) {
        // Type 1 shows only the image and routes single and double taps to the listener. Type 3
        // also shows the play and sound controls and prepares the player in advance.
        if (mShareBean.type == 1) {
            mVolumnView.setVisibility(View.GONE);
            mPlayView.setVisibility(View.GONE);
            mCircleProgressBar.setVisibility(View.GONE);
            mSimpleDraweeView.setVisibility(View.VISIBLE);
            mSurfaceViewLayout.setVisibility(View.GONE);
            // Clears a play handler left over when this reused view last held a type 3 item.
            mPlayView.setOnClickListener(null);
            ViewUtils.registerDoubleClickListener(mSimpleDraweeView, new ViewUtils.OnDoubleClickListener() {
                @Override
                public void OnSingleClick(View v) {
                    if (mOnShareViewListener != null) {
                        mOnShareViewListener.onClickContent(ShareView.this);
                    }
                }

                @Override
                public void OnDoubleClick(View v) {
                    if (mOnShareViewListener != null) {
                        mOnShareViewListener.onClickLike(ShareView.this);
                    }
                }
            });
        } else if (mShareBean.type == 3) {
            mVolumnView.setVisibility(View.VISIBLE);
            mPlayView.setVisibility(View.VISIBLE);
            mCircleProgressBar.setVisibility(View.GONE);
            mSimpleDraweeView.setVisibility(View.VISIBLE);
            mSurfaceViewLayout.setVisibility(View.VISIBLE);

            //prepare media player
            prepareAsync();

            // Detaching the listener before setChecked keeps the programmatic check from firing
            // the handler and posting a sound-off analytics event.
            mVolumnView.setOnCheckedChangeListener(null);
            if (mVolumn == MAX_VOLUMN ) {
                mVolumnView.setChecked(true);
            } else {
                mVolumnView.setChecked(false);
            }
            mVolumnView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(BaseApplication.app,"video_soundoff"));
                        mVolumn = MIN_VOLUMN;
                        LogUtils.d("demo","切换声音："+mVolumn);
                    } else {
                        mVolumn = MAX_VOLUMN;
                        LogUtils.d("demo","切换声音："+mVolumn);
                    }
                    // The player may be null after stopPlay or a failed prepare; the new volume is
                    // still kept in mVolumn and applied by the next play().
                    if (mMediaPlayer != null) {
                        mMediaPlayer.setVolume(mVolumn, mVolumn);
                    }
                }
            });
            mPlayView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(BaseApplication.app, "video_play"));
                    play();
                }
            });
            mSimpleDraweeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    play();
                }
            });
        }
        loadContentImage(isLoadFull);
    }

    /**
     * Uses url as the picture for type 1 and attachment for type 3. An empty or null source
     * returns early, so the drawee keeps whatever it showed before.
     */
    private void loadContentImage(boolean isLoadFull) {
        String contentImageUrl = null;
        if (mShareBean.type == 1) {
            contentImageUrl = mShareBean.url;
        } else if (mShareBean.type == 3) {
            contentImageUrl = mShareBean.attachment;
        }
        if (!TextUtils.isEmpty(contentImageUrl)) {
            ShareLoadProgressBarDrawable progressBarDrawable = new ShareLoadProgressBarDrawable();
            progressBarDrawable.setColor(getResources().getColor(R.color.vi));
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setFadeDuration(300)
                    .setProgressBarImage(progressBarDrawable)
                    .build();
            mSimpleDraweeView.setHierarchy(hierarchy);

            ImageRequest lowResRequest;
            // Picks the 200 or 150 size variant as the quick low-resolution image.
            if (Helper.useHighImage(getContext())) {
                lowResRequest = ImageRequestBuilder.newBuilderWithSource(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(contentImageUrl)))
                        .build();
            } else {
                lowResRequest = ImageRequestBuilder.newBuilderWithSource(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(contentImageUrl)))
                        .build();
            }
            PipelineDraweeControllerBuilder controllerBuilder =  Fresco.newDraweeControllerBuilder();
            // When isLoadFull is set, the small image shows first and is replaced by the full
            // image, which renders progressively; otherwise only the small image loads.
            if (isLoadFull) {
                ImageRequest highResRequests = ImageRequestBuilder.newBuilderWithSource(UriUtils.parseUri(Helper.useShareImage(getContext(), contentImageUrl)))
                        .setProgressiveRenderingEnabled(true)
                        .build();
                controllerBuilder.setLowResImageRequest(lowResRequest);
                controllerBuilder.setImageRequest(highResRequests);
            } else {
                controllerBuilder.setImageRequest(lowResRequest);
            }
            // Passing the old controller lets Fresco reuse it instead of building a fresh one for
            // every rebind.
            controllerBuilder.setOldController(mSimpleDraweeView.getController());
            mSimpleDraweeView.setController(controllerBuilder.build());
        }
    }

    public void setOnShareViewListener(OnShareViewListener listener) {
        mOnShareViewListener = listener;
    }

    /**
     * Reuses an existing player, attaches fresh listeners and starts asynchronous preparation;
     * onPrepared reports the result later. Any failure releases both player and proxy, leaving
     * mMediaPlayer null so callers can detect it.
     */
    private void prepareAsync() {
        try{
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            }
            mMediaPlayer.setOnBufferingUpdateListener(new VideoOnBufferingUpdateListener());
            mMediaPlayer.setOnPreparedListener(new VideoOnPreparedListener());
            mMediaPlayer.setOnErrorListener(new VideoOnErrorListener());

            // MEDIA_INFO_VIDEO_RENDERING_START exists only from API 17, so older devices hide the
            // overlays only through the delayed task in surfaceCreated.
            if (Build.VERSION.SDK_INT >= 17) {
                mMediaPlayer.setOnInfoListener(new VideoOnInfoListener());
            }

            // Kept as the fallback: if the proxy cannot be set up, the empty catch below leaves
            // the player reading the remote URL directly.
            String url = mShareBean.url;

            try {
                // The cache file is named by the MD5 of the source URL plus .mp4, so the same
                // video maps to the same file each time.
                Cache cache = new FileCache(new File(BaseApplication.app.getHttpVideoCacheTmpDir(), MD5.md5(mShareBean.url)+".mp4"));
                HttpUrlSource source = new HttpUrlSource(mShareBean.url);
                mHttpProxyCache = new HttpProxyCache(source, cache);
                url = mHttpProxyCache.getUrl();
                LogUtils.d("Video","new url:" + url);
            } catch (Exception e) {
            }

            mMediaPlayer.setDataSource(url);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Looping means completion never ends playback; only stopPlay or an error stops it.
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepareAsync();

        } catch (Exception e) {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            if (mHttpProxyCache != null) {
                mHttpProxyCache.shutdown();
                mHttpProxyCache = null;
            }
        }
    }

    /**
     * Acts only for a type 3 item while stopped and not already playing. Within the 200 ms after
     * stopPlay, isStop is still false, so a call then does nothing.
     */
    public void play() {
        if (mShareBean != null && mShareBean.type == 3
                && isStop
                && (mMediaPlayer == null || !mMediaPlayer.isPlaying())) {
            isStop = false;
            //prepare media player
            if (mMediaPlayer == null) {
                // prepareAsync can leave mMediaPlayer null if it fails, and then playback does not
                // start.
                prepareAsync();
                if (mMediaPlayer == null) {
                    isStop = true;
                    return;
                }
            }
            LogUtils.d("demo","设置声音："+mVolumn);
            // Applied here because stopPlay discards the player, and a newly made one would
            // otherwise not carry the chosen volume.
            mMediaPlayer.setVolume(mVolumn, mVolumn);
            //add surface view
            LogUtils.d("Video","startPlay---------------"+mAutoPlayKey);
            if (mSurfaceView == null) {
                mSurfaceView = new SurfaceView(getContext());
                // Made once and reused; tapping the video stops it.
                mSurfaceView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        stopPlay();
                    }
                });
            }
            // The callback is registered before the view is added, so surfaceCreated fires once
            // the surface exists and attaches the display.
            mSurfaceView.getHolder().addCallback(this);
            mSurfaceViewLayout.addView(mSurfaceView);
            mPlayView.setVisibility(View.GONE);
            mCircleProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless the current item is type 3. The player is released at once, but the
     * surface removal and the reset of isStop wait 200 ms. Any later play() therefore builds a new
     * player.
     */
    public void stopPlay() {
        if (mShareBean != null && mShareBean.type == 3) {
            LogUtils.d("Video","stopPlay---------------"+mAutoPlayKey);
            mCircleProgressBar.setVisibility(View.GONE);
            mPlayView.setVisibility(View.VISIBLE);
            mSimpleDraweeView.setVisibility(View.VISIBLE);
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            if (mHttpProxyCache != null) {
                mHttpProxyCache.shutdown();
                mHttpProxyCache = null;
            }
            isPrepared = false;
            isClickPlay = false;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If no surface was ever made, isStop is left as it was.
                    if (mSurfaceView != null) {
                        mSurfaceViewLayout.removeView(mSurfaceView);
                        mSurfaceView.getHolder().removeCallback(ShareView.this);
                        isStop = true;
                    }
                }
            }, 200);

        }
    }

    private class VideoOnPreparedListener implements MediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            isPrepared = true;
            LogUtils.d("Video","onPrepared---------------"+mAutoPlayKey);
            // Covers the case where the surface appeared first; with no surface yet,
            // surfaceCreated starts the player instead.
            if (isClickPlay) {
                mMediaPlayer.start();
            }
        }
    }

    private class VideoOnBufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            LogUtils.d("Video","percent:"+percent);
        }
    }

    private class VideoOnInfoListener implements MediaPlayer.OnInfoListener {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                LogUtils.d("Video", "onPlay---------------"+mAutoPlayKey);
                mCircleProgressBar.setVisibility(View.GONE);
                mPlayView.setVisibility(View.GONE);
                mSimpleDraweeView.setVisibility(View.GONE);
            }
            // Returning false marks the event as not handled by this listener.
            return false;
        }
    }

    private class VideoOnErrorListener implements MediaPlayer.OnErrorListener {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            stopPlay();
            return true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtils.d("Video","surfaceCreated---------------"+mAutoPlayKey);
        // The player is null if preparing failed or stopPlay ran before the surface appeared;
        // nothing is started then.
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
            if (isPrepared) {
                mMediaPlayer.start();
                // Captured so the delayed hide can tell whether stopPlay or a new prepare replaced
                // the player in the meantime.
                final MediaPlayer startedPlayer = mMediaPlayer;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (startedPlayer != mMediaPlayer) {
                            return;
                        }
                        mCircleProgressBar.setVisibility(View.GONE);
                        mPlayView.setVisibility(View.GONE);
                        mSimpleDraweeView.setVisibility(View.GONE);
                    }
                }, 1000);
            } else {
                isClickPlay = true;
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Nothing is released here; the player is released by stopPlay and onDetachedFromWindow.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtils.d("Video","surfaceDestroyed---------------"+mAutoPlayKey);
    }

    /**
     * Pops the like icon in by fading and scaling it from 0 to 1 over 200 ms, then fades it out
     * again after a 500 ms delay at the default duration.
     */
    public void showLikeAnim() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator longAnim = ObjectAnimator.ofFloat(mLikeIcon, "alpha", 1f, 0f);
        longAnim.setStartDelay(500);
        animatorSet.playTogether(ObjectAnimator.ofFloat(mLikeIcon, "alpha", 0f, 1f).setDuration(200),
                ObjectAnimator.ofFloat(mLikeIcon, "scaleX", 0f, 1f).setDuration(200),
                ObjectAnimator.ofFloat(mLikeIcon, "scaleY", 0f, 1f).setDuration(200),
                longAnim
        );
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility changes are posted to the view's message queue, not applied inside
                // the animator callback.
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mLikeIcon.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mLikeIcon.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mLikeIcon.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mLikeIcon.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
        animatorSet.start();
    }

    public interface OnShareViewListener {
        void onClickLike(View v);
        void onClickContent(View v);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration lasts only while attached, so a detached view receives no autoplay events.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping before unregistering releases the player and proxy when the view leaves the
        // window.
        stopPlay();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    /**
     * One event reaches every attached ShareView: the view whose key matches plays, and all the
     * others stop.
     */
    public void onEventMainThread(VideoAutoPlayEvent event) {
        if (event.autoPlayKey != mAutoPlayKey) {
            stopPlay();
        } else {
            play();
        }
    }

}
