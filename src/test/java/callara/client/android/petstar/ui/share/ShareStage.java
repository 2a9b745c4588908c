package callara.client.android.petstar.ui.share;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import callara.client.android.library.socket.LongPollingService;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.standin.State;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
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

    /** Waits out the app's double-tap guard (AndroidUtils.isFastDoubleClick, 500 ms of real time). */
    public static void nextTap() throws InterruptedException {
        Thread.sleep(500);
    }

    public static void until(Callable<Boolean> condition) throws Exception {
        Stage.until(condition);
    }
}
