// Stand-in for CWAC-Camera's SimpleCameraHost (forked CommonsWare library, not served by any
// registry): a plain device stand-in with the defaults subclasses override.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

public class SimpleCameraHost implements CameraHost {
    private boolean mUseFullBleedPreview;

    public SimpleCameraHost(Context context) {
    }

    /**
     * Sets options on an existing host; build() hands that host back.
     */
    public static class Builder {
        private final SimpleCameraHost mHost;

        public Builder(SimpleCameraHost host) {
            mHost = host;
        }

        /**
         * Kept only; the preview here always fills the CameraView.
         */
        public Builder useFullBleedPreview(boolean useFullBleedPreview) {
            mHost.mUseFullBleedPreview = useFullBleedPreview;
            return this;
        }

        public SimpleCameraHost build() {
            return mHost;
        }
    }

    public boolean useFrontFacingCamera() {
        return false;
    }

    /**
     * The first camera facing the way useFrontFacingCamera() asks, else camera 0.
     */
    @Override
    public int getCameraId() {
        int facing = useFrontFacingCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public boolean useSingleShotMode() {
        return false;
    }

    /**
     * Whether pictures from the front camera should be mirrored; the host applies it.
     */
    public boolean mirrorFFC() {
        return false;
    }

    /**
     * Does nothing here; the library's SimpleCameraHost writes the JPEG to a photo file.
     */
    @Override
    public void saveImage(byte[] image) {
    }

    @Override
    public void onCameraFail(FailureReason reason) {
        Log.e("CWAC-Camera", "Camera access failed: " + reason);
    }
}
