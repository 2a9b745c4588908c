package callara.client.android.petstar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.standin.StandIns;
import callara.client.android.standin.State;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.java.MD5;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Test helpers: the stand-in servers and users, pets and shares on them, waiting for the app's background work,
 * driving screens (views by id or text, list rows, pickers and results).
 */
public final class Stage {
    private Stage() {
    }

    public static StandIns servers() {
        return StandIns.start();
    }

    /** Idles the main looper (background threads go on meanwhile) until the condition holds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // The limit is 30 s of real time, not looper time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves the looper clock 100 ms; the 10 ms real sleep gives background
            // threads a turn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // After the condition holds, 600 ms more of looper time lets the UI work posted in
        // response, such as short delays, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Waits until the condition holds on the stand-in server's state (checked under its lock). */
    public static void untilServer(Predicate<State> condition) throws Exception {
        State state = servers().state;
        until(() -> {
            // Tested under the same lock the helpers change the state under.
            synchronized (state) {
                return condition.test(state);
            }
        });
    }

    /** A phone user made on the stand-in server, with the password hash the app sends. */
    public static State.User user(String mobile, String password, String nickName) {
        State state = servers().state;
        State.User user = state.newUser();
        user.nickName = nickName;
        State.Account account = new State.Account();
        // Type 1 is the phone account the login below uses.
        account.type = 1;
        account.name = mobile;
        // Same hash the app sends: md5(md5(lowercased password + mobile) + fixed salt). For
        // example, "Secret1" with mobile 13800000000 hashes md5("secret113800000000") first, so
        // password case never matters.
        account.password = MD5.md5(MD5.md5(password.toLowerCase() + mobile) + "!@#b%^&*9");
        account.uid = user.uid;
        account.reg = true;
        state.addAccount(account);
        return user;
    }

    /** The stand-in's record of the logged-in user. */
    public static State.User me() {
        return servers().state.user(AccountManager.getInstance().getLoginAccount().getUid());
    }

    /** A pet of the user on the stand-in server (the user's default when it is the first). */
    public static State.Pet pet(State.User owner, String name, int breedId) {
        State state = servers().state;
        synchronized (state) {
            State.Pet pet = new State.Pet();
            pet.id = state.nextId();
            pet.uid = owner.uid;
            pet.name = name;
            pet.breedId = breedId;
            pet.gender = 1;
            pet.icon = state.base + "/static/pet_" + pet.id + ".png";
            // Checked before the put, so the new pet itself is not counted: only the owner's first
            // pet becomes the default.
            pet.isDefault = state.petsOf(owner.uid).isEmpty();
            pet.createTime = state.now();
            state.pets.put(pet.id, pet);
            return pet;
        }
    }

    /** A photo share of the pet, in the choice feed when chosen. */
    public static State.Share share(State.Pet pet, String content, boolean chosen) {
        State state = servers().state;
        synchronized (state) {
            State.Share share = new State.Share();
            share.id = state.nextId();
            share.uid = pet.uid;
            share.petId = pet.id;
            // Type 1 is the photo share.
            share.type = 1;
            share.createTime = state.now();
            share.content = content;
            share.url = state.base + "/static/share_" + share.id + ".png";
            share.choice = chosen;
            state.shares.put(share.id, share);
            return share;
        }
    }

    /** Logs a new phone user in through the app's own UserController; returns the login account. */
    public static Account login(String mobile, String nickName) throws Exception {
        // The password must be "secret1", because loginAs always sends that.
        user(mobile, "secret1", nickName);
        return loginAs(mobile);
    }

