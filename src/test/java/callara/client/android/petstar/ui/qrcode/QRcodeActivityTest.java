/*
 * Tests the user's QR code screen, opened from account info. The test waits for the code image,
 * saves it through the title bar menu, checks that qrcode.jpg is written non-empty to the app's
 * external DCIM folder, then scans that same file in the capture screen, which finishes and opens
 * MeActivity.
 */
package callara.client.android.petstar.ui.qrcode;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;

import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.person.me.AccountInfoActivity;
import callara.client.android.petstar.ui.person.me.MeActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QRcodeActivityTest {

    @Test
    public void showsSavesAndScansMyQrCode() throws Exception {
        Stage.login("13830000001", "qr");
        AccountInfoActivity info = Stage.start(AccountInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), AccountInfoActivity.class));
        Stage.click(info, R.id.qrcode_layout);
        QRcodeActivity qrcode = Stage.next(info, QRcodeActivity.class);
        ImageView image = (ImageView) qrcode.findViewById(R.id.qrcode);
        // The code image is set asynchronously, so the menu is used only once it is showing.
        Stage.until(() -> image.getDrawable() != null);

        Stage.click(qrcode, R.id.title_bar_right);
        Stage.clickText(qrcode, "保存二维码");
        // copied to the pictures folder (the media index behind the "saved" toast is the platform's)
        Stage.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The file is read from the app's own external pictures folder under a fixed name.
        File saved = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DCIM), "qrcode.jpg");
        assertTrue(saved.length() > 0);

        Stage.click(qrcode, R.id.title_bar_right);
        Stage.clickText(qrcode, "扫一扫");
        CaptureActivity capture = Stage.next(qrcode, CaptureActivity.class);
        // Feeds the saved image to the scanner as a picked picture instead of using a camera.
        Stage.pick(capture, saved);
        Stage.until(capture::isFinishing);
        Stage.next(capture, MeActivity.class);
    }
}
