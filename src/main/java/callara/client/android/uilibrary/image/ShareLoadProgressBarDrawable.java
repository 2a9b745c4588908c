package callara.client.android.uilibrary.image;

import android.content.res.Resources;
import android.graphics.Color;

import com.facebook.drawee.drawable.ProgressBarDrawable;

/**
 * Loading bar for share images: a 3dp bar along the bottom of the image on a clear background,
 * hidden before any progress arrives. The bar colour comes from setColor.
 */
public class ShareLoadProgressBarDrawable extends ProgressBarDrawable {
    public ShareLoadProgressBarDrawable() {
        // Uses the system density, not the app's resources. Example: density 3 gives a 9 px bar.
        setBarWidth((int) (3 * Resources.getSystem().getDisplayMetrics().density));
        setBackgroundColor(Color.TRANSPARENT);
        setHideWhenZero(true);
    }
}
