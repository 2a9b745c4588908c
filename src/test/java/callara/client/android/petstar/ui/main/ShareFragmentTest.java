package callara.client.android.petstar.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.share.SharePublicActivity;
import callara.client.android.petstar.ui.share.ShareStage;
import callara.client.android.standin.ShareApi;
import callara.client.android.standin.State;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest {

    /** Publishes on the publish screen as the photo editor or the recorder opens it; returns the toast it ends with. */
    static String publish(Intent intent, String content) throws Exception {
        // Clearing toasts first makes the wait below end on this attempt's toast, not a leftover
        // one.
        ShadowToast.reset();
        SharePublicActivity publish = Stage.start(SharePublicActivity.class, intent);
        ((EditText) publish.findViewById(R.id.content)).setText(content);
        Stage.click(publish, R.id.title_bar_right);
        // Publishing runs asynchronously; a toast appearing marks the attempt's end, whether it
        // succeeded or failed.
        Stage.until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void failedPublishesAreKeptAndSentAgainOrDropped() throws Exception {
        State state = Stage.servers().state;
        State.Pet pet = Stage.pet(Stage.user("13800500001", "secret1", "publisher"), "豆包", 0);
        Stage.loginAs("13800500001");
        Uri photo = Uri.fromFile(Stage.picture("photo"));
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
        // The video publish needs a file at this path; its bytes are fixed by the test.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        Intent base = new Intent(RuntimeEnvironment.getApplication(), SharePublicActivity.class);

        // the server refuses while the user has no pet: both publishes fail and are kept
        synchronized (state) {
            state.pets.remove(pet.id);
        }
        assertEquals("用户没有宠物", publish(new Intent(base).putExtra("imageUri", photo), "photo try"));
        assertEquals("用户没有宠物", publish(new Intent(base).putExtra("imageUri", photo)
                .putExtra("videoUri", Uri.fromFile(video)), "video try"));
        // The pet is restored before any resend, so the retry can succeed.
        synchronized (state) {
            state.pets.put(pet.id, pet);
        }

        MainActivity main = ShareStage.main();
        View share = Stage.fragment(main, ShareFragment.class, f -> true).getView();
        TextView failed = (TextView) share.findViewById(R.id.rightTextView);
        // The label must be shown and carry a count of two, one for each kept attempt.
        Stage.until(() -> failed.isShown() && "发布失败(2)".contentEquals(failed.getText()));

        // sent again: the video and its cover go up each under its own key
        assertTrue(failed.performClick());
        Stage.clickText(main, "video try");
        Stage.clickText(main, "重新发送");
        Stage.until(() -> ShareStage.published("video try") != null);
        State.Share sent = ShareStage.published("video try");
        // The resent video is stored with type 3, its url pointing into the video files and its
        // attachment into the image files.
        assertEquals(3, sent.type);
        assertTrue(sent.url, sent.url.contains("/files/video/"));
        assertTrue(sent.attachment, sent.attachment.contains("/files/image/"));
        // Once the video is out, the counter drops from two to one.
        Stage.until(() -> "发布失败(1)".contentEquals(failed.getText()));

        // dropped
        assertTrue(failed.performClick());
        Stage.clickText(main, "photo try");
        Stage.clickText(main, "删除");
        // Deleting the last kept publish hides the counter, and the photo never reaches the
        // server.
        Stage.until(() -> !failed.isShown());
        assertEquals(null, ShareStage.published("photo try"));
    }
}
