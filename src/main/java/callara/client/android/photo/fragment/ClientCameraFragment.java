/*
 * Hosts a camera preview inside a container of fixed size, captures one JPEG for each request, and
 * turns it into a cropped bitmap for a listener. newInstance stores the camera id and the view
 * sizes in the arguments. onCreateView copies them into fields that the camera host and the image
 * worker read later. The host hands each captured image to a queued worker. The worker mirrors
 * front-camera shots, rotates by the EXIF orientation, and decodes within 1080 by 1080. It then
 * crops using the top bar height and reports start, then complete or fail, under the event key
 * stored by takePicture.
 */
package callara.client.android.photo.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.mms.exif.ExifInterface;
import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraView;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.nineoldandroids.animation.ObjectAnimator;

import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.utils.android.BitmapUtils;
import callara.client.android.utils.executor.AsyncQueueExecutor;

import java.io.IOException;

import yourpet.client.android.R;

public class ClientCameraFragment extends ClientFragment{
    private static final String DEFAULT_CAMERA_ID = "defaultCameraId";
    private static final String TOP_BAR_HEIGHT = "topBarHeight";
    private static final String CAMERA_VIEW_WIDTH = "cameraViewWidth";
    private static final String CAMERA_VIEW_HEIGHT = "cameraViewHeight";
    
    /**
     * Bounds passed to the sampled decode; every EXIF branch below keeps these same values.
     */
    public static final int DEFAULT_BITMAP_MAX_WIDTH = 1080;
    public static final int DEFAULT_BITMAP_MAX_HEIGHT = 1080;
    
    private SimpleCameraHost mHost = null;
    private CameraView mCameraView;
    private View mCameraMaskTop;
    private View mCameraMaskBottom ;
    /**
     * The camera id the caller asked for; the host returns it from getCameraId, and the worker
     * reads it to decide on mirroring.
     */
    private int mCurrentCameraId;
    /**
     * Applied only when takePicture runs; flashOn and flashOff just change this value.
     */
    private String mCurrentFlashMode = Camera.Parameters.FLASH_MODE_OFF;
    private int mTopBarHeight;
    private int mCameraFragmentLayoutWidth;
    private int mCameraFragmentLayoutHeight;
    /**
     * Key of the latest takePicture call. The worker reads it when it runs, not when it is queued,
     * so a second capture before the first is processed changes the key the first one reports.
     */
    private long mEventKey;

    private ClientCameraFragmentListener mClientCameraFragmentListener;

    /**
     * Values go into the arguments so that they survive re-creation of the fragment; the sizes are
     * used directly as layout pixels.
     */
    public static ClientCameraFragment newInstance(int defaultCameraId,int cameraViewWidth,int cameraViewHeight,
    		int topBarHeight) {
    	ClientCameraFragment clientCameraFragment = new ClientCameraFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(DEFAULT_CAMERA_ID, defaultCameraId);
        bundle.putInt(CAMERA_VIEW_WIDTH, cameraViewWidth);
        bundle.putInt(CAMERA_VIEW_HEIGHT, cameraViewHeight);
        bundle.putInt(TOP_BAR_HEIGHT, topBarHeight);
        clientCameraFragment.setArguments(bundle);
        return clientCameraFragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mCurrentCameraId = getArguments().getInt(DEFAULT_CAMERA_ID);
    	mCameraFragmentLayoutWidth = getArguments().getInt(CAMERA_VIEW_WIDTH);
    	mCameraFragmentLayoutHeight = getArguments().getInt(CAMERA_VIEW_HEIGHT);
    	mTopBarHeight = getArguments().getInt(TOP_BAR_HEIGHT);
        // Full-bleed preview is requested on top of ClientCameraHost, which supplies the camera id
        // and the capture behaviour.
        mHost = new SimpleCameraHost.Builder(new ClientCameraHost(getActivity())).useFullBleedPreview(true).build();
        mCameraView = new CameraView(getContext());
        mCameraView.setHost(mHost);
        mCameraView.setPreviewListener(new CameraView.PreviewListener() {
            @Override
            public void onCreate() {
                // Once the preview exists, each mask slides out by its own height over 500 ms, the
                // top one up and the bottom one down, uncovering the preview.
                ObjectAnimator.ofFloat(mCameraMaskTop, "translationY", -(mCameraFragmentLayoutHeight/2 + 80)).setDuration(500).start();
                ObjectAnimator.ofFloat(mCameraMaskBottom, "translationY", mCameraFragmentLayoutHeight/2 + 80).setDuration(500).start();
            }
        });

        View root = inflater.inflate(R.layout.fragment_camera, container, false);
        mCameraMaskTop = root.findViewById(R.id.camera_mask_top);
        mCameraMaskBottom = root.findViewById(R.id.camera_mask_bottom);
        ViewGroup cameraViewGroup = (ViewGroup) root.findViewById(R.id.camera);
        // The camera view gets exactly the size passed in; the worker later divides by this height
        // to scale the top bar.
        cameraViewGroup.addView(mCameraView, new ViewGroup.LayoutParams(mCameraFragmentLayoutWidth, mCameraFragmentLayoutHeight));

        ViewGroup.LayoutParams cameraMaskTopLayoutParams = mCameraMaskTop.getLayoutParams();
        cameraMaskTopLayoutParams.width = mCameraFragmentLayoutWidth;
        // Each mask is half the preview height plus 80 px, so the two overlap by 160 px and
        // together hide the whole preview until the animation runs; for example, a 1600 px preview
        // gives two 880 px masks.
        cameraMaskTopLayoutParams.height = mCameraFragmentLayoutHeight/2 + 80;
        mCameraMaskTop.setLayoutParams(cameraMaskTopLayoutParams);
        ViewGroup.LayoutParams cameFragamentLayoutParams= mCameraMaskBottom.getLayoutParams();
        cameFragamentLayoutParams.width = mCameraFragmentLayoutWidth;
        cameFragamentLayoutParams.height = mCameraFragmentLayoutHeight/2 + 80;
        mCameraMaskBottom.setLayoutParams(cameFragamentLayoutParams);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera view is resumed after the fragment and paused before it, so its own lifecycle
        // stays inside the fragment's.
        mCameraView.onResume();
    }

