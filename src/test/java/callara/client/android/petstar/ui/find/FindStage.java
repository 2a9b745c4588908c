package callara.client.android.petstar.ui.find;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import callara.client.android.library.account.Account;
import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.socket.LongPollingService;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.standin.State;

import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers of the find tab's tests: help posts on the stand-in server, the find tab, tapping a text. */
public final class FindStage {
    private FindStage() {
    }

    /** Logs a new user in and opens the find tab of the main screen. */
    public static MainActivity findTab(String mobile, String nickName) throws Exception {
        Stage.login(mobile, nickName);
        MainActivity main = Stage.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Stage.click(main, R.id.tab_explore);
        return main;
    }

    /** Starts the message socket service (the main screen asks for it) and waits until it has logged in. */
    public static void connectMessages() throws Exception {
        Robolectric.setupService(LongPollingService.class);
        Stage.until(() -> MessagePushController.getInstance().isLogin());
    }

    /** The stand-in's record of a logged-in account. */
    public static State.User user(Account account) {
        return Stage.servers().state.user(account.getUid());
    }

    /** A help post of the user on the stand-in server. */
    public static State.Help help(State.User user, int type, String title, String content) {
        State state = Stage.servers().state;
        synchronized (state) {
            State.Help help = new State.Help();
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
            review.cell = ++help.cells;
            state.helpReviews.put(review.id, review);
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
            reply.atUid = review.uid;
            reply.content = content;
            reply.time = state.now();
            state.helpReplies.put(reply.id, reply);
            return reply;
        }
    }

    /** Waits until the condition holds on the stand-in server's state (checked under its lock). */
    public static void untilServer(Predicate<State> condition) throws Exception {
        State state = Stage.servers().state;
        Stage.until(() -> {
            synchronized (state) {
                return condition.test(state);
            }
        });
    }

    /**
     * Clicks the shown view with exactly this text (an action sheet's button, a row), waiting for it
     * to show: fragments shown by a click come after the next frame.
     */
    public static void clickText(Activity activity, String text) throws Exception {
        Stage.until(() -> find(activity.getWindow().getDecorView(), text) != null);
        assertTrue(find(activity.getWindow().getDecorView(), text).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
