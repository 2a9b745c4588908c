// Stands in for the native Yixia VCamera recording SDK's MediaRecorderBase (closed native code no registry
// serves): a plain device stand-in on android.hardware.Camera for the preview; segments are recorded by the
// subclass and joined into one mp4 with android.media.MediaExtractor/MediaMuxer instead of FFmpeg.
package callara.client.android.video.camera;

import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import callara.client.android.video.model.MediaObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class MediaRecorderBase implements SurfaceHolder.Callback {

    /**
     * The camera code here reports failures to open or to start the preview as onVideoError(0, 0).
     * The recording subclass passes its own codes.
     */
    public interface OnErrorListener {
        void onVideoError(int what, int extra);

        void onAudioError(int what, String message);
    }

    public interface OnPreparedListener {
        void onPrepared();
    }

    /**
     * onEncodeStart runs on the thread that calls startEncoding. Progress, complete and error are
     * posted to the main thread through mHandler.
     */
    public interface OnEncodeListener {
        void onEncodeStart();

        void onEncodeProgress(int progress);

        void onEncodeComplete();

        void onEncodeError();
    }

    /**
     * Null until prepare() opens it, and null again after releaseCamera. Each public method checks
     * it before use.
     */
    protected Camera mCamera;
    /**
     * Starts with the back camera. switchCamera changes it, and prepare, startPreview and
     * getOrientationHint all read it.
     */
    protected int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    protected SurfaceHolder mSurfaceHolder;
    protected MediaObject mMediaObject;
    protected OnErrorListener mOnErrorListener;
    private OnEncodeListener mOnEncodeListener;
    /**
     * Set by the surface callbacks. With mCamera it decides when the preview starts: whichever of
     * prepare() and surfaceCreated comes second starts it.
     */
    private boolean mSurfaceCreated;
    /**
     * Bound to the main looper so that results from the merge thread reach the listener on the
     * main thread.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Implemented by the subclass, which records one segment into a part taken from mMediaObject.
     */
    public abstract MediaObject.MediaPart startRecord();

    public abstract void stopRecord();

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnEncodeListener(OnEncodeListener listener) {
        mOnEncodeListener = listener;
    }

    /**
     * Replaces the MediaObject, so earlier segments are no longer tracked. It must be called
     * before recording or startEncoding, which both read mMediaObject.
     */
    public MediaObject setOutputDirectory(String key, String path) {
        mMediaObject = new MediaObject(key, path);
        return mMediaObject;
    }

    /**
     * Registers this object so that surface creation and destruction start the preview and give
     * the camera back.
     */
    public void setSurfaceHolder(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        holder.addCallback(this);
    }

    /**
     * Opens the camera; the preview starts now or as soon as the surface exists.
     */
    public void prepare() {
        // The camera stays open across calls; it is opened only when null, so calling prepare()
        // again just retries the preview.
        if (mCamera == null) {
            try {
                mCamera = Camera.open(mCameraId);
            } catch (RuntimeException e) {
                if (mOnErrorListener != null) {
                    // When the camera cannot be opened, mCamera stays null and the error is
                    // reported with both codes 0.
                    mOnErrorListener.onVideoError(0, 0);
                }
                return;
            }
        }
        if (mSurfaceCreated) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, info);
            // A front camera is mirrored, so its sensor angle is inverted: an orientation of 270
            // gives (360 - 270) % 360 = 90. A back camera at 90 is used as it is. The display is
            // assumed to be in its natural orientation.
            mCamera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - info.orientation) % 360 : info.orientation);
            Camera.Parameters parameters = mCamera.getParameters();
            // Continuous video focus is set only where the camera lists it as supported.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                mCamera.setParameters(parameters);
            }
            // The surface must already exist here, which is why this runs only from prepare() with
            // mSurfaceCreated set, or from surfaceCreated.
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            // On any failure the camera stays open and the error is reported with codes 0.
            if (mOnErrorListener != null) {
                mOnErrorListener.onVideoError(0, 0);
            }
        }
    }

    /**
     * Rotation to store in the recorded file so that it plays upright in portrait.
     */
    protected int getOrientationHint() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        // The sensor's mounting angle, stored as-is both by the recorder and by the merged file.
        return info.orientation;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Stops the preview before releasing. Clearing the field lets a later prepare() open
            // the camera again.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public boolean autoFocus(Camera.AutoFocusCallback callback) {
        if (mCamera == null) {
            return false;
        }
        try {
            mCamera.autoFocus(callback);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The mode is applied only if the camera lists it; otherwise nothing changes and nothing is
     * reported.
     */
    public void setFlashMode(String flashMode) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            if (modes != null && modes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
                mCamera.setParameters(parameters);
            }
        }
    }

    public void switchCamera(int cameraId) {
        // Only an id that differs from the current one and is below the camera count is accepted.
        // The running segment is stopped and the old camera closed before the new one opens, and
        // the preview resumes only if the surface exists.
        if (cameraId != mCameraId && cameraId < Camera.getNumberOfCameras()) {
            stopRecord();
            releaseCamera();
            mCameraId = cameraId;
            prepare();
        }
    }

    public void release() {
        stopRecord();
        releaseCamera();
        if (mSurfaceHolder != null) {
            // Unregisters so that later surface events no longer reach this recorder.
            mSurfaceHolder.removeCallback(this);
        }
    }

    /**
     * Joins the recorded segments into MediaObject.getOutputVideoPath() on a worker thread; the
     * listener is called on the main thread.
     */
    public void startEncoding() {
        // A copy taken on the calling thread, so the worker reads a fixed list of parts even if
        // the segment list changes later.
        final List<MediaObject.MediaPart> parts = new ArrayList<MediaObject.MediaPart>(mMediaObject.getMediaParts());
        final int orientation = getOrientationHint();
        // Called synchronously, before the worker thread starts.
        mOnEncodeListener.onEncodeStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                try {
                    mergeParts(parts, mMediaObject.getOutputVideoPath(), orientation);
                    success = true;
                } catch (Throwable e) {
                    // MediaMuxer needs API 18; any failure ends in onEncodeError
                    success = false;
                }
                // Final copy so the posted Runnable can capture the result.
                final boolean result = success;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            mOnEncodeListener.onEncodeComplete();
                        } else {
                            mOnEncodeListener.onEncodeError();
                        }
                    }
                });
            }
        }).start();
    }

    private void mergeParts(List<MediaObject.MediaPart> parts, String output, int orientation) throws Exception {
        MediaMuxer muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        muxer.setOrientationHint(orientation);
        int videoTrack = -1;
        int audioTrack = -1;
        long offsetUs = 0;
        // Each sample read is copied into this single 1 MiB buffer, which is reused for every
        // sample.
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            for (int p = 0; p < parts.size(); p++) {
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(parts.get(p).mediaPath);
                int[] targets = new int[extractor.getTrackCount()];
                for (int i = 0; i < targets.length; i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    boolean video = format.getString(MediaFormat.KEY_MIME).startsWith("video/");
                    // Tracks are added only from the first segment because a muxer accepts no new
                    // tracks after start(). Later segments map their tracks by kind, video or not,
                    // onto those tracks. A kind missing from the first segment maps to -1 and is
                    // skipped.
                    if (p == 0) {
                        if (video && videoTrack < 0) {
                            videoTrack = muxer.addTrack(format);
                        } else if (!video && audioTrack < 0) {
                            audioTrack = muxer.addTrack(format);
                        }
                    }
                    targets[i] = video ? videoTrack : audioTrack;
                }
                if (p == 0) {
                    // Started once, after all tracks are added and before the first write.
                    muxer.start();
                }
                // Starting at the offset means a segment with no samples still moves the timeline
                // on by one frame.
                long endUs = offsetUs;
                for (int i = 0; i < targets.length; i++) {
                    if (targets[i] < 0) {
                        continue;
                    }
                    // Tracks are drained one at a time: every sample of one track is written
                    // before the next track is selected.
                    extractor.selectTrack(i);
                    // readSampleData returns -1 at the end of the selected track, which ends the
                    // loop.
                    while ((info.size = extractor.readSampleData(buffer, 0)) >= 0) {
                        info.offset = 0;
                        // Shifted by the offset so each segment follows the previous one. If
                        // segment 1 ends at 2,000,000 µs, offsetUs becomes 2,033,333, and segment
                        // 2's sample at 0 is written at 2,033,333.
                        info.presentationTimeUs = offsetUs + extractor.getSampleTime();
                        info.flags = extractor.getSampleFlags();
                        muxer.writeSampleData(targets[i], buffer, info);
                        endUs = Math.max(endUs, info.presentationTimeUs);
                        extractor.advance();
                    }
                    extractor.unselectTrack(i);
                }
                extractor.release();
                // one frame (1/30 s) after the last sample of this segment
                offsetUs = endUs + 33333;
                // An integer percent per finished segment; with 3 parts it reports 33, 66 and 100.
                final int progress = (p + 1) * 100 / parts.size();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mOnEncodeListener.onEncodeProgress(progress);
                    }
                });
            }
            // stop() writes the finished file. The finally block releases the muxer even when a
            // step above throws.
            muxer.stop();
        } finally {
            muxer.release();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        if (mCamera != null) {
            // The preview starts here only if prepare() has already opened the camera.
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * The surface goes away when the screen is left: the camera is given back until prepare().
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // stopRecord runs first so the open segment is closed and the recorder lets go of the
        // camera before it is released.
        mSurfaceCreated = false;
        stopRecord();
        releaseCamera();
    }
}
