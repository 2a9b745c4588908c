package callara.client.android.petstar.ui.share;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import callara.client.android.library.socket.LongPollingService;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.standin.State;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Test helpers of the share jobs: pets and shares on the stand-in server, the main screen, finding and pulling views. */
public final class ShareStage {
    private ShareStage() {
    }

    /** A pet of the user on the stand-in server (the user's default when it is the first). */
    public static State.Pet pet(State.User user, String name) {
        State state = Stage.servers().state;
        synchronized (state) {
            State.Pet pet = new State.Pet();
            pet.id = state.nextId();
            pet.uid = user.uid;
            pet.name = name;
            pet.gender = 1;
            pet.createTime = state.now();
            pet.isDefault = state.petsOf(user.uid).isEmpty();
            state.pets.put(pet.id, pet);
            return pet;
        }
    }

    /** A photo share of the pet, in the choice feed when chosen. */
    public static State.Share share(State.Pet pet, String content, boolean chosen) {
        State state = Stage.servers().state;
        synchronized (state) {
            State.Share share = new State.Share();
            share.id = state.nextId();
            share.uid = pet.uid;
            share.petId = pet.id;
            share.type = 1;
            share.createTime = state.now();
            share.content = content;
            share.url = state.base + "/static/share_" + share.id + ".png";
            share.choice = chosen;
            state.shares.put(share.id, share);
            return share;
        }
    }

    /** The main screen with the message service it asks for running (it brings the ads). */
    public static MainActivity main() {
        MainActivity main = Stage.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        if (LongPollingService.service == null) {
            Robolectric.buildService(LongPollingService.class).create();
        }
        return main;
    }

    /** The fragment of the activity that matches, once the pager has made it. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(android.support.v4.app.FragmentActivity activity, Class<T> type,
            java.util.function.Predicate<T> which) throws Exception {
        Object[] found = new Object[1];
        Stage.until(() -> {
            java.util.List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments != null ? fragments : java.util.Collections.<Fragment>emptyList()) {
                if (type.isInstance(fragment) && fragment.getView() != null && which.test((T) fragment)) {
                    found[0] = fragment;
                }
            }
            return found[0] != null;
        });
        return (T) found[0];
    }

    /** The shown view under root whose text is text, or null. */
    public static View text(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the shown view with that text under root, waiting for it first. */
    public static void clickText(View root, String text) throws Exception {
        Stage.until(() -> text(root, text) != null);
        assertTrue(text(root, text).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger pulling the view down from its middle (away from banners), as for pull-to-refresh. */
    public static void pull(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() * 0.7f;
        float[] ys = {y, y + 60, y + 400, y + 1500};
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, x, ys[i], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, ys[ys.length - 1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picture file (a plain PNG) under the app's files, in a folder named like a gallery album. */
    public static File picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/" + name + ".png");
        file.getParentFile().mkdirs();
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, x * 4 << 16 | y * 5 << 8);
            }
        }
        javax.imageio.ImageIO.write(image, "png", file);
        return file;
    }

    /** A device with OpenGL ES 2.0, as the photo editor (GPUImage) asks of every phone. */
    public static void openGl() {
        android.content.pm.ConfigurationInfo config = new android.content.pm.ConfigurationInfo();
        config.reqGlEsVersion = 0x20000;
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(config);
    }

    /** The device's media store (authority "media") holding these pictures, newest first. */
    public static void gallery(File... pictures) {
        Gallery.pictures = pictures;
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    /** Stand-in for the system media store: its images table, and no thumbnails. */
    public static class Gallery extends ContentProvider {
        static File[] pictures = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().endsWith("/images/media")) {
                for (int i = 0; i < pictures.length; i++) {
                    Object[] row = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        String column = projection[c];
                        row[c] = MediaStore.Images.Media.DATA.equals(column) ? pictures[i].getAbsolutePath()
                                : MediaStore.Images.Media.DISPLAY_NAME.equals(column) ? pictures[i].getName()
                                : MediaStore.Images.Media.DATE_ADDED.equals(column) ? (Object) (1000L - i) : (Object) (i + 1L);
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Robolectric's camera takes empty pictures; this one hands back the bytes of picture(). */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        public static byte[] jpeg;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback picture) {
            picture.onPictureTaken(jpeg, null);
        }
    }

    /** The device makes the surfaces of the SurfaceViews under root (camera previews): their callbacks hear of it. */
    public static void surfacesCreated(View root) {
        if (root instanceof android.view.SurfaceView) {
            org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) root).getFakeSurfaceHolder();
            for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                surfacesCreated(((ViewGroup) root).getChildAt(i));
            }
        }
    }

    /** Hands the result the child screen finished with to the screen that started it. */
    public static void returnResult(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits out the app's double-tap guard (AndroidUtils.isFastDoubleClick, 500 ms of real time). */
    public static void nextTap() throws InterruptedException {
        Thread.sleep(500);
    }
}
