// Stand-in for CWAC-Camera's CameraHost (forked CommonsWare library, not served by any registry):
// a plain device stand-in; what CameraView asks of the code that hosts the camera.
package com.commonsware.cwac.camera;

public interface CameraHost {

    enum FailureReason {
        NO_CAMERAS_REPORTED,
        UNKNOWN
    }

    int getCameraId();

    boolean useSingleShotMode();

    void saveImage(byte[] image);

    void onCameraFail(FailureReason reason);
}
