/*
 * Decodes, transforms and saves Bitmaps. Decoding reads the bounds first, then decodes with a
 * power-of-two sample size that keeps the image at least as large as requested. Each transform
 * returns a new Bitmap, and only rotaingBitmap recycles its input.
 */
package callara.client.android.utils.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片解码、缩放、旋转、裁剪、合成和保存
 */
public class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * 图片宽高 {width, height}，只读文件头
     */
    public static int[] getBitmapSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // Only the header is read, so no pixels are allocated. Per the platform docs, a decode
        // error leaves both values at -1.
        return new int[]{options.outWidth, options.outHeight};
    }

    public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // The sample size is chosen from the bounds read above. inJustDecodeBounds is then turned
        // off so the second decode returns pixels.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public static Bitmap decodeSampledBitmapFromBytes(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * 2 的幂采样率，使解码后宽高都不小于要求的宽高
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfWidth = options.outWidth / 2;
        int halfHeight = options.outHeight / 2;
        // Doubling stops when halving again would drop below either requested side. For 4000x3000
        // with a 1000x1000 request, the halves are 2000x1500: size 1 passes and becomes 2, then
        // 1000 and 750 fail the check. The result is 2, which decodes to 2000x1500.
        while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * EXIF 中记录的旋转角度（0/90/180/270）
     */
    public static int getExifRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag reads as normal. Mirrored orientations and any other value also return
            // 0, as does an unreadable file.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException ignored) {
        }
        return 0;
    }

    /**
     * 顺时针旋转 angle 度，angle 为 0 时原样返回
     */
    public static Bitmap rotaingBitmap(int angle, Bitmap bitmap) {
        if (angle == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can return the source itself when nothing changes, so only a distinct
        // source is recycled. In every other case the caller's bitmap is recycled and must not be
        // used afterwards.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * 从 top 处起裁出边长为图片宽度的正方形（图片不够高时取到底部为止）
     */
    public static Bitmap cropPictureHeightWithWidth(Bitmap bitmap, int top) {
        int width = bitmap.getWidth();
        // top is clamped to the range 0 to height-1, and the crop stops at the bottom edge. For a
        // 100x150 image with top 80, the result is 100x70.
        int y = Math.max(0, Math.min(top, bitmap.getHeight() - 1));
        int height = Math.min(width, bitmap.getHeight() - y);
        return Bitmap.createBitmap(bitmap, 0, y, width, height);
    }

    /**
     * 居中裁成圆形
     */
    public static Bitmap circular(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle is drawn first as the destination. SRC_IN then keeps the bitmap's pixels only
        // inside the circle and leaves the corners transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source square is centred: a 200x100 image uses x from 50 to 150 over its full
        // height.
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * 可修改的副本
     */
    public static Bitmap cloneBitmap(Bitmap bitmap) {
        // Copies to ARGB_8888 with the mutable flag set, so the copy can be drawn on; the original
        // is left as it is.
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * 把已布局的 view 按当前大小画成图片
     */
    public static Bitmap getViewBitmap(View view) {
        // The view's current size is used as is. A view that has not been laid out yet has width
        // or height 0, and createBitmap rejects that size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * 把（未显示的）view 按 width x height 测量、布局后画成图片
     */
    public static Bitmap makeViewBitmap(View view, int width, int height) {
        // Exact specs force the given size, whatever the view's own layout params say.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * 前景缩放到背景大小后叠在背景上
     */
    public static Bitmap toConformBitmap(Bitmap background, Bitmap foreground) {
        int width = background.getWidth();
        int height = background.getHeight();
        // The output always has the background's size, and neither input is recycled.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(background, 0, 0, null);
        if (foreground != null) {
            // A null source rect takes the whole foreground and stretches it to the background
            // size, without keeping its aspect ratio.
            canvas.drawBitmap(foreground, null, new Rect(0, 0, width, height), null);
        }
        return bitmap;
    }

    /**
     * 以 JPEG（质量 100）保存
     */
    public static void saveBitmap(File file, Bitmap bitmap) throws IOException {
        OutputStream os = new FileOutputStream(file);
        try {
            // Quality 100 is the least lossy JPEG setting. JPEG has no alpha channel, so
            // transparency is not kept.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
        } finally {
            // The stream is closed even if compress or flush throws.
            os.close();
        }
    }
}
