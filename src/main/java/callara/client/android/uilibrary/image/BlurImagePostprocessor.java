/*
 * Fresco postprocessor that blurs each bitmap in place with the native ImageBlur routine, using a
 * radius fixed at construction; the radius also appears in its name, so radius 8 gives
 * "blurImagePostprocessor(8)".
 */
package callara.client.android.uilibrary.image;

import android.graphics.Bitmap;

import com.facebook.imagepipeline.request.BasePostprocessor;

import net.qiujuer.imageblurring.jni.ImageBlur;

public class BlurImagePostprocessor extends BasePostprocessor {

    private int radius;
    
    public BlurImagePostprocessor(int radius) {
        this.radius = radius;
    }

    @Override
    public String getName() {
        return "blurImagePostprocessor(" + radius + ")";
    }

    @Override
    public void process(Bitmap bitmap) {
        ImageBlur.blurBitMap(bitmap, radius);
    }
}
