/*
 * Drives the full-screen picture viewer from three entry points: the own avatar on the account
 * screen, a list of local file URIs opened at a position, and the edit mode with deletion. Each
 * picture has a distinct width, so loaded() finds the decoded source width of the current page and
 * that width shows which picture is on screen. The title bar shows either a fixed title or
 * "current/total". saves() taps the download button and checks that the toast reports a
 * media-store path.
 */
package callara.client.android.petstar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.petstar.PictureShadows;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.person.me.AccountInfoActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 72: pictures full screen, from the image host or local files, and saving them to the gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PictureShadows.ReusingBitmapFactory.class, PictureShadows.MediaImages.class})
public class ShowImagesActivityTest {

    private static String title(Activity screen) {
        // The text of the title bar, which holds either the fixed title or the "current/total"
        // position.
        return Stage.text(screen, R.id.title_bar_title);
    }

    /** The picture of the page shown, once it has loaded. */
    private static SubsamplingScaleImageView loaded(ShowImagesActivity screen) throws Exception {
        // Asks the pager's adapter for the fragment at the current item and looks up its image
        // view, retrying until that view exists and has decoded a source.
        ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
        // A one-element array lets the lambda hand the found view out, since a lambda may only
        // capture effectively final locals.
        SubsamplingScaleImageView[] image = new SubsamplingScaleImageView[1];
        Stage.until(() -> {
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
            image[0] = page.getView() == null ? null
                    : (SubsamplingScaleImageView) page.getView().findViewById(R.id.subsamplingScaleImageView);
            // A source width above zero means the picture has been decoded, so its width can be
            // compared with the expected one.
            return image[0] != null && image[0].getSWidth() > 0;
        });
        return image[0];
    }

    private static void saves(ShowImagesActivity screen) throws Exception {
        // Clears earlier toasts so that an old message cannot end the wait below.
        ShadowToast.reset();
        Stage.click(screen, R.id.download);
        Stage.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The prefix is a media-store images path, which shows the picture was written to the
        // gallery and not only to a private file.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已保存图片到:/external/images/media/"));
    }

    @Test
    public void showsMyAvatarFullScreenAndSavesIt() throws Exception {
        Account account = Stage.login("13814000001", "pictures");
        account.setAvatar(Stage.servers().api.base + "/static/avatar.png");
        AccountInfoActivity info = Stage.start(AccountInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), AccountInfoActivity.class));
        Stage.click(info, R.id.icon);
        ShowImagesActivity screen = Stage.next(info, ShowImagesActivity.class);
        assertEquals("查看图片", title(screen));
        // The test expects the avatar served from /static/avatar.png to decode 64 pixels wide.
        assertEquals(64, loaded(screen).getSWidth());
        saves(screen);
    }

    private static String[] localPictures() throws Exception {
        String[] uris = new String[3];
        for (int i = 0; i < uris.length; i++) {
            File file = new File(BaseApplication.app.getImageTmpDir(), "local" + i + ".jpg");
            // The widths are 40 + i, so the three pictures are 40, 41 and 42 pixels wide and tell
            // themselves apart; all are 30 high.
            Bitmap bitmap = Bitmap.createBitmap(40 + i, 30, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            uris[i] = "file://" + file.getAbsolutePath();
        }
        return uris;
    }

    @Test
    public void pagesThroughLocalPicturesAndSavesOne() throws Exception {
        Stage.login("13814000002", "local");
        String[] uris = localPictures();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Position 1 is the second of three, so the title reads 2/3 and the picture is 41 pixels
        // wide.
        ShowImagesActivity.launchToPosition(host, uris, 1);
        ShowImagesActivity screen = Stage.next(host, ShowImagesActivity.class);
        assertEquals("2/3", title(screen));
        assertEquals(41, loaded(screen).getSWidth());
        ((ViewPager) screen.findViewById(R.id.viewPager)).setCurrentItem(2);
        assertEquals("3/3", title(screen));
        assertEquals(42, loaded(screen).getSWidth());
        saves(screen);
    }

    @Test
    public void deletingAPictureShowsTheNextOne() throws Exception {
        Stage.login("13814000003", "edit");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The screen is expected to open on the second of the three pictures, the 41-pixel one.
        ShowImagesActivity.launchToEdit(host, 1, localPictures(), 1);
        ShowImagesActivity screen = Stage.next(host, ShowImagesActivity.class);
        assertEquals(41, loaded(screen).getSWidth());
        // Deleting the shown picture leaves two. The one that followed it, 42 pixels wide, takes
        // its place, so the title reads 2/2.
        Stage.clickText(screen, "删除");
        assertEquals("2/2", title(screen));
        assertEquals(42, loaded(screen).getSWidth());
    }
}