    @Override
    public void onPause() {
    	mCameraView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Resets the stored flash mode so that a later capture starts with the flash off.
    	flashOff();
    }
    
    public void flashOn() {
    	mCurrentFlashMode = Camera.Parameters.FLASH_MODE_TORCH;
    }
    
    public void flashOff() {
    	mCurrentFlashMode = Camera.Parameters.FLASH_MODE_OFF;
    }
    
    /**
     * Does nothing for the current id. Switching to the front camera clears the flash mode first,
     * then the restart makes the view pick up the new id through the host's getCameraId.
     */
    public void switchCamera(int cameraId) {
    	if (mCurrentCameraId != cameraId){
    		if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
    			flashOff();
    		}
    		mCurrentCameraId = cameraId;
    		mCameraView.restartCamera();
    	}
    }
    
    public void takePicture(long eventKey){
        try {
			// The flash mode is set just before capture; a failure here, such as a mode the camera
			// lacks, is ignored so the picture is still taken.
			mCameraView.setFlashMode(mCurrentFlashMode);
		} catch (Exception e) {
		}
    	try {
    		mEventKey = eventKey;
			// An IllegalStateException from the view is swallowed, which leaves mEventKey set even
			// though no capture started.
			mCameraView.takePicture();
		} catch (IllegalStateException e) {
		}
    }
    
    private class ClientCameraHost extends SimpleCameraHost implements Camera.FaceDetectionListener {
        public ClientCameraHost(Context ctx) {
            super(ctx);
        }

        @Override
        public boolean useFrontFacingCamera() {
            return true;
        }
    	
    	@Override
    	public boolean useSingleShotMode() {
    		return true;
    	}

        @Override
        public int getCameraId() {
            return mCurrentCameraId;
        }

        @Override
        public boolean mirrorFFC() {
            return true;
        }

        @Override
        public void saveImage(byte[] image) {
        	try {
				mCameraView.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			} catch (Exception e) {}
            AsyncQueueExecutor.getInstance().execute(new MyImageRunnable(image));
        }


        @Override
        public void onCameraFail(CameraHost.FailureReason reason) {
            super.onCameraFail(reason);

            Toast.makeText(getActivity(), "Sorry, but you cannot use the camera now!",Toast.LENGTH_LONG).show();
        }
        
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {

        }
        
        /**
         * Turns one JPEG into the cropped bitmap. Each run sends onCreateImageStart first, then
         * either complete or fail, unless an exception escapes the try block.
         */
        private class MyImageRunnable implements Runnable {
        	private byte[] image = null;
        	
			public MyImageRunnable(byte[] image) {
				this.image = image;
			}
			
			@Override
			public void run() {
				Bitmap sourceBitmap = null;
		        try {
		        	Matrix matrix = null;
		        	if (mClientCameraFragmentListener != null) {
		        		mClientCameraFragmentListener.onCreateImageStart(mEventKey);
		        	}
		        	Camera.CameraInfo info = new Camera.CameraInfo();
		        	Camera.getCameraInfo(mCurrentCameraId, info);
		        	// Mirroring applies only when the chosen camera faces front and the host's
		        	// mirrorFFC is true, which this host always returns.
		        	if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
		        			&& mHost.mirrorFFC()) {
		        		if (matrix == null) {
		        			matrix = new Matrix();
		        		}
		        		matrix.postScale(-1, 1);
		        	}
		        	
		        	int degree = 0;
		        	int maxBitmapWidth = DEFAULT_BITMAP_MAX_WIDTH;
		        	int maxBitmapHeight = DEFAULT_BITMAP_MAX_HEIGHT;
		        	try {
		        		ExifInterface exif = new ExifInterface();
		        		exif.readExif(image);
		        		// EXIF orientations 1, 6, 3 and 8 map to 0, 90, 180 and 270 degrees; a
		        		// missing tag, any other value or an IOException leaves the image
		        		// unrotated.
		        		Integer ori = exif.getTagIntValue(ExifInterface.TAG_ORIENTATION);
		        		if (ori != null) {
		        			if (ori.intValue() == 1) {
			        			degree = 0;
			        			maxBitmapWidth = DEFAULT_BITMAP_MAX_WIDTH;
			        			maxBitmapHeight = DEFAULT_BITMAP_MAX_HEIGHT;
		        			} else if (ori.intValue() == 6) {
			        			degree = 90;
			        			maxBitmapWidth = DEFAULT_BITMAP_MAX_WIDTH;
			        			maxBitmapHeight = DEFAULT_BITMAP_MAX_HEIGHT;
		        			} else if (ori.intValue() == 3) {
			        			degree = 180;
			        			maxBitmapWidth = DEFAULT_BITMAP_MAX_WIDTH;
			        			maxBitmapHeight = DEFAULT_BITMAP_MAX_HEIGHT;
		        			} else if (ori.intValue() == 8) {
			        			degree = 270;
			        			maxBitmapWidth = DEFAULT_BITMAP_MAX_WIDTH;
			        			maxBitmapHeight = DEFAULT_BITMAP_MAX_HEIGHT;
		        			}
		        		}
		        	} catch (IOException e) {
		        		Log.e("CWAC-Camera", "Exception parsing JPEG", e);
		        	}
		        	if (degree != 0) {
		        		if (matrix == null) {
		        			matrix = new Matrix();
		        		}

		        		// The rotation is applied before the mirror scale set above for the front
		        		// camera, so the image is flipped horizontally once upright.
		        		matrix.preRotate(degree);
		        	}
		        	
		        	// Decoding is sampled down to the maximum sizes, and the JPEG array is dropped
		        	// right afterwards so it can be collected before the transformed copy is made.
		        	sourceBitmap = BitmapUtils.decodeSampledBitmapFromBytes(image, maxBitmapWidth, maxBitmapHeight);
		        	image = null;
		        	System.gc();

		        	if (sourceBitmap != null) {
		        		if (matrix != null) {
		        			// Rotation and mirroring are baked into a filtered copy; the source is
		        			// recycled only when the copy was created.
		        			Bitmap temp = Bitmap.createBitmap(sourceBitmap, 0, 0,
		        					sourceBitmap.getWidth(),
		        					sourceBitmap.getHeight(),
		        					matrix, true);
		        			if (temp != null) {
		        				sourceBitmap.recycle();
		        				sourceBitmap = temp;
		        			}
		        		}
		        		// Scale the top bar height from view pixels to bitmap pixels
		        		int height = mTopBarHeight * sourceBitmap.getHeight() / mCameraFragmentLayoutHeight;
		        		// The crop height is the top bar scaled into bitmap pixels, using integer
		        		// arithmetic that truncates; for example, a 120 px bar over a 1600 px view
		        		// and a 1080 px bitmap gives 120 * 1080 / 1600 = 81 px.
		        		Bitmap bmp = BitmapUtils.cropPictureHeightWithWidth(sourceBitmap, height);
		        		if (bmp != null) {
		        			if (mClientCameraFragmentListener != null) {
		        				mClientCameraFragmentListener.onCreateImageComplete(mEventKey, bmp);
		        			}
		        			return;
		        		}
		        	} 
		        	
		        	// Reached when either the decode or the crop returns null.
		        	if (mClientCameraFragmentListener != null) {
		        		mClientCameraFragmentListener.onCreateImageFail(mEventKey);
		        	}
		        } finally {
		        	// Runs on every path, so sourceBitmap is recycled after onCreateImageComplete
		        	// too; the listener receives bmp, not sourceBitmap.
		        	if (sourceBitmap != null) {
		        		sourceBitmap.recycle();
		        	}
		        	image = null;
		        	System.gc();
		        }
			}
        }
    }

    /**
     * Callbacks come from the thread that runs the image worker, in the order start and then
     * complete or fail, for the same event key.
     */
    public interface ClientCameraFragmentListener{
        void onCreateImageStart(long eventKey);
        void onCreateImageComplete(long eventKey, Bitmap src);
        void onCreateImageFail(long eventKey);
    }

    public void setClientCameraFragmentListener(ClientCameraFragmentListener clientCameraFragmentListener) {
        this.mClientCameraFragmentListener = clientCameraFragmentListener;
    }
}
