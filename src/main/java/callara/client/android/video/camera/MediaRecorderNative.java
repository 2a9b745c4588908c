// Stands in for the native Yixia VCamera recording SDK's MediaRecorderNative (closed native code no registry
// serves): a plain device stand-in that records each segment to its own mp4 with android.media.MediaRecorder.
package callara.client.android.video.camera;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import callara.client.android.video.model.MediaObject;

public class MediaRecorderNative extends MediaRecorderBase implements MediaRecorder.OnErrorListener {

    private MediaRecorder mMediaRecorder;
    private MediaObject.MediaPart mRecordingPart;

    /**
     * Starts a new segment; null when the camera is not ready or the recorder cannot start.
     */
    @Override
    public MediaObject.MediaPart startRecord() {
        // Only one segment at a time. A recorder that is still set means a segment is already
        // running.
        if (mCamera == null || mMediaObject == null || mMediaRecorder != null) {
            return null;
        }
        // The part joins the list before recording starts. It is removed again, file included, if
        // setup fails.
        MediaObject.MediaPart part = mMediaObject.buildMediaPart();
        MediaRecorder recorder = new MediaRecorder();
        try {
            // MediaRecorder can only use the camera while it is unlocked. It is locked again on
            // failure and in stopRecord.
            mCamera.unlock();
            recorder.setCamera(mCamera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // 480p when the camera has that profile, otherwise the lowest-quality profile.
            recorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_480P)
                    ? CamcorderProfile.QUALITY_480P : CamcorderProfile.QUALITY_LOW));
            recorder.setOrientationHint(getOrientationHint());
            recorder.setOutputFile(part.mediaPath);
            recorder.setPreviewDisplay(mSurfaceHolder.getSurface());
            recorder.setOnErrorListener(this);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            recorder.release();
            mCamera.lock();
            mMediaObject.removePart(part, true);
            if (mOnErrorListener != null) {
                mOnErrorListener.onVideoError(MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
            }
            return null;
        }
        // Start time is reset to when recording really began, not when the part was built.
        part.startTime = System.currentTimeMillis();
        mMediaRecorder = recorder;
        mRecordingPart = part;
        return part;
    }

    /**
     * Ends the segment in progress; a segment too short to hold a frame is dropped.
     */
    @Override
    public void stopRecord() {
        if (mMediaRecorder == null) {
            return;
        }
        MediaObject.MediaPart part = mRecordingPart;
        part.endTime = System.currentTimeMillis();
        part.recording = false;
        try {
            // stop() throws when no valid data was written, such as for a very short segment. The
            // part and its file are then dropped.
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            mMediaObject.removePart(part, true);
        }
        mMediaRecorder.release();
        mMediaRecorder = null;
        mRecordingPart = null;
        if (mCamera != null) {
            // Locks the camera back for preview use after the recorder is released.
            mCamera.lock();
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        if (mOnErrorListener != null) {
            mOnErrorListener.onVideoError(what, extra);
        }
    }
}
