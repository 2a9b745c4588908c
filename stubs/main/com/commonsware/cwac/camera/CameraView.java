// Stand-in for CWAC-Camera's CameraView (forked CommonsWare library, not served by any registry):
// a plain device stand-in over android.hardware.Camera. It shows the preview in a SurfaceView,
// opens the host's camera in onResume, releases it in onPause, and hands each picture's JPEG bytes
// to host.saveImage; failures to open go to host.onCameraFail.
package com.commonsware.cwac.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

public class CameraView extends FrameLayout implements SurfaceHolder.Callback {

    public interface PreviewListener {
        /**
         * Called on the main thread each time the preview starts.
         */
        void onCreate();
    }

    private final SurfaceView mSurfaceView;
    private CameraHost mHost;
    private PreviewListener mPreviewListener;
    private Camera mCamera;
    private int mCameraId;
    private boolean mSurfaceReady;
    private boolean mPreviewing;
    private boolean mTakingPicture;

    public CameraView(Context context) {
        super(context);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setHost(CameraHost host) {
        mHost = host;
    }

    public void setPreviewListener(PreviewListener previewListener) {
        mPreviewListener = previewListener;
    }

    public void onResume() {
        if (mCamera != null) {
            return;
        }
        if (Camera.getNumberOfCameras() <= 0) {
            mHost.onCameraFail(CameraHost.FailureReason.NO_CAMERAS_REPORTED);
            return;
        }
        mCameraId = mHost.getCameraId();
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            mHost.onCameraFail(CameraHost.FailureReason.UNKNOWN);
            return;
        }
        if (mSurfaceReady) {
            startPreview();
        }
    }

    public void onPause() {
        if (mCamera != null) {
            if (mPreviewing) {
                mCamera.stopPreview();
            }
            mCamera.release();
            mCamera = null;
        }
        mPreviewing = false;
        mTakingPicture = false;
    }

    /**
     * Closes the camera and opens the one the host names now.
     */
    public void restartCamera() {
        onPause();
        onResume();
    }

    public void setFlashMode(String flashMode) {
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFlashMode(flashMode);
        mCamera.setParameters(parameters);
    }

    /**
     * Throws IllegalStateException when there is no preview or a picture is still being taken.
     * In single-shot mode the preview stays stopped afterwards.
     */
    public void takePicture() {
        if (mCamera == null || !mPreviewing) {
            throw new IllegalStateException("Preview mode must have started before you can take a picture");
        }
        if (mTakingPicture) {
            throw new IllegalStateException("You cannot take a picture while another one is being taken");
        }
        mTakingPicture = true;
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setRotation(getPictureRotation());
        mCamera.setParameters(parameters);
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                mTakingPicture = false;
                mPreviewing = false;
                if (mCamera != null && !mHost.useSingleShotMode()) {
                    startPreview();
                }
                // The bytes go to the host on the callback's thread; the library hands them to a
                // background thread.
                mHost.saveImage(data);
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null && !mPreviewing) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null && mPreviewing) {
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
        } catch (IOException e) {
            mHost.onCameraFail(CameraHost.FailureReason.UNKNOWN);
            return;
        }
        mCamera.setDisplayOrientation(getDisplayOrientation());
        // No preview or picture size is chosen, so the camera's defaults apply; the library asks
        // the host for them.
        mCamera.startPreview();
        mPreviewing = true;
        if (mPreviewListener != null) {
            mPreviewListener.onCreate();
        }
    }

    private int getScreenRotationDegrees() {
        if (!(getContext() instanceof Activity)) {
            return 0;
        }
        switch (((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * How far to turn the preview so it is upright on screen (the front camera's is mirrored).
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + getScreenRotationDegrees()) % 360) % 360;
        }
        return (info.orientation - getScreenRotationDegrees() + 360) % 360;
    }

    /**
     * The rotation written into the JPEG's EXIF orientation so the picture can be turned upright.
     */
    private int getPictureRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation - getScreenRotationDegrees() + 360) % 360;
        }
        return (info.orientation + getScreenRotationDegrees()) % 360;
    }
}
