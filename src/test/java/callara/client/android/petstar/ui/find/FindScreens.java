package callara.client.android.petstar.ui.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import antistatic.spinnerwheel.AbstractWheel;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import callara.client.android.library.account.AccountManager;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.standin.State;

import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

/** Helpers of the find tab's tests (jobs 28-42): the tab and its entries, wheel pickers, lists, choosers, web pages. */
public final class FindScreens {
    private FindScreens() {
    }

    /** Logs the phone user in (made new unless the test made it) and opens the main screen on its find tab. */
    public static MainActivity findTab(String mobile) throws Exception {
        if (Stage.servers().state.userByMobile(mobile) == null) {
            Stage.user(mobile, "secret1", "u" + mobile.substring(7));
        }
        Stage.loginAs(mobile);
        MainActivity main = Stage.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Stage.click(main, R.id.tab_explore);
        return main;
    }

    /** Logs the user in as findTab does, taps the find tab's entry with that id and returns the screen it opens. */
    public static <T extends Activity> T open(String mobile, int entryId, Class<T> screen) throws Exception {
        MainActivity main = findTab(mobile);
        Stage.click(main, entryId);
        return Stage.next(main, screen);
    }

    /** In the wheel window shown last (age, size, month pickers), turns the wheel to that item and taps done. */
    public static void pick(int wheelId, int item) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((AbstractWheel) content.findViewById(wheelId)).setCurrentItem(item);
        assertTrue(content.findViewById(R.id.done).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits out the 500 ms (wall clock) of AndroidUtils.isFastDoubleClick before the next tap of a guarded button. */
    public static void pastDoubleTapGuard() throws InterruptedException {
        Thread.sleep(500);
    }

    /** Taps the first row of the list whose item passes the test. */
    public static void tapRow(AdapterView<?> list, Predicate<Object> row) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row.test(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no such row");
    }

    /** The rows of the screen's list with letter headers (breeds, diseases), once loaded. */
    public static ListView letterList(Activity screen) throws Exception {
        ListView list = ((StickyListHeadersListView) screen.findViewById(R.id.pinned_section_list_view)).getWrappedList();
        Stage.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** What a test does on a screen. */
    public interface Step<T> {
        void on(T screen) throws Exception;
    }

    /**
     * The screen the given one started last for a result, as a chooser: set up, the step done on
     * it, its result handed back.
     */
    public static <T extends Activity> void choose(Activity from, Class<T> chooser, Step<T> pick) throws Exception {
        Intent request = shadowOf(from).getNextStartedActivity();
        assertEquals(chooser.getName(), request.getComponent().getClassName());
        T screen = Stage.start(chooser, request);
        pick.on(screen);
        Stage.until(() -> screen.isFinishing());
        shadowOf(from).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The logged-in user's record on the stand-in server. */
    public static State.User me() {
        return Stage.servers().state.user(AccountManager.getInstance().getLoginAccount().getUid());
    }

    /** What a page in the web view would do: navigate to the URL (youchong:// commands included). */
    public static void navigate(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
