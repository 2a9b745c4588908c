package callara.client.android.petstar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.standin.StandIns;
import callara.client.android.standin.State;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.java.MD5;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

/** Test helpers: the stand-in servers, users on them, waiting for the app's background work. */
public final class Stage {
    private Stage() {
    }

    public static StandIns servers() {
        return StandIns.start();
    }

    /** Idles the main looper (background threads go on meanwhile) until the condition holds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** A phone user made on the stand-in server, with the password hash the app sends. */
    public static State.User user(String mobile, String password, String nickName) {
        State state = servers().state;
        State.User user = state.newUser();
        user.nickName = nickName;
        State.Account account = new State.Account();
        account.type = 1;
        account.name = mobile;
        account.password = MD5.md5(MD5.md5(password.toLowerCase() + mobile) + "!@#b%^&*9");
        account.uid = user.uid;
        account.reg = true;
        state.addAccount(account);
        return user;
    }

    /** Logs a new phone user in through the app's own UserController; returns the login account. */
    public static Account login(String mobile, String nickName) throws Exception {
        user(mobile, "secret1", nickName);
        return loginAs(mobile);
    }

    /** Logs in the phone user made with user(mobile, "secret1", ...) through the app's own UserController. */
    public static Account loginAs(String mobile) throws Exception {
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
        until(() -> done[0]);
        return AccountManager.getInstance().getLoginAccount();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // frames wait for the clock, so endless animations (the guide's) don't keep idle() busy
        ShadowChoreographer.setPaused(true);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The activity the given one started last, set up. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " but was " + intent,
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return start(type, intent);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("no view " + id, view != null && view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
