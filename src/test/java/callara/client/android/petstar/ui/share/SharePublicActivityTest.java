/*
 * Walks three ways of publishing a share from the feed's camera button: from the album, from the
 * video recorder and from the camera. Each path ends in SharePublicActivity, with the user and pet
 * set up on the server state before login. Each test presses publish, waits for the success toast,
 * then looks the share up on the server by its text through ShareStage.published and checks its
 * type. The first two tests also check the uploaded files that the share's URLs point to under
 * /files/. The album test then closes each screen in turn with Stage.returnResult and waits for
 * the feed's visible grid to show the new share first.
 */
package callara.client.android.petstar.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.ShareBean;

import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.main.ShareFragment;
import callara.client.android.petstar.ui.main.share.ShareGridFragment;
import callara.client.android.photo.PhotoCropActivity;
import callara.client.android.photo.PhotoMainActivity;
import callara.client.android.photo.fragment.ClientCameraFragment;
import callara.client.android.photo.PhotoPrettifyActivity;
import callara.client.android.standin.State;
import callara.client.android.video.ui.RecordMainActivity;

import java.io.File;

import me.nereo.multiimageselector.MultiImageSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SharePublicActivityTest {

    @Test
    public void publishAPhotoFromTheAlbum() throws Exception {
        File picture = Stage.picture("cat");
        // Two pictures go into the gallery; the picker then lists three items, with the cat
        // picture at index 2, and that is the one picked.
        ShareStage.gallery(Stage.picture("newer"), picture);
        ShareStage.openGl();
        State.Pet pet = Stage.pet(Stage.user("13800400001", "secret1", "publisher"), "团团", 0);
        Stage.loginAs("13800400001");
        MainActivity main = ShareStage.main();

        // the feed's camera button, then "album"
        assertTrue(Stage.fragment(main, ShareFragment.class, f -> true).getView().findViewById(R.id.title_bar_right).performClick());
        Stage.clickText(main, "相册");
        MultiImageSelectorActivity picker = Stage.next(main, MultiImageSelectorActivity.class);
        GridView grid = (GridView) picker.findViewById(R.id.grid);
        Stage.until(() -> grid.getAdapter().getCount() == 3);
        assertEquals(picture.getAbsolutePath(), grid.getAdapter().getItem(2));
        // performItemClick(null, 2, 2) picks position 2 with id 2, the cat picture, which leads to
        // the crop screen.
        grid.performItemClick(null, 2, 2);

        PhotoCropActivity crop = Stage.next(picker, PhotoCropActivity.class);
        Stage.until(() -> true);
        Stage.click(crop, R.id.title_bar_right);
        // Confirming the crop ends that screen, and returnResult hands its result back to the
        // picker, which then opens the prettify screen.
        Stage.returnResult(picker, crop);

        PhotoPrettifyActivity prettify = Stage.next(picker, PhotoPrettifyActivity.class);
        Stage.click(prettify, R.id.title_bar_right);
        SharePublicActivity publish = Stage.next(prettify, SharePublicActivity.class);
        ((EditText) publish.findViewById(R.id.content)).setText("my cat");
        Stage.click(publish, R.id.title_bar_right);
        Stage.until(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        // the publish waited for its upload, and no copy of it stays behind as pending
        assertTrue(AccountManager.getInstance().getLoginAccount().getLocalShareStore().getPublicShares().isEmpty());
        State.Share share = ShareStage.published("my cat");
        assertEquals(pet.id, share.petId);
        assertEquals(1, share.type);
        // "/files/" is 7 characters, so the substring after it is the file's key: a URL ending in
        // /files/abc.jpg gives abc.jpg. That key must be in the server's file map.
        assertTrue(Stage.servers().state.files.containsKey(share.url.substring(share.url.indexOf("/files/") + 7)));

        // the screens close in turn and the feed shows the new share on its latest page
        Stage.returnResult(prettify, publish);
        Stage.returnResult(picker, prettify);
        Stage.returnResult(main, picker);
        ShareGridFragment latest = Stage.fragment(main, ShareGridFragment.class, f -> f.isVisible());
        ListView cells = (ListView) latest.getView().findViewById(R.id.share_grid_recycler_view);
        // The feed fills in later, so the wait needs more than one item and needs the first item's
        // id to be the new share's.
        Stage.until(() -> cells.getAdapter().getCount() > 1 && ((ShareBean) cells.getAdapter().getItem(0)).id == share.id);
    }

    @Test
    public void publishAVideoAsTheRecorderHandsItOn() throws Exception {
        State.Pet pet = Stage.pet(Stage.user("13800400011", "secret1", "filmer"), "跳跳", 0);
        Stage.loginAs("13800400011");
        MainActivity main = ShareStage.main();
        // the feed's camera button, then "video": the recorder opens over the camera
        assertTrue(Stage.fragment(main, ShareFragment.class, f -> true).getView().findViewById(R.id.title_bar_right).performClick());
        Stage.clickText(main, "视频");
        RecordMainActivity recorder = Stage.next(main, RecordMainActivity.class);

        // what the recorder hands on once it has joined the clips: the video and its 480x480 cover
        File video = new File(recorder.getFilesDir(), "clip.mp4");
        // Exactly twelve bytes are written, so the length check further down proves the uploaded
        // video arrived whole.
        java.nio.file.Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        SharePublicActivity.launch(recorder, Uri.fromFile(video), Uri.fromFile(Stage.picture("cover")), true);
        SharePublicActivity publish = Stage.next(recorder, SharePublicActivity.class);
        ((EditText) publish.findViewById(R.id.content)).setText("my clip");
        Stage.click(publish, R.id.title_bar_right);
        Stage.until(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        State.Share share = ShareStage.published("my clip");
        assertEquals(pet.id, share.petId);
        // Type 3 here, against 1 on both photo paths, marks a video share.
        assertEquals(3, share.type);
        State state = Stage.servers().state;
        // The state's lock is held while its file map is read, since the server side may be
        // writing to it from its own threads.
        synchronized (state) {
            assertEquals(12, state.files.get(share.url.substring(share.url.indexOf("/files/") + 7)).length);
            // The attachment URL must also point to an uploaded file.
            assertTrue(state.files.containsKey(share.attachment.substring(share.attachment.indexOf("/files/") + 7)));
        }
    }

    @Test
    @Config(shadows = ShareStage.PictureCamera.class)
    public void publishAPhotoFromTheCamera() throws Exception {
        // The PictureCamera shadow is given the bytes of a real picture to hand back as the
        // captured JPEG.
        ShareStage.PictureCamera.jpeg = java.nio.file.Files.readAllBytes(Stage.picture("shot").toPath());
        // Registering camera id 0 with ShadowCamera leaves one camera for the camera screen to
        // open.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        ShareStage.openGl();
        Stage.pet(Stage.user("13800400021", "secret1", "shooter"), "闪闪", 0);
        Stage.loginAs("13800400021");
        MainActivity main = ShareStage.main();
        assertTrue(Stage.fragment(main, ShareFragment.class, f -> true).getView().findViewById(R.id.title_bar_right).performClick());
        Stage.clickText(main, "拍照");
        PhotoMainActivity camera = Stage.next(main, PhotoMainActivity.class);
        ShareStage.surfacesCreated(Stage.fragment(camera, ClientCameraFragment.class, f -> true).getView());
        Stage.click(camera, R.id.take_pic);
        // peekNextStartedActivity looks at the intent without consuming it, so Stage.next can
        // still take it after the wait.
        Stage.until(() -> shadowOf(camera).peekNextStartedActivity() != null);
        PhotoPrettifyActivity prettify = Stage.next(camera, PhotoPrettifyActivity.class);
        Stage.click(prettify, R.id.title_bar_right);
        Stage.until(() -> shadowOf(prettify).peekNextStartedActivity() != null);
        SharePublicActivity publish = Stage.next(prettify, SharePublicActivity.class);
        ((EditText) publish.findViewById(R.id.content)).setText("snap");
        Stage.click(publish, R.id.title_bar_right);
        Stage.until(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ShareStage.published("snap").type);
    }
}
