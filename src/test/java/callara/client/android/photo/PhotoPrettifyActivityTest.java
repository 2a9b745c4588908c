/*
 * Runs the photo path from the launcher to a published share, with native graphics drawing. A grey
 * PNG is handed out by the PictureCamera shadow, and a voice is picked on the camera screen. On
 * the prettify screen a filter, a sticker and a bubble are added before publishing. SoftwareGl
 * replaces GPUImageView.capture so the filtered photo can be drawn without a GPU. The test then
 * decodes the file the server stored and samples its pixels. Helpers wait for a list to show a
 * given row count, tap horizontal list rows with touch events, and compare colours with a
 * tolerance.
 */
package callara.client.android.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.login.LauncherActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.main.ShareFragment;
import callara.client.android.petstar.ui.share.SharePublicActivity;
import callara.client.android.petstar.ui.share.ShareStage;
import callara.client.android.photo.fragment.ClientCameraFragment;
import callara.client.android.standin.State;

import it.sephiroth.android.library.widget.HListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

// real drawing: the published picture is the photo, the filter, the sticker and the bubble drawn together
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShareStage.PictureCamera.class, PhotoPrettifyActivityTest.SoftwareGl.class})
@RunWith(RobolectricTestRunner.class)
public class PhotoPrettifyActivityTest {

    /**
     * GPUImageView.capture() waits for its GL thread to draw, which needs a GPU. This draws what GPUImage's shaders
     * would: the picture centre-cropped to the view, through the tone curve filter (the curves GPUImage makes from the
     * filter's control points when the GL thread sets it up, added to each channel as its curve texture does).
     */
    @Implements(GPUImageView.class)
    public static class SoftwareGl extends org.robolectric.shadows.ShadowViewGroup {
        /**
         * Robolectric injects the GPUImageView this shadow stands for.
         */
        @RealObject
        GPUImageView view;

        @Implementation
        protected Bitmap capture() {
            // The picture GPUImage holds is read from its private field by reflection.
            Bitmap picture = ReflectionHelpers.getField(view.getGPUImage(), "mCurrentBitmap");
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            // The larger ratio makes the picture cover the whole view. For a 64x48 picture in a
            // 320 square, the scale is max(5, 6.67) = 6.67.
            float scale = Math.max((float) width / picture.getWidth(), (float) height / picture.getHeight());
            // With the 6.67 scale, cropX = (64 - 48) / 2 = 8 and cropY = 0. The source is then the
            // centred 48x48 square from x 8 to 56.
            int cropX = (int) ((picture.getWidth() - width / scale) / 2);
            int cropY = (int) ((picture.getHeight() - height / scale) / 2);
            Bitmap drawn = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(drawn).drawBitmap(picture, new Rect(cropX, cropY, picture.getWidth() - cropX, picture.getHeight() - cropY),
                    new Rect(0, 0, width, height), null);
            GPUImageFilter filter = view.getFilter();
            if (filter instanceof GPUImageToneCurveFilter) {
                List<List<Float>> curves = new ArrayList<List<Float>>();
                // Calling each set...ControlPoints with the filter's own stored points fills the
                // matching m...Curve list, which is read right after. The order Red, Green, Blue,
                // composite gives channel index c and index 3 below.
                for (String curve : new String[] {"Red", "Green", "Blue", "RgbComposite"}) {
                    ReflectionHelpers.callInstanceMethod(filter, "set" + curve + "ControlPoints", ReflectionHelpers.ClassParameter
                            .from(PointF[].class, ReflectionHelpers.getField(filter, "m" + curve + "ControlPoints")));
                    curves.add(ReflectionHelpers.getField(filter, "m" + curve + "Curve"));
                }
                int[] pixels = new int[width * height];
                drawn.getPixels(pixels, 0, width, 0, 0, width, height);
                for (int i = 0; i < pixels.length; i++) {
                    // Only alpha is kept; each colour channel is rebuilt below.
                    int argb = pixels[i] & 0xff000000;
                    for (int c = 0; c < 3; c++) {
                        // c = 0 reads red at shift 16, c = 1 green at 8 and c = 2 blue at 0.
                        int value = pixels[i] >> (16 - 8 * c) & 0xff;
                        // Curve entries are offsets added to the value, with the composite curve's
                        // offset added on top, then clamped to 0..255. For grey 128, the test
                        // expects red 176 (+48) and blue 80 (-48).
                        value = (int) Math.min(Math.max(value + curves.get(c).get(value) + curves.get(3).get(value), 0), 255);
                        argb |= value << (16 - 8 * c);
                    }
                    pixels[i] = argb;
                }
                drawn.setPixels(pixels, 0, width, 0, 0, width, height);
            }
            return drawn;
        }
    }

    /** The list with that id once the screen shows it with that many rows. */
    @SuppressWarnings("unchecked")
    static <T extends ViewGroup> T shown(Activity screen, int id, int rows) throws Exception {
        // The wait needs both the view present and exactly that many children, so a list still
        // filling in is not taken.
        Stage.until(() -> screen.findViewById(id) != null && ((ViewGroup) screen.findViewById(id)).getChildCount() == rows);
        return (T) screen.findViewById(id);
    }

