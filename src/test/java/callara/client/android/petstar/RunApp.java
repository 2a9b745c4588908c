package callara.client.android.petstar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import callara.client.android.standin.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * "Runs the app" under Robolectric: starts the LAUNCHER activity named in the manifest, then
 * follows the activities it starts (a few hops), printing each screen's view tree and texts.
 * The stand-in API and message servers are started first, in-process, and the app pointed at them.
 * Nothing thrown by the app ends the run: failures are printed and the run goes on.
 * Not matched by surefire's default includes; run with
 *   mvn -q test -Dtest=RunApp
 *   mvn -q test -Dtest=RunApp -Drunapp.click=login_button   (then clicks that view on the newest
 *                                                           open screen having it, follows what starts)
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /**
     * Rounds of following started screens: each round shows everything the previous round started.
     */
    private static final int MAX_HOPS = 4;
    private static Dialog sShownDialog;
    private static CharSequence sShownToast;

    @Test
    public void launch() throws Exception {
        // Frames only when the looper is idled past the frame delay: with vsync run at once, the
        // guide's endlessly repeating NineOldAndroids animators keep the looper busy at one time.
        ShadowChoreographer.setPaused(true);
        // The servers come up before any activity, so the app's first requests already reach them.
        StandIns servers = StandIns.start();
        System.out.println("[RunApp] stand-in API server " + servers.api.base + ", message server port " + servers.messages.port);
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (launch == null) throw new AssertionError("no LAUNCHER activity in manifest");
        System.out.println("[RunApp] application=" + ctx.getClass().getName()
                + " launcher=" + launch.getComponent().getClassName());

        List<Intent> next = new ArrayList<Intent>();
        next.add(launch);
        List<Activity> shown = new ArrayList<Activity>();
        // Breadth-first: a round ends once every intent from the previous round has been shown.
        for (int hop = 0; hop < MAX_HOPS && !next.isEmpty(); hop++) {
            List<Intent> started = new ArrayList<Intent>();
            for (Intent intent : next) {
                Activity activity = show(intent);
                if (activity != null) {
                    // Newest first, so the click search below finds the most recently shown
                    // screen.
                    shown.add(0, activity);
                }
                // Starts are collected even when showing failed, because the app may have started
                // something before throwing.
                started.addAll(takeStartedActivities());
            }
            next = started;
        }
        // Intents still pending after the last hop are listed but never shown.
        if (!next.isEmpty()) {
            System.out.println("[RunApp] stopped after " + MAX_HOPS + " hops, not followed: " + next);
        }

        String click = System.getProperty("runapp.click");
        if (click != null) {
            try {
                // the newest screen still open that has the view
                int id = ctx.getResources().getIdentifier(click, "id", ctx.getPackageName());
                View view = null;
                for (Activity activity : shown) {
                    // Finishing screens are skipped, because they are no longer on top for the
                    // user.
                    if (!activity.isFinishing() && activity.findViewById(id) != null) {
                        view = activity.findViewById(id);
                        System.out.println("[RunApp] click " + click + " on " + activity.getClass().getSimpleName());
                        break;
                    }
                }
                if (view == null) {
                    System.out.println("[RunApp] no open screen shows a view " + click);
                    return;
                }
                view.performClick();
                idle();
                // Screens started by the click are shown once and not followed further.
                for (Intent intent : takeStartedActivities()) {
                    show(intent);
                }
            } catch (Throwable t) {
                System.out.println("[RunApp] click failed: " + t);
                t.printStackTrace(System.out);
            }
        }
    }

    /** Creates, starts and resumes the activity of the intent, lets it settle and prints it. */
    private static Activity show(Intent intent) {
        // Without a component there is no app class to build, for example for a chooser or a
        // system intent.
        if (intent.getComponent() == null) {
            System.out.println("[RunApp] not an app screen (implicit intent): " + intent);
            return null;
        }
        String name = intent.getComponent().getClassName();
        System.out.println("[RunApp] ==== " + name + " " + intent);
        Activity activity = null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            // setup() drives create, start, postCreate, resume and visible.
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            System.out.println("[RunApp] " + activity.getClass().getSimpleName()
                    + (activity.isFinishing() ? " (finishing)" : " (shown)"));
            dump(activity.getWindow().getDecorView(), 1);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog keeps returning the same dialog, so remembering it stops it being
            // printed again under every later screen.
            if (dialog != null && dialog.isShowing() && dialog != sShownDialog) {
                sShownDialog = dialog;
                System.out.println("[RunApp] dialog " + dialog.getClass().getName());
                dump(dialog.getWindow().getDecorView(), 1);
            }
            CharSequence toast = ShadowToast.getTextOfLatestToast();
            // This compares identity: only a new toast text object is printed.
            if (toast != null && toast != sShownToast) {
                sShownToast = toast;
                System.out.println("[RunApp] latest toast: " + toast);
            }
        } catch (Throwable t) {
            System.out.println("[RunApp] " + name + " failed: " + t);
            t.printStackTrace(System.out);
        }
        // Null when building failed; a built activity is returned even if it is finishing.
        return activity;
    }

    /** Runs what is due on the main looper, then a second more for delayed posts. */
    private static void idle() {
        try {
            // Runs what is already due; the second call then moves the looper clock a second ahead
            // so posts delayed by up to a second also run.
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } catch (Throwable t) {
            System.out.println("[RunApp] while idling: " + t);
            t.printStackTrace(System.out);
        }
    }

    /** The activities started since the last call, in the order they were started. */
    private static List<Intent> takeStartedActivities() {
        List<Intent> intents = new ArrayList<Intent>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Robolectric hands back the most recent start first, so inserting at the front
            // restores the order they were started in.
            intents.add(0, intent);
        }
        for (Intent i : intents) {
            System.out.println("[RunApp] started: " + i);
        }
        return intents;
    }

    private static void dump(View v, int depth) {
        StringBuilder sb = new StringBuilder("[RunApp] ");
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // Ids generated at runtime have no resource entry, so the bare number is printed
            // instead.
            try { sb.append(" id=").append(v.getResources().getResourceEntryName(v.getId())); }
            catch (Exception e) { sb.append(" id=").append(v.getId()); }
        }
        if (v.getVisibility() != View.VISIBLE) sb.append(v.getVisibility() == View.GONE ? " [gone]" : " [invisible]");
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            sb.append(" text=\"").append(t.getText()).append('"');
            if (t.getHint() != null) sb.append(" hint=\"").append(t.getHint()).append('"');
        }
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level indents two more spaces.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
