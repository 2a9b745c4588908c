/*
 * Checks the find tab's ad banner fed by the message server. The banner appears once a find ad
 * arrives at login. A pushed list of three ads then replaces it, and each ad's page opens
 * according to its openType. An empty list takes the banner and its adapter away. FindStage sets
 * up the logged-in find tab and the message connection; ads are built by ad() and pushed for the
 * logged-in uid with place 2.
 */
package callara.client.android.petstar.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.AdBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.petstar.ui.find.FindStage;
import callara.client.android.petstar.ui.find.help.ExpertHelpActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindFragmentTest {

    @Test
    public void theBannerShowsTheMessageServersAdsAndOpensThemByType() throws Exception {
        MainActivity main = FindStage.findTab("13800070801", "banner");
        FindStage.connectMessages();
        ViewPager pager = (ViewPager) main.findViewById(R.id.ad_view_pager);
        // the pager shows once the catalogue's find ad arrives at login
        Stage.until(() -> pager.getVisibility() == View.VISIBLE);
        PagerAdapter first = pager.getAdapter();

        // The openType 1 ad points at a page under the API server's base URL.
        String page = Stage.servers().api.base + "/static/ad_1.html";
        Stage.servers().messages.pushAds(AccountManager.getInstance().getLoginAccount().getUid(), 2, Arrays.asList(
                ad(1, page), ad(2, "youchong://help/index"), ad(3, "http://www.petsite.example/wap")));
        // three ads are repeated four times: any three pages side by side show all of them
        Stage.until(() -> pager.getAdapter() != first && pager.getChildCount() == 3);
        Set<String> opened = new HashSet<String>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).findViewById(R.id.img).performClick();
            // Each click must start one activity. Its component class, or its action and data when
            // it has no component, shows how the ad opened.
            Intent intent = shadowOf(main).getNextStartedActivity();
            opened.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getDataString());
        }
        // openType 1 opens the in-app web view, 2 opens the expert help screen through the
        // youchong scheme, and 3 opens an ACTION_VIEW intent for the external URL.
        assertEquals(new HashSet<String>(Arrays.asList(PublicWebViewActivity.class.getName(), ExpertHelpActivity.class.getName(),
                Intent.ACTION_VIEW + " http://www.petsite.example/wap")), opened);

        // a push with no ads takes the banner away
        Stage.servers().messages.pushAds(AccountManager.getInstance().getLoginAccount().getUid(), 2, Collections.<AdBean>emptyList());
        Stage.until(() -> pager.getVisibility() == View.GONE);
        // The adapter is removed, not just hidden.
        assertNull(pager.getAdapter());
    }

    private static AdBean ad(int openType, String redirectUrl) {
        AdBean ad = new AdBean();
        // The id equals openType so the three ads are distinct, and placeType 2 matches the place
        // used in the push.
        ad.id = openType;
        ad.content = "广告" + openType;
        ad.imageUrl = Stage.servers().api.base + "/static/ad_" + openType + ".png";
        ad.redirectUrl = redirectUrl;
        ad.openType = openType;
        ad.placeType = 2;
        return ad;
    }
}
