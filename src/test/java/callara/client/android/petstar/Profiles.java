package callara.client.android.petstar;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.petstar.ui.find.FindStage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.standin.NewsApi;
import callara.client.android.standin.State;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers for the me tab, profile and pet jobs: the me tab; help posts, bookmarks, follows and likes on the stand-in server. */
public final class Profiles {
    private Profiles() {
    }

    public static State state() {
        return Stage.servers().state;
    }

    /** The main screen on its me tab. */
    public static MainActivity meTab() {
        MainActivity main = Stage.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Stage.click(main, R.id.tab_me);
        return main;
    }

    /** Taps the me tab's entry with that id and returns the screen it opens. */
    public static <T extends Activity> T fromMeTab(int entryId, Class<T> screen) throws Exception {
        MainActivity main = meTab();
        Stage.click(main, entryId);
        // Fails unless the last screen the main screen started is of that class.
        return Stage.next(main, screen);
    }

    /** A help post (expert Q&A) by the author. */
    public static State.Help help(State.User author, String title) {
        // The title doubles as the post's content.
        return FindStage.help(author, ExpertHelpBean.TYPE_MEDICAL, title, title);
    }

    /** The user bookmarks a help post (type 1) or a news item (type 4). */
    public static State.Collect collect(State.User user, int type, long targetId) throws Exception {
        State state = state();
        synchronized (state) {
            return NewsApi.addCollect(state, user.uid, type, targetId);
        }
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
            // The like is stamped with the server's clock, keyed by the liker's uid.
            share.likes.put(liker.uid, state.now());
        }
    }

    /** The content of the dialog shown last. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a MaterialDialog that is still showing counts, so a dismissed dialog fails here.
        assertTrue("no dialog", dialog instanceof MaterialDialog && dialog.isShowing());
        return ((MaterialDialog) dialog).getContentView().getText().toString();
    }
}
