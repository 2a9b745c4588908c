// Stand-in for qiujuer ImageBlurring's ImageBlur (a JNI blur no registry serves): a plain Java box
// blur instead of the native one.
package net.qiujuer.imageblurring.jni;

import android.graphics.Bitmap;

public class ImageBlur {

    /**
     * Blurs the mutable bitmap in place: one horizontal and one vertical box pass of the radius.
     */
    public static void blurBitMap(Bitmap bitmap, int radius) {
        if (radius < 1) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        boxPass(pixels, temp, w, h, 1, w, radius);
        boxPass(temp, pixels, h, w, w, 1, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Averages each of the lines (count of them, lineStep apart) over radius pixels either side,
     * pixels being step apart within a line.
     */
    private static void boxPass(int[] in, int[] out, int length, int count, int step, int lineStep, int radius) {
        for (int line = 0; line < count; line++) {
            int base = line * lineStep;
            long a = 0, r = 0, g = 0, b = 0;
            int n = 0;
            for (int i = -radius; i < length; i++) {
                int add = i + radius;
                if (add < length) {
                    int c = in[base + add * step];
                    a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                    n++;
                }
                int drop = i - radius - 1;
                if (drop >= 0) {
                    int c = in[base + drop * step];
                    a -= c >>> 24; r -= (c >> 16) & 0xff; g -= (c >> 8) & 0xff; b -= c & 0xff;
                    n--;
                }
                if (i >= 0 && i < length) {
                    out[base + i * step] = (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
                }
            }
        }
    }
}
