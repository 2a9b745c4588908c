package callara.client.android.petstar.ui.find;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import antistatic.spinnerwheel.AbstractWheel;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.socket.LongPollingService;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.standin.State;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Helpers of the find tab's tests: the tab and its entries, help posts on the stand-in server, wheel pickers, lists
 * with letter headers, choosers.
 */
public final class FindStage {
    private FindStage() {
    }

    /** Logs the phone user in (made new unless the test made it) and opens the find tab of the main screen. */
    public static MainActivity findTab(String mobile, String nickName) throws Exception {
        // Keeps a user the test already made, for example one given an icon. Otherwise creates it
        // with a fixed password.
        if (Stage.servers().state.userByMobile(mobile) == null) {
            Stage.user(mobile, "secret1", nickName);
        }
        Stage.loginAs(mobile);
        MainActivity main = Stage.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Stage.click(main, R.id.tab_explore);
        return main;
    }

    /** Logs the user in as findTab does, taps the find tab's entry with that id and returns the screen it opens. */
    public static <T extends Activity> T open(String mobile, int entryId, Class<T> screen) throws Exception {
        // The nickname is "u" plus the mobile from its eighth character: "13800080071" gives
        // "u0071". A mobile shorter than eight characters throws.
        MainActivity main = findTab(mobile, "u" + mobile.substring(7));
        Stage.click(main, entryId);
        return Stage.next(main, screen);
    }

    /** Starts the message socket service (the main screen asks for it) and waits until it has logged in. */
    public static void connectMessages() throws Exception {
        // Robolectric does not run services the app starts, so the test creates the service
        // itself.
        Robolectric.setupService(LongPollingService.class);
        Stage.until(() -> MessagePushController.getInstance().isLogin());
    }

    /** A help post of the user on the stand-in server. */
    public static State.Help help(State.User user, int type, String title, String content) {
        State state = Stage.servers().state;
        // The post is built and stored while holding the state's lock, so a reader holding the
        // same lock never sees it half-filled.
        synchronized (state) {
            State.Help help = new State.Help();
            // Posts, answers and replies draw from one id sequence.
            help.id = state.nextId();
            help.uid = user.uid;
            help.type = type;
            help.title = title;
            help.content = content;
            help.createTime = state.now();
            state.helps.put(help.id, help);
            return help;
        }
    }

    /** An answer of the user to a help post (its latest activity). */
    public static State.HelpReview answer(State.Help help, long uid, String content) {
        State state = Stage.servers().state;
        synchronized (state) {
            State.HelpReview review = new State.HelpReview();
            review.id = state.nextId();
            review.helpId = help.id;
            review.uid = uid;
            review.content = content;
            review.time = state.now();
            // Answers are numbered 1, 2, … within their post. A test expects the second answer to
            // get cell 2.
            review.cell = ++help.cells;
            state.helpReviews.put(review.id, review);
            // Counts the post's latest activity, which puts it first in the "all" list.
            help.newReplyTime = review.time;
            return review;
        }
    }

    /** A reply of the user in an answer's thread, to the answer's author. */
    public static State.HelpReply reply(State.HelpReview review, long uid, String content) {
        State state = Stage.servers().state;
        synchronized (state) {
            State.HelpReply reply = new State.HelpReply();
            reply.id = state.nextId();
            reply.helpId = review.helpId;
            reply.reviewId = review.id;
            reply.uid = uid;
            // A reply is always addressed to the author of the answer it belongs to.
            reply.atUid = review.uid;
            reply.content = content;
            reply.time = state.now();
            state.helpReplies.put(reply.id, reply);
            return reply;
        }
    }

    /** In the wheel window shown last (age, size, month pickers), turns the wheel to that item and taps done. */
    public static void pick(int wheelId, int item) {
        // Fails with a null pointer if no window was shown since the picker was opened.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((AbstractWheel) content.findViewById(wheelId)).setCurrentItem(item);
        // performClick returns false when no listener is set.
        assertTrue(content.findViewById(R.id.done).performClick());
        // Runs the work that done posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of the screen's list with letter headers (breeds, diseases), once loaded. */
    public static ListView letterList(Activity screen) throws Exception {
        ListView list = ((StickyListHeadersListView) screen.findViewById(R.id.pinned_section_list_view)).getWrappedList();
        // A list that loads with no rows never meets this condition.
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
        T screen = Stage.next(from, chooser);
        pick.on(screen);
        // The chooser must finish itself before its result is handed back to from.
        Stage.until(() -> screen.isFinishing());
        Stage.returnResult(from, screen);
    }
}
