// Stands in for the native Yixia VCamera recording SDK's FFmpeg helpers (closed native code no registry
// serves): a plain device stand-in that grabs the first frame with android.media.MediaMetadataRetriever.
package callara.client.android.video.camera;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import java.io.File;

import callara.client.android.utils.android.BitmapUtils;

public class FFMpegUtils {

    /**
     * Saves the first frame of the video as a JPEG of the given "WIDTHxHEIGHT" size (centre-cropped).
     */
    public static boolean captureThumbnails(String videoPath, String outputPath, String size) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // Asks for the frame at time 0. Null means no frame could be decoded, which gives
            // false.
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) {
                return false;
            }
            // size must look like "320x240". Any other form throws and ends in false.
            String[] wh = size.split("x");
            // OPTIONS_RECYCLE_INPUT recycles frame, so frame must not be touched after this line.
            Bitmap thumb = ThumbnailUtils.extractThumbnail(frame, Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            BitmapUtils.saveBitmap(new File(outputPath), thumb);
            thumb.recycle();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // release() declares IOException from API 29 on
            }
        }
    }
}
