/*
 * Converts dp to pixels using the screen density, adding 0.5 before truncating so the result
 * rounds to nearest, and reads the display width in pixels.
 */
package callara.client.android.photo.view.singlefinger;

import android.content.Context;

/**
 * dp/px conversion and display width for StickerView.
 */
public class DisplayUtil {

	public static int dip2px(Context context, float dipValue) {
		return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getDisplayWidthPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
