/*
 * Builds the panel for attaching images to a message, with one button that opens a multi-image
 * picker and one that starts the camera. Both buttons share a single click listener that
 * dispatches on view id. Each launch only happens when the hosting context is a PetstarActivity,
 * and its result goes back to that activity under its own request code. Chosen images reach the
 * registered AddPanelListener through onChoiceImage or onChoiceImages, which drop null or empty
 * input.
 */
package callara.client.android.petstar.ui.message.bar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import callara.client.android.library.BaseActivity;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.utils.android.IntentUtils;

import java.io.File;
import java.util.List;

import me.nereo.multiimageselector.MultiImageSelectorActivity;

public class AddPanel extends FrameLayout {
    private AddPanelListener mListener;

    private ImageView mPicture;
    private ImageView mCamera;

    public interface AddPanelListener {
        void onChoosePictures(Uri... paths);
    }

    /**
     * Shared by both buttons; clicks from any other view id fall through the switch and do
     * nothing.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.picture:
                    openPhoto();
                    break;
                case R.id.camera:
                    openCamera();
                    break;
            }
        }
    };

    public AddPanel(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.message_bar_add_layout, this);

        this.mPicture = (ImageView) findViewById(R.id.picture);
        this.mCamera = (ImageView) findViewById(R.id.camera);

        this.mPicture.setOnClickListener(mOnClickListener);
        this.mCamera.setOnClickListener(mOnClickListener);
    }

    /**
     * Clearing the listener makes later onChoiceImage and onChoiceImages calls silent no-ops.
     */
    public void release() {
        mListener = null;
    }

    public void setListener(AddPanelListener listener) {
        this.mListener = listener;
    }

    public void onChoiceImage(Uri image) {
        if (image != null) {
            if (mListener != null) {
                mListener.onChoosePictures(image);
            }
        }
    }

    /**
     * All images go out in one callback as a varargs array, so a list of three Uris becomes a
     * single onChoosePictures call with three arguments.
     */
    public void onChoiceImages(List<Uri> images) {
        if (images != null && !images.isEmpty()) {
            if (mListener != null) {
                mListener.onChoosePictures(images.toArray(new Uri[0]));
            }
        }
    }

    protected void openCamera() {
        // In any other host context the click is ignored.
        if (getContext() instanceof PetstarActivity) {
            PetstarActivity activity = (PetstarActivity) getContext();
            // The activity creates the output file, so it can read the photo from that same file
            // once the camera returns under request code 64004.
            File outputFile = activity.makeLastCameraOutputFile();
            Intent intent = IntentUtils.photoCapture(outputFile.getAbsolutePath());
            activity.startActivityForResult(intent, 64004);
        }
    }

    protected void openPhoto() {
        // The gallery result comes back to the activity's onActivityResult under request code
        // 64003.
        if (getContext() instanceof PetstarActivity) {
            MultiImageSelectorActivity.launchMultiForResult((BaseActivity) getContext(),
                    64003);
        }
    }
}
