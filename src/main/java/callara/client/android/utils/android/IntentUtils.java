/*
 * Builds Intents for common system actions: opening a link, opening the dialer, writing an email
 * and taking a photo with the camera app. Callers start them themselves.
 */
package callara.client.android.utils.android;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 常用 Intent
 */
public class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Uri.parse does not check the string; whether any app can open it is only known when the
     * Intent is started.
     */
    public static Intent openLink(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static Intent dialPhone(String phone) {
        // ACTION_DIAL only fills the number into the dialer; the user still places the call.
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
    }

    public static Intent sendEmail(String to, String subject, String text) {
        // A mailto Uri with ACTION_SENDTO limits the choice to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * 系统相机拍照，照片写到 outputPath
     */
    public static Intent photoCapture(String outputPath) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT set, the camera app saves the full-size image to this file instead of
        // returning a small bitmap.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outputPath)));
        return intent;
    }
}
