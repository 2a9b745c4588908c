package callara.client.android.petstar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.petstar.ui.find.FindStage;
import callara.client.android.standin.NewsApi;
import callara.client.android.standin.State;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers for the me tab, profile and pet jobs: pets, shares and follows made on the stand-in server. */
public final class Profiles {
    private Profiles() {
    }

    public static State state() {
        return Stage.servers().state;
    }

    /** The stand-in's user of a logged-in phone number. */
    public static State.User me(String mobile) {
        return state().userByMobile(mobile);
    }

    public static State.Pet pet(State.User owner, String name, int breedId) {
        State state = state();
        synchronized (state) {
            State.Pet pet = new State.Pet();
            pet.id = state.nextId();
            pet.uid = owner.uid;
            pet.name = name;
            pet.breedId = breedId;
            pet.gender = 1;
            pet.icon = state.base + "/static/pet_" + pet.id + ".png";
            pet.isDefault = state.petsOf(owner.uid).isEmpty();
            pet.createTime = state.now();
            state.pets.put(pet.id, pet);
            return pet;
        }
    }

    public static State.Share share(State.Pet pet) {
        State state = state();
        synchronized (state) {
            State.Share share = new State.Share();
            share.id = state.nextId();
            share.uid = pet.uid;
            share.petId = pet.id;
            share.type = 1;
            share.createTime = state.now();
            share.content = "share " + share.id;
            share.url = state.base + "/static/share_" + share.id + ".png";
            state.shares.put(share.id, share);
            return share;
        }
    }

    /** A help post (expert Q&A) by the author. */
    public static State.Help help(State.User author, String title) {
        return FindStage.help(author, ExpertHelpBean.TYPE_MEDICAL, title, title);
    }

    /** The user bookmarks a help post (type 1) or a news item (type 4). */
    public static State.Collect collect(State.User user, int type, long targetId) throws Exception {
        State state = state();
        synchronized (state) {
            return NewsApi.addCollect(state, user.uid, type, targetId);
        }
    }

    /** Asserts that the activity started the given screen last, without starting it. */
    public static Intent started(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " but was " + intent,
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Rows of a list, without its headers and footers (0 for no list yet). */
    public static int rows(ListView list) {
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    public static void follow(State.User fan, State.User user) throws Exception {
        State state = state();
        synchronized (state) {
            state.follow(fan, user.uid);
        }
    }

    public static void like(State.User liker, State.Share share) {
        State state = state();
        synchronized (state) {
            share.likes.put(liker.uid, state.now());
        }
    }

    /** Clicks the first shown view of the activity whose text is the given one (action sheet entries, rows). */
    public static void clickText(Activity activity, String text) {
        frame();
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no view with text " + text, view != null && view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Lets the paused frame clock pass a frame: a layout request holds the main looper's plain messages
     * (fragment transactions, posts) behind a barrier until the next frame.
     */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The content of the dialog shown last. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", dialog instanceof MaterialDialog && dialog.isShowing());
        return ((MaterialDialog) dialog).getContentView().getText().toString();
    }

    /** Waits out the screens' guard against double taps (AndroidUtils.isFastDoubleClick: 500 ms of real time). */
    public static void afterDoubleTapGuard() throws InterruptedException {
        Thread.sleep(510);
    }

    /** A small JPEG in the app's cache directory. */
    public static File picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** Answers the image picker the activity opened last with the given picture. */
    public static void pick(Activity activity, File picture) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue("no picker started", picker != null);
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(picture.getAbsolutePath());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the result a finished activity set back to the activity that started it. */
    public static void returnResult(Activity from, Activity finished) {
        assertTrue("not finished: " + finished, finished.isFinishing());
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the list row whose item shows the given text (its toString). */
    public static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null && text.equals(item.toString())) {
                list.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
