/*
 * Lets the user pick a square part of a photo and returns it as a new image file. The photo is
 * loaded from the file path in the intent's data URI: it is decoded through
 * decodeSampledBitmapFromFile, then turned by the angle getExifRotation reads from that file. Once
 * the ImageView is laid out, the scale and offset fields are set. Drag and pinch gestures then
 * change them, and every change goes through applyMatrix, which clamps the offsets and sets the
 * view's matrix. The title bar's right button runs crop, which maps the frame back to bitmap
 * pixels and saves that square. The back button cancels, and onDestroy recycles the loaded bitmap.
 */
package callara.client.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import callara.client.android.uilibrary.ClientActivity;
import callara.client.android.uilibrary.ClientApplication;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.android.BitmapUtils;

import java.io.File;
import java.io.IOException;

import yourpet.client.android.R;

/**
 * 裁剪图片：图片铺满正方形取景框，拖动、双指缩放选取区域，完成后把正方形图片的文件 Uri 作为结果 data 返回。
 */
public class PhotoCropActivity extends ClientActivity {

    /**
     * Passed as both the width and the height bound to decodeSampledBitmapFromFile.
     */
    private static final int MAX_BITMAP_SIZE = 1080;
    /**
     * Upper zoom limit, relative to mMinScale rather than to the bitmap's own size.
     */
    private static final float MAX_ZOOM = 4.0f;

    private ImageView mImageView;
    private Bitmap mBitmap;
    private final Matrix mMatrix = new Matrix();
    /**
     * Side of the square frame in view pixels, taken from the ImageView's width; it stays 0 until
     * the first layout, and crop does nothing while it is 0.
     */
    private int mFrameSize;
    /**
     * Smallest scale at which the bitmap's shorter side still fills the frame, so the image can
     * never leave a gap.
     */
    private float mMinScale;
    /**
     * Together with mTransX and mTransY this is the matrix: bitmap pixel (x, y) is drawn at view
     * point (x*mScale+mTransX, y*mScale+mTransY).
     */
    private float mScale;
    private float mTransX;
    private float mTransY;

    /**
     * The URI is read back with getPath() as a local file path, so it must point at a file on
     * disk.
     */
    public static void launchForResult(Activity activity, Uri uri, int requestCode) {
        activity.startActivityForResult(new Intent(activity, PhotoCropActivity.class).setData(uri), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_crop);
        initTitleBar();

        Uri uri = getIntent().getData();
        // A missing URI or path leaves mBitmap null, which the next check handles like a failed
        // decode.
        if (uri != null && uri.getPath() != null) {
            File file = new File(uri.getPath());
            mBitmap = BitmapUtils.rotaingBitmap(BitmapUtils.getExifRotation(file.getAbsolutePath()),
                    BitmapUtils.decodeSampledBitmapFromFile(file, MAX_BITMAP_SIZE, MAX_BITMAP_SIZE));
        }
        if (mBitmap == null) {
            ToastUtils.show(getContext(), "图片加载失败");
            finish();
            return;
        }
        mImageView = (ImageView) findViewById(R.id.crop_image);
        mImageView.setImageBitmap(mBitmap);
        // The view's width is 0 until it has been laid out; posting defers the set-up until after
        // layout, when getWidth() is real.
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                // 按较短边铺满取景框并居中
                mFrameSize = mImageView.getWidth();
                // Example: a 1080 px frame and a 1080x720 bitmap give mMinScale 1.5, so the image
                // is drawn 1620x1080 with mTransX -270 and mTransY 0.
                mMinScale = (float) mFrameSize / Math.min(mBitmap.getWidth(), mBitmap.getHeight());
                mScale = mMinScale;
                mTransX = (mFrameSize - mBitmap.getWidth() * mScale) / 2;
                mTransY = (mFrameSize - mBitmap.getHeight() * mScale) / 2;
                applyMatrix();
            }
        });

        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // GestureDetector reports distance as the previous position minus the new one, so
                // dragging right gives a negative distanceX and moves the image right.
                mTransX -= distanceX;
                mTransY -= distanceY;
                applyMatrix();
                return true;
            }
        });
        final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The new scale is clamped to [mMinScale, 4*mMinScale]. Example: with mMinScale
                // 1.5, mScale 5.8 and a factor of 1.1, 6.38 is cut to 6.0.
                float scale = Math.max(mMinScale, Math.min(mScale * detector.getScaleFactor(), mMinScale * MAX_ZOOM));
                // 以双指中心为不动点缩放
                mTransX = detector.getFocusX() - (detector.getFocusX() - mTransX) * scale / mScale;
                mTransY = detector.getFocusY() - (detector.getFocusY() - mTransY) * scale / mScale;
                // mScale is replaced only after both offsets have used the old value in the ratio
                // scale/mScale.
                mScale = scale;
                applyMatrix();
                return true;
            }
        });
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to both detectors so a pinch and a drag can be tracked
                // together; returning true keeps the rest of the gesture coming to this view.
                scaleGestureDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView("裁剪图片");
        titleBar.setRightView("完成");
        titleBar.setRightViewTextColor(getResources().getColor(R.color.vi));
        titleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back reports RESULT_CANCELED with no data.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        titleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
    }

    /**
     * 图片始终盖住整个取景框：平移限制在 [取景框边长 - 图片边长, 0] 之间
     */
    private void applyMatrix() {
        // Since mScale >= mMinScale, the scaled bitmap is at least as wide as the frame, so the
        // lower bound is <= 0. Example: frame 1080, 1620 px drawn gives mTransX in [-540, 0].
        mTransX = Math.max(mFrameSize - mBitmap.getWidth() * mScale, Math.min(mTransX, 0));
        mTransY = Math.max(mFrameSize - mBitmap.getHeight() * mScale, Math.min(mTransY, 0));
        mMatrix.setScale(mScale, mScale);
        mMatrix.postTranslate(mTransX, mTransY);
        mImageView.setImageMatrix(mMatrix);
    }

    private void crop() {
        if (mFrameSize <= 0) {
            return;
        }
        // The frame side in bitmap pixels, capped by the shorter bitmap side against rounding.
        // Example: 1080/1.5 = 720 and min(1080, 720) = 720, so size is 720.
        int size = Math.min((int) (mFrameSize / mScale), Math.min(mBitmap.getWidth(), mBitmap.getHeight()));
        // The frame's left edge in bitmap pixels, clamped so the square stays inside the bitmap.
        // Example: mTransX -270 at scale 1.5 gives left 180, within [0, 1080-720].
        int left = Math.max(0, Math.min((int) (-mTransX / mScale), mBitmap.getWidth() - size));
        int top = Math.max(0, Math.min((int) (-mTransY / mScale), mBitmap.getHeight() - size));
        Bitmap cropped = Bitmap.createBitmap(mBitmap, left, top, size, size);
        File file = new File(ClientApplication.app.getImageTmpDir(), System.currentTimeMillis() + ".jpg");
        try {
            BitmapUtils.saveBitmap(file, cropped);
        } catch (IOException e) {
            ToastUtils.show(getContext(), "图片保存失败");
            return;
        } finally {
            // cropped can be the very object held in mBitmap, which onDestroy recycles; only a
            // separate copy is recycled here.
            if (cropped != mBitmap) {
                cropped.recycle();
            }
        }
        // The caller gets the saved file as a file URI in the result intent's data.
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
