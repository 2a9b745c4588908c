/*
 * Shows camera tool toggles (light grating, flash and camera switch) and forwards each change to
 * an optional listener. It picks one of two layouts from the screen's aspect ratio. Flash
 * visibility is first set from device LED-flash support once the views are bound, and is updated
 * each time the camera toggle flips.
 */
package callara.client.android.video.ui.fragment;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.utils.android.DeviceUtils;

import yourpet.client.android.R;

public class CameraToolsFragment extends ClientFragment {

    public static CameraToolsFragment newInstance(){
        return new CameraToolsFragment();
    }

    private CheckBox mLightGratingCheckBox;
    private CheckBox mFlashCheckBox;
    private CheckBox mSwitchCameraCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        float width = getResources().getDisplayMetrics().widthPixels;
        float height = getResources().getDisplayMetrics().heightPixels;

        // Height over width in pixels: 1080x1920 gives 1.78 and picks the high layout, while
        // 480x800 gives 1.67 and picks the low one. In landscape the ratio is below 1, so the low
        // layout is always used there.
        float rate = height / width;

        if (rate < 1.77F) { // 分辨率低于 9:16
            return inflater.inflate(R.layout.fragment_camera_tools_low, null);
        } else {
            return inflater.inflate(R.layout.fragment_camera_tools_high, null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLightGratingCheckBox = (CheckBox)view.findViewById(R.id.lightGratingCheckBox);
        mFlashCheckBox = (CheckBox)view.findViewById(R.id.flashCheckBox);
        mSwitchCameraCheckBox = (CheckBox)view.findViewById(R.id.switchCameraCheckBox);

        mLightGratingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggles made before a listener is set are dropped and are not replayed later.
                if(mCameraToolsFragmentListener == null){
                    return;
                }
                mCameraToolsFragmentListener.onCheckLightGrating(isChecked);
            }
        });
        mFlashCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(mCameraToolsFragmentListener == null){
                    return;
                }
                mCameraToolsFragmentListener.onCheckFlash(isChecked);
            }
        });
        mSwitchCameraCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked maps to camera id 0 and checked maps to 1, so the checkbox state alone
                // decides which camera is requested.
                int checkedCameraId = 0;
                if(isChecked) {
                    checkedCameraId = 1;
                }
                if(mCameraToolsFragmentListener != null){
                    mCameraToolsFragmentListener.onCheckCamera(checkedCameraId);
                }
                // CAMERA_FACING_FRONT is 1, so a checked toggle always hides flash; an unchecked
                // toggle shows flash only when the device reports an LED flash.
                if (checkedCameraId != Camera.CameraInfo.CAMERA_FACING_FRONT && DeviceUtils.isSupportCameraLedFlash(getContext().getPackageManager())) {
                    mFlashCheckBox.setVisibility(View.VISIBLE);
                } else {
                    // Unchecking before hiding fires the flash checkbox's own listener with false
                    // if it was checked, so the listener hears that flash went off on the switch
                    // to the front camera.
                    mFlashCheckBox.setChecked(false);
                    mFlashCheckBox.setVisibility(View.GONE);
                }
            }
        });

        // Initial visibility depends only on flash support, not on the camera toggle's current
        // state.
        if (!DeviceUtils.isSupportCameraLedFlash(getContext().getPackageManager())) {
            mFlashCheckBox.setVisibility(View.GONE);
        } else {
            mFlashCheckBox.setVisibility(View.VISIBLE);
        }
    }

    private CameraToolsFragmentListener mCameraToolsFragmentListener;

    /**
     * Passing null stops forwarding, since every callback checks for null first.
     */
    public void setCameraToolsFragmentListener(CameraToolsFragmentListener listener){
        mCameraToolsFragmentListener = listener;
    }

    public interface CameraToolsFragmentListener {
        void onCheckLightGrating(boolean isChecked);
        void onCheckFlash(boolean isChecked);
        void onCheckCamera(int cameraId);
    }
}
