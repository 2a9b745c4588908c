/*
 * Shows camera controls for a light grating toggle, the flash and a front/back camera switch, and
 * forwards each change to an optional listener. The layout variant is chosen from the screen's
 * aspect ratio when the view is created. The starting camera comes from the arguments, and the
 * switch box is checked for any camera id other than the front one. Toggling the switch updates
 * the stored id. It hides and unchecks the flash control for the front camera or when the device
 * lacks an LED flash.
 */
package callara.client.android.photo.fragment;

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
    private CheckBox mLightGratingCheckBox;
    private CheckBox mFlashCheckBox;
    private CheckBox mSwitchCameraCheckBox;
    /**
     * Holds a Camera.CameraInfo facing constant; it starts from the argument and then follows the
     * switch box.
     */
    private int mCurrentCameraId;

    private CameraToolsFragmentListener mCameraToolsFragmentListener;

    public static CameraToolsFragment newInstance(int defaultCameraId) {
        CameraToolsFragment fragment = new CameraToolsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("defaultCameraId", defaultCameraId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setCameraToolsFragmentListener(CameraToolsFragmentListener listener) {
        mCameraToolsFragmentListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        float width = getResources().getDisplayMetrics().widthPixels;
        float height = getResources().getDisplayMetrics().heightPixels;
        // Height over width: 1920x1080 gives about 1.78 and the high layout, while 1280x800 gives
        // 1.6 and the low layout.
        float ratio = (height / width);
        return ratio < 1.77f ? inflater.inflate(R.layout.fragment_camera_tools_low, null) : inflater.inflate(R.layout.fragment_camera_tools_high, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCurrentCameraId = getArguments().getInt("defaultCameraId");
        mLightGratingCheckBox = (CheckBox) view.findViewById(R.id.lightGratingCheckBox);
        mFlashCheckBox = (CheckBox) view.findViewById(R.id.flashCheckBox);
        mSwitchCameraCheckBox = (CheckBox) view.findViewById(R.id.switchCameraCheckBox);

        mLightGratingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mCameraToolsFragmentListener != null) {
                    mCameraToolsFragmentListener.onCheckLightGrating(isChecked);
                }
            }
        });

        mFlashCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mCameraToolsFragmentListener != null) {
                    mCameraToolsFragmentListener.onCheckFlash(isChecked);
                }
            }
        });

        // Set before the listener is attached, so this initial state does not call onCheckCamera.
        if (mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mSwitchCameraCheckBox.setChecked(false);
        } else {
            mSwitchCameraCheckBox.setChecked(true);
        }
        mSwitchCameraCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means the back camera, unchecked means the front camera.
                mCurrentCameraId = isChecked ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
                if (mCameraToolsFragmentListener != null) {
                    mCameraToolsFragmentListener.onCheckCamera(mCurrentCameraId);

                }

                if (mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT || !DeviceUtils.isSupportCameraLedFlash(getContext().getPackageManager())) {
                    // If flash was on, unchecking it fires the flash listener with false before
                    // the box is hidden, so the listener learns flash is off.
                    mFlashCheckBox.setChecked(false);
                    mFlashCheckBox.setVisibility(View.GONE);
                } else {
                    mFlashCheckBox.setVisibility(View.VISIBLE);
                }
            }
        });

        // The initial visibility depends only on device support, not on the starting camera, so on
        // a device with a flash the box shows even when starting on the front camera.
        if (!DeviceUtils.isSupportCameraLedFlash(getContext().getPackageManager())) {
            mFlashCheckBox.setVisibility(View.GONE);
        } else {
            mFlashCheckBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called on each user toggle; onCheckCamera receives the new facing constant.
     */
    public interface CameraToolsFragmentListener {
        public void onCheckCamera(int currentCameraId);
        public void onCheckFlash(boolean isChecked);
        public void onCheckLightGrating(boolean isChecked);
    }
}
