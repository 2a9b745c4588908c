/*
 * A null-or-empty check and the pixel width of a text measured with a Paint.
 */
package callara.client.android.utils.java;

import android.graphics.Paint;

/**
 * 字符串工具
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    /**
     * 文字按 textSize（px）绘制时的宽度
     */
    public static float getTextWidth(String text, float textSize) {
        // A new default Paint uses the default typeface, so the width can differ from a view drawn
        // with another font.
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        return paint.measureText(text);
    }
}
