package callara.client.android.petstar.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.guide.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void withNoStoredLoginTheStartScreenOpensUnderTheGuide() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        LauncherActivity launcher = Stage.start(LauncherActivity.class, launch);
        assertTrue(launcher.isFinishing());

        Stage.next(launcher, GuideActivity.class);
        StartActivity start = Stage.next(launcher, StartActivity.class);
        assertNotNull(start.findViewById(R.id.login_button));
        assertNotNull(start.findViewById(R.id.register_button));

        // the guide shows once per version
        LauncherActivity again = Stage.start(LauncherActivity.class, launch);
        Stage.next(again, StartActivity.class);
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }
}
