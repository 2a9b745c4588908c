/*
 * Hosts the camera controls (photos, take-picture and sounds buttons) and reports their taps, plus
 * long-press start and release on the take-picture button, to a listener. Visibility of the photos
 * and sounds buttons may be requested before the view exists; those requests are kept in two flags
 * and applied in onViewCreated, and after that the show methods change the views directly. Every
 * event is dropped when no listener is set.
 */
package callara.client.android.photo.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import callara.client.android.photo.view.other.LongTouchImageView;
import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.R;

public class PhotoControllFragment extends ClientFragment implements View.OnClickListener, LongTouchImageView.OnLongTouchListener {

    public static PhotoControllFragment newInstance() {
        return new PhotoControllFragment();
    }

    private LayoutInflater mLayoutInflater;
    private ImageView mPhotosImageView;
    private LongTouchImageView mTakePictureImageView;
    private ImageView mSoundsImageView;

    /**
     * Pending visibility for the photos and sounds buttons, written only while their views are
     * null and read in onViewCreated; both default to false, so the buttons start hidden unless
     * shown earlier.
     */
    private boolean isShowPhotos;
    private boolean isShowSounds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;

        return inflater.inflate(R.layout.fragment_photo_controller, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPhotosImageView = (ImageView) view.findViewById(R.id.photos);
        mTakePictureImageView = (LongTouchImageView) view.findViewById(R.id.take_pic);
        mSoundsImageView = (ImageView) view.findViewById(R.id.sounds);

        mPhotosImageView.setOnClickListener(this);
        mTakePictureImageView.setOnClickListener(this);
        mSoundsImageView.setOnClickListener(this);

        // Long touch start and release on the take-picture button map to onPlayVoice and
        // onStopPlayVoice, alongside its ordinary click.
        mTakePictureImageView.setOnLongTouchListener(this);

        setTakePictureButtonImage(UriUtils.newWithResourceId(R.drawable.icon_take_picture));
        showPicturesButton(isShowPhotos);
        showFunnyVoicesButton(isShowSounds);
        // Clears any image on the sounds button.
        mSoundsImageView.setImageURI(null);
    }

    public void setPhotoControllFragmnetListener(PhotoControllFragmentListener photoControllFragmnetListener) {
        this.mPhotoControllFragmnetListener = photoControllFragmnetListener;
    }

    public void showPicturesButton(boolean show) {
        if (mPhotosImageView != null) {
            if (show) {
                mPhotosImageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the button's space, so the surrounding layout
                // does not shift when it is toggled.
                mPhotosImageView.setVisibility(View.INVISIBLE);
            }
        } else {
            isShowPhotos = show;
        }
    }

    public void showFunnyVoicesButton(boolean show) {
        if (mSoundsImageView != null) {
            if (show) {
                mSoundsImageView.setVisibility(View.VISIBLE);
            } else {
                mSoundsImageView.setVisibility(View.INVISIBLE);
            }
        } else {
            isShowSounds = show;
        }
    }

    /**
     * Uses the view directly, so it can only be called after onViewCreated has found the button.
     */
    public void setTakePictureButtonImage(Uri uri) {
        mTakePictureImageView.setImageURI(uri);
    }

    @Override
    public void onClick(View v) {
        // All three buttons share this handler and are told apart by view id.
        if (v.getId() == R.id.photos) {
            if (mPhotoControllFragmnetListener != null) {
                mPhotoControllFragmnetListener.onClickPhotos();
            }
        } else if (v.getId() == R.id.take_pic) {
            if (mPhotoControllFragmnetListener != null) {
                mPhotoControllFragmnetListener.onClickTakePicture();
            }
        } else if (v.getId() == R.id.sounds) {
            if (mPhotoControllFragmnetListener != null) {
                mPhotoControllFragmnetListener.onClickSounds();
            }
        }
    }

    @Override
    public void onLongTouch() {
        if (mPhotoControllFragmnetListener != null) {
            mPhotoControllFragmnetListener.onPlayVoice();
        }
    }

    @Override
    public void onLongTouchUp() {
        if (mPhotoControllFragmnetListener != null) {
            mPhotoControllFragmnetListener.onStopPlayVoice();
        }
    }

    private PhotoControllFragmentListener mPhotoControllFragmnetListener;

    public interface PhotoControllFragmentListener {
        public void onClickPhotos();

        public void onClickTakePicture();

        public void onClickSounds();

        public void onPlayVoice();

        public void onStopPlayVoice();
    }
}
