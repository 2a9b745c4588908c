package callara.client.android.petstar.ui.share;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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

/** Test helpers of the share jobs: the main screen, published shares, pulling views, the gallery and the camera. */
public final class ShareStage {
    private ShareStage() {
    }

    /** The main screen with the message service it asks for running (it brings the ads). */
    public static MainActivity main() {
        MainActivity main = Stage.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The service is only built when LongPollingService.service is null, so calling main()
        // again does not create a second one.
        if (LongPollingService.service == null) {
            Robolectric.buildService(LongPollingService.class).create();
        }
        return main;
    }

    /** The share the server holds with that content, or null. */
    public static State.Share published(String content) {
        State state = Stage.servers().state;
        // The loop runs under the state's lock, so it never overlaps changes made under the same
        // lock.
        synchronized (state) {
            for (State.Share share : state.shares.values()) {
                // The first share with equal content wins. A null content argument throws here,
                // while a share whose content is null never matches.
                if (content.equals(share.content)) {
                    return share;
                }
            }
        }
        return null;
    }

    /** A comment of the user on the share. */
    public static State.Review review(State.Share share, State.User by, String content) {
        State state = Stage.servers().state;
        // The id is taken from nextId() and the review is stored under one hold of the lock, so no
        // other holder sees the id before the review is in reviews.
        synchronized (state) {
            State.Review review = new State.Review();
            review.id = state.nextId();
            review.shareId = share.id;
            review.uid = by.uid;
            review.type = 1;
            review.createTime = state.now();
            review.content = content;
            state.reviews.put(review.id, review);
            return review;
        }
    }

    /** A finger pulling the view down from its middle (away from banners), as for pull-to-refresh. */
    public static void pull(View view) {
        // All events share this down time and are 20 ms apart: moves at now+20, +40 and +60, and
        // the up at now+100.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // For a view 1000 px high, the finger starts at 700 and moves to 760, 1100 and 2200,
        // ending beyond the view's bottom.
        float y = view.getHeight() * 0.7f;
        float[] ys = {y, y + 60, y + 400, y + 1500};
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, x, ys[i], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, ys[ys.length - 1], 0));
        // Runs the work the gesture posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A device with OpenGL ES 2.0, as the photo editor (GPUImage) asks of every phone. */
    public static void openGl() {
        android.content.pm.ConfigurationInfo config = new android.content.pm.ConfigurationInfo();
        // The major version sits in the high 16 bits and the minor in the low 16, so 0x20000 reads
        // as 2.0.
        config.reqGlEsVersion = 0x20000;
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(config);
    }

    /** The device's media store (authority "media") holding these pictures, newest first. */
    public static void gallery(File... pictures) {
        // The static field outlives this call, so later queries and later tests see these pictures
        // until gallery() is called again.
        Gallery.pictures = pictures;
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    /** Stand-in for the system media store: its images table, and no thumbnails. */
    public static class Gallery extends Stage.QueryProvider {
        static File[] pictures = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any other path, such as thumbnails, gets an empty cursor with the requested columns.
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
    }

    /** Robolectric's camera takes empty pictures; this one hands back the bytes set in jpeg. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        public static byte[] jpeg;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback picture) {
            // The shutter and raw callbacks are never called. The picture callback runs at once
            // with jpeg, which is null until a test sets it.
            picture.onPictureTaken(jpeg, null);
        }
    }

    /** The device makes the surfaces of the SurfaceViews under root (camera previews): their callbacks hear of it. */
    public static void surfacesCreated(View root) {
        if (root instanceof android.view.SurfaceView) {
            org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) root).getFakeSurfaceHolder();
            for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks()) {
                // Only surfaceCreated is sent; the callbacks hear nothing of surfaceChanged or
                // surfaceDestroyed.
                callback.surfaceCreated(holder);
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                surfacesCreated(((ViewGroup) root).getChildAt(i));
            }
        }
    }
}