    /** A finger's tap on the row at that position of the horizontal list. */
    static void tap(HListView list, int position) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The touch lands one pixel inside the row's left edge at y 1. A down then an up make
            // a tap.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, list.getChildAt(position).getLeft() + 1, 1, 0));
        }
        // Idling the main looper runs the click handling before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Each of the three colour channels may differ by at most 4. Alpha is not compared, as the
    // shift stops below 24.
    static void assertColour(int rgb, BufferedImage picture, int x, int y) {
        int found = picture.getRGB(x, y);
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(found) + " at " + x + "," + y, Math.abs((found >> shift & 0xff) - (rgb >> shift & 0xff)) <= 4);
        }
    }

    @Test
    public void theBundledVoiceFilterStickerAndBubbleGoIntoThePublishedPhoto() throws Exception {
        // The picture is a 64x48 flat grey, encoded as PNG even though the shadow's field is named
        // jpeg.
        Bitmap grey = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        grey.eraseColor(0xff808080);
        ByteArrayOutputStream shot = new ByteArrayOutputStream();
        grey.compress(Bitmap.CompressFormat.PNG, 100, shot);
        ShareStage.PictureCamera.jpeg = shot.toByteArray();
        // A registered camera at index 0 lets the camera screen open one.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShareStage.openGl();
        Stage.pet(Stage.user("13800700001", "secret1", "editor"), "花花", 0);
        Stage.loginAs("13800700001");
        // the launcher unpacks the packs and opens the main screen (the guide over it)
        LauncherActivity launcher = Stage.start(LauncherActivity.class, new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        // The launcher may start several screens before finishing, so started intents are skipped
        // until the one for MainActivity.
        Stage.until(launcher::isFinishing);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        while (!MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(launcher).getNextStartedActivity();
        }
        MainActivity main = Stage.start(MainActivity.class, next);
        assertTrue(Stage.fragment(main, ShareFragment.class, f -> true).getView().findViewById(R.id.title_bar_right).performClick());
        Stage.clickText(main.getWindow().getDecorView(), "拍照");
        PhotoMainActivity camera = Stage.next(main, PhotoMainActivity.class);

        // the funny voice ("none" first): it plays, and the shutter shows its icon
        File bark = new File(camera.getCacheDir(), "assets/sounds/voices/bark.mp3");
        // The voice file is given a 300 ms duration with no preparation delay, so the shadow
        // player can start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(camera, Uri.fromFile(bark)), new ShadowMediaPlayer.MediaInfo(300, 0));
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Every created player is collected, so the first one can be checked as started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Stage.click(camera, R.id.sounds);
        // The list has two rows with "none" first, so row 1 is the first real voice.
        tap(shown(camera, R.id.funny_voice_recycler_view, 2), 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        Bitmap shutter = ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.take_pic)).getDrawable()).getBitmap();
        // The shutter's centre pixel must now be the colour of the chosen voice's icon.
        assertEquals(0xfff0d020, shutter.getPixel(shutter.getWidth() / 2, shutter.getHeight() / 2));

        // Firing the preview surfaces' callbacks readies the camera fragment before the shutter is
        // pressed.
        ShareStage.surfacesCreated(Stage.fragment(camera, ClientCameraFragment.class, f -> true).getView());
        Stage.click(camera, R.id.take_pic);
        // Taking the picture starts the next screen asynchronously, so this waits for it.
        Stage.until(() -> shadowOf(camera).peekNextStartedActivity() != null);
        PhotoPrettifyActivity prettify = Stage.next(camera, PhotoPrettifyActivity.class);
        ViewGroup square = (ViewGroup) prettify.findViewById(R.id.squareLayout);

        // the filter ("none" first), the sticker group's first sticker and the bubble, each over the photo
        Stage.click(prettify, R.id.filters);
        // Row 1 is the first real filter, which SoftwareGl draws through its tone curve.
        tap(shown(prettify, R.id.filters_recycler_view, 2), 1);
        Stage.click(prettify, R.id.stickers);
        // One tab is expected, so only one sticker group is offered.
        shown(prettify, R.id.stickers_tab_recycler_view, 1);
        GridView stickers = shown(prettify, R.id.stickers_recycler_view, 2);
        stickers.performItemClick(stickers.getChildAt(0), 0, 0);
        // The square holds the photo view, then gains one child for the sticker and another for
        // the bubble.
        Stage.until(() -> square.getChildCount() == 2);
        Stage.click(prettify, R.id.bubbles);
        GridView bubbles = shown(prettify, R.id.bubbles_recycler_view, 1);
        bubbles.performItemClick(bubbles.getChildAt(0), 0, 0);
        Stage.until(() -> square.getChildCount() == 3);

        Stage.click(prettify, R.id.title_bar_right);
        Stage.until(() -> shadowOf(prettify).peekNextStartedActivity() != null);
        SharePublicActivity publish = Stage.next(prettify, SharePublicActivity.class);
        ((EditText) publish.findViewById(R.id.content)).setText("dressed up");
        Stage.click(publish, R.id.title_bar_right);
        Stage.until(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        BufferedImage published;
        State state = Stage.servers().state;
        synchronized (state) {
            State.Share share = state.shares.values().stream().filter(s -> "dressed up".equals(s.content)).findFirst().get();
            // The stored file's key is the part of the share URL after "/files/", whose 7
            // characters are skipped. For example, ".../files/abc" gives "abc".
            published = ImageIO.read(new ByteArrayInputStream(state.files.get(share.url.substring(share.url.indexOf("/files/") + 7))));
        }
        // 320 square: the grey photo warmed by the curve (red 128 -> 176, blue 128 -> 80), the 240 red sticker
        // centred, the 200x120 green bubble centred over it
        assertEquals(320, published.getWidth());
        // This point near a corner is outside the sticker and the bubble, so it shows the curved
        // photo: 0xb0 = 176, green unchanged and 0x50 = 80.
        assertColour(0xb08050, published, 5, 315);
        // The centred 240 sticker spans 40 to 280. The centred bubble spans y 100 to 220, so y 60
        // is sticker only.
        assertColour(0xe02020, published, 160, 60);
        // The bubble spans x 60 to 260 and y 100 to 220, so (65, 105) lies just inside its
        // top-left corner, over the sticker.
        assertColour(0x20a040, published, 65, 105);
    }
}
