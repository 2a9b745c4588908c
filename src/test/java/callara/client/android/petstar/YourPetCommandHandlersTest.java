/*
 * Runs each command URI in a table through YourPetCommandHandlers on a bare host activity and
 * reads the started intent back from the host's shadow. Each row holds the URI, the expected
 * screen class, the extra's key and its expected long value, and a null key skips the extra check.
 */
package callara.client.android.petstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import callara.client.android.petstar.ui.find.help.ExpertHelpActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpDetailActivity;
import callara.client.android.petstar.ui.find.help.ExpertSpaceActivity;
import callara.client.android.petstar.ui.find.news.MultipageNewsActivity;
import callara.client.android.petstar.ui.find.news.NewsWebViewActivity;
import callara.client.android.petstar.ui.find.shop.ShopMainActivity;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.petstar.ui.person.other.SpecialSpaceActivity;
import callara.client.android.petstar.ui.share.ShareDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 73: each youchong:// command opens its screen, its parameters converted to the screen's numbers. */
@RunWith(RobolectricTestRunner.class)
public class YourPetCommandHandlersTest {

    @Test
    public void eachCommandOpensItsScreen() throws Exception {
        Stage.login("13815000003", "router");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        YourPetCommandHandlers router = new YourPetCommandHandlers(host);
        // Routing depends on parameters as well as the path: on user/detail, uid 20123 opens
        // OtherSpaceActivity while 10001 opens SpecialSpaceActivity, and on news/info, showType 1
        // and 2 pick different screens but both put newsId under the key id.
        Object[][] cases = {
                {"youchong://user/detail?uid=20123", OtherSpaceActivity.class, "uid", 20123L},
                {"youchong://user/detail?uid=10001", SpecialSpaceActivity.class, "uid", 10001L},
                {"youchong://share/info?shareId=77", ShareDetailActivity.class, "shareId", 77L},
                {"youchong://store/index", ShopMainActivity.class, null, null},
                {"youchong://help/index", ExpertHelpActivity.class, null, null},
                {"youchong://help/info?helpId=9", ExpertHelpDetailActivity.class, "helpId", 9L},
                {"youchong://help/expertDetail?uid=20009", ExpertSpaceActivity.class, "uid", 20009L},
                {"youchong://news/info?newsId=5&showType=1", NewsWebViewActivity.class, "id", 5L},
                {"youchong://news/info?newsId=6&showType=2", MultipageNewsActivity.class, "id", 6L},
        };
        for (Object[] c : cases) {
            router.executeCommand((String) c[0]);
            // Taking the intent removes it from the shadow's queue, so each row sees only what its
            // own command started.
            Intent intent = shadowOf(host).getNextStartedActivity();
            assertEquals((String) c[0], ((Class<?>) c[1]).getName(), intent.getComponent().getClassName());
            if (c[2] != null) {
                // getLongExtra falls back to -1 when the extra is missing or was not stored as a
                // long, and such a case then fails against a boxed value like 77L.
                assertEquals((String) c[0], c[3], intent.getLongExtra((String) c[2], -1));
            }
        }
        // goods details and unknown news kinds open nothing
        router.executeCommand("youchong://goods/detail?goodsId=3");
        router.executeCommand("youchong://news/info?newsId=7&showType=3");
        // A single check covers both commands, because an intent started by either one would still
        // be waiting in the queue.
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
