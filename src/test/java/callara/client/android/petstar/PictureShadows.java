package callara.client.android.petstar;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Where Robolectric's legacy graphics fall short of Android for the app's pictures (its native graphics don't run on
 * every host here). Tests that load network pictures through Fresco or save pictures to the gallery use both:
 * {@code @Config(shadows = {PictureShadows.ReusingBitmapFactory.class, PictureShadows.MediaImages.class})}.
 */
public final class PictureShadows {
    private PictureShadows() {
    }

    /**
     * BitmapFactory honouring Options.inBitmap as Android does: the picture is decoded into the bitmap given there.
     * Fresco's decoder (ArtDecoder) passes a pooled bitmap and fails when another one comes back.
     */
    @Implements(BitmapFactory.class)
    public static class ReusingBitmapFactory extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
            // Decoding goes through Robolectric's own shadow first, so without an inBitmap this
            // behaves exactly like the stock shadow.
            Bitmap decoded = ShadowBitmapFactory.decodeStream(is, outPadding, opts);
            Bitmap target = opts == null ? null : opts.inBitmap;
            if (decoded == null || target == null) {
                return decoded;
            }
            int width = decoded.getWidth();
            int height = decoded.getHeight();
            // Holds one int per pixel, so a 64x48 picture copies 3072 values.
            int[] pixels = new int[width * height];
            decoded.getPixels(pixels, 0, width, 0, 0, width, height);
            // The pooled bitmap takes the decoded size and config before the pixels are copied in,
            // so it matches the picture that was decoded.
            target.reconfigure(width, height, decoded.getConfig());
            target.setPixels(pixels, 0, width, 0, 0, width, height);
            // The caller gets back the very bitmap it passed in inBitmap.
            return target;
        }
    }

    /**
     * MediaStore.Images.Media.insertImage of a file, decoded with BitmapFactory as before Android 10: the SDK 35 one
     * goes through ImageDecoder, which legacy graphics lack.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaImages {
        @Implementation
        protected static String insertImage(ContentResolver cr, String imagePath, String name, String description)
                throws FileNotFoundException {
            // A missing or undecodable file is reported as the FileNotFoundException this method
            // declares.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap == null) {
                throw new FileNotFoundException(imagePath);
            }
            // Hands the decoded bitmap to the Bitmap overload of insertImage.
            return MediaStore.Images.Media.insertImage(cr, bitmap, name, description);
        }
    }
}
