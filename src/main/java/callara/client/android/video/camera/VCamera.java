// Stands in for the native Yixia VCamera recording SDK (closed native code no registry serves): a plain
// device stand-in that only keeps the video cache path; recording goes through android.media classes.
package callara.client.android.video.camera;

import android.content.Context;

public class VCamera {

    /**
     * Null until setVideoCachePath is called. It is static, so one value is shared across the
     * process.
     */
    private static String sVideoCachePath;

    /**
     * The real SDK loads its native libraries here; the stand-in has nothing to load.
     */
    public static void initialize(Context context) {
    }

    public static String getVideoCachePath() {
        return sVideoCachePath;
    }

    public static void setVideoCachePath(String path) {
        sVideoCachePath = path;
    }
}