    /** Logs in the phone user made with user(mobile, "secret1", ...) through the app's own UserController. */
    public static Account loginAs(String mobile) throws Exception {
        // An array, because the listener can only write to an effectively final variable.
        final boolean[] done = new boolean[1];
        UserController.getInstance().login(Account.newAccount(0), 1, mobile, "secret1", "", 0L, "86", new Listener<Boolean>() {
            @Override
            public void onComplete(Controller controller, Boolean result, Object... others) {
                done[0] = true;
            }

            @Override
            public void onFail(Controller controller, ClientException e) {
                throw new AssertionError(e.getDetail());
            }
        });
        // Waits until the listener has completed; a failure throws from onFail instead.
        until(() -> done[0]);
        return AccountManager.getInstance().getLoginAccount();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // frames wait for the clock, so endless animations (the guide's) don't keep idle() busy
        ShadowChoreographer.setPaused(true);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs only what is already due, not delayed posts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Asserts that the activity started the given screen last, without starting it. */
    public static Intent started(Activity from, Class<? extends Activity> type) {
        // This consumes the intent, so a second call sees the start before it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " but was " + intent,
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** The activity the given one started last, set up. */
    public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        return start(type, started(from, type));
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns false for a view without a click listener, so such a view fails
        // too.
        assertTrue("no view " + id, view != null && view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the TextView with that id. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The shown view under root whose text is text (the one drawn last, on top, where several are), or null. */
    public static View withText(View root, String text) {
        // A hidden view hides its whole subtree, so none of it can match.
        if (!root.isShown()) {
            return null;
        }
        // contentEquals compares characters, so styled (Spanned) text also matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            // Children are walked from last to first, because the last one drawn lies on top.
            for (int i = ((ViewGroup) root).getChildCount() - 1; i >= 0; i--) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the shown view with that text under root (an action sheet's button, a tab, a row), waiting for it to
     * show: fragments shown by a click come after the next frame.
     */
    public static void clickText(View root, String text) throws Exception {
        until(() -> withText(root, text) != null);
        // Looked up again after the wait, because the view found during the wait is not kept.
        assertTrue(withText(root, text).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void clickText(Activity activity, String text) throws Exception {
        clickText(activity.getWindow().getDecorView(), text);
    }

    /** The row the list shows at this adapter position, made as the list makes it. */
    public static View row(AdapterView<?> list, int position) {
        // With no convertView passed in, a fresh row is made on each call.
        return list.getAdapter().getView(position, null, list);
    }

    /** Rows of a list, without its headers and footers (0 for no list yet). */
    public static int rows(ListView list) {
        // The adapter's count includes headers and footers: 12 items with one header and one
        // footer give 10 rows.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Taps the first row of the list whose item passes the test. */
    public static void tapRow(AdapterView<?> list, Predicate<Object> row) {
        // i is an adapter position, headers included where the list has them, so it goes to
        // performItemClick unchanged.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row.test(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no such row");
    }

    /** The fragment of the activity that matches, once it has been made (a pager makes its pages late). */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type, Predicate<T> which) throws Exception {
        Object[] found = new Object[1];
        until(() -> {
            List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
            // getFragments may return null, which counts as no fragments yet.
            for (Fragment fragment : fragments != null ? fragments : Collections.<Fragment>emptyList()) {
                // Only fragments whose view has been made count; when several match, the last one
                // wins.
                if (type.isInstance(fragment) && fragment.getView() != null && which.test((T) fragment)) {
                    found[0] = fragment;
                }
            }
            return found[0] != null;
        });
        return (T) found[0];
    }

    /** A picture file (a plain PNG) under the app's files, in a folder named like a gallery album. */
    public static File picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/" + name + ".png");
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                // Red is x*4 (0..252), green y*5 (0..235), blue is 0; pixel (10, 20) is 0x286400.
                image.setRGB(x, y, x * 4 << 16 | y * 5 << 8);
            }
        }
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The screen the activity started last (a picker, a chooser) answers RESULT_OK with data. */
    public static void answer(Activity activity, Intent data) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertTrue("nothing started", request != null);
        // Delivers onActivityResult with the request code of the intent that was started.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        // A frame rather than idle(), because the result's fragment work waits behind the layout
        // barrier.
        frame();
    }

    /** The image picker the activity opened last answers with the file (its file:// URI, as the picker hands it back). */
    public static void pick(Activity activity, File picture) {
        // The picker answers with a list of URI strings under "select_result", here a single file.
        answer(activity, new Intent().putStringArrayListExtra("select_result",
                new ArrayList<String>(Collections.singletonList(Uri.fromFile(picture).toString()))));
    }

    /** Hands the result a finished activity set back to the activity that started it. */
    public static void returnResult(Activity to, Activity finished) {
        // A result only exists once the screen has finished.
        assertTrue("not finished: " + finished, finished.isFinishing());
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the paused frame clock pass a frame: a layout request holds the main looper's plain messages
     * (fragment transactions, posts) behind a barrier until the next frame.
     */
    public static void frame() {
        // 50 ms of looper time lets the paused clock reach the next frame, which lifts the
        // barrier.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Waits out the screens' guard against double taps (AndroidUtils.isFastDoubleClick: 500 ms of real time). */
    public static void pastDoubleTapGuard() throws InterruptedException {
        // The 500 ms guard plus a 10 ms margin, slept in real time because the guard reads real
        // time.
        Thread.sleep(510);
    }

    /** What a page in the web view does on a link: navigate to the URL (youchong:// commands included). */
    public static void navigate(WebView webView, String url) {
        // The client's return value is ignored; whatever it does is left to run on the looper.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stand-in for a system content provider that only answers queries. */
    public abstract static class QueryProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert gives no URI, delete and update report 0 rows.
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
}
