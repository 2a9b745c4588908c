/*
 * Logs a user in, starts the main screen and taps the four bottom tabs from last to first. After
 * every tap it checks that only the tapped tab is selected. Among fragments of the four page
 * classes, only the one paired with that tab may be visible.
 */
package callara.client.android.petstar.ui.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;

import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsFourTabsAndSwitchesBetweenThem() throws Exception {
        Stage.login("13800000001", "tabs");
        MainActivity main = Stage.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        int[] tabs = {R.id.tab_home, R.id.tab_explore, R.id.tab_message, R.id.tab_me};
        Class<?>[] pages = {ShareFragment.class, FindFragment.class, MessagesFragment.class, MeFragment.class};
        for (int i = tabs.length - 1; i >= 0; i--) {
            Stage.click(main, tabs[i]);
            assertTrue(main.findViewById(tabs[i]).isSelected());
            // Tab switches are fragment transactions, so pending ones are run before the hidden
            // flags are read.
            main.getSupportFragmentManager().executePendingTransactions();
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                for (Class<?> page : pages) {
                    if (page.isInstance(fragment)) {
                        // Holds when a fragment is hidden exactly when its class is not the tapped
                        // tab's page; fragments of other classes are not checked.
                        assertTrue(fragment.isHidden() != (page == pages[i]));
                    }
                }
            }
            for (int other : tabs) {
                if (other != tabs[i]) {
                    assertFalse(main.findViewById(other).isSelected());
                }
            }
        }
    }
}
