package callara.client.android.petstar.ui.find;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import callara.client.android.library.account.AccountManager;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.standin.State;

import org.robolectric.RuntimeEnvironment;

/** Helpers of the find tab's tests: a logged-in user on the find tab, that user on the server. */
public final class FindStage {
    private FindStage() {
    }

    /** Logs a new phone user in and opens the main screen on its find tab. */
    public static MainActivity findTab(String mobile) throws Exception {
        Stage.login(mobile, "u" + mobile.substring(7));
        MainActivity main = Stage.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Stage.click(main, R.id.tab_explore);
        return main;
    }

    /** The logged-in user's record on the stand-in server. */
    public static State.User me() {
        return Stage.servers().state.user(AccountManager.getInstance().getLoginAccount().getUid());
    }

    /** What a page in the web view would do: navigate to the URL (youchong:// commands included). */
    public static void navigate(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
