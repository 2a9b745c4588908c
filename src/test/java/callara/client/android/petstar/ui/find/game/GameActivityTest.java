package callara.client.android.petstar.ui.find.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import callara.client.android.library.bean.GameBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.find.FindStage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void opensAGameWhosePageSharesThroughTheBridge() throws Exception {
        GameActivity games = FindStage.open("13800080061", R.id.game_layout, GameActivity.class);
        ListView list = (ListView) games.findViewById(R.id.recycler_view);
        Stage.until(() -> list.getAdapter().getCount() == 2); // the game and the footer
        GameBean game = (GameBean) list.getAdapter().getItem(0);
        Stage.tapRow(list, row -> row == game);
        GameWebViewActivity page = Stage.next(games, GameWebViewActivity.class);
        WebView web = (WebView) page.findViewById(R.id.webView);
        assertEquals(game.url + "?name=" + game.name + "&icon=" + game.icon, shadowOf(web).getLastLoadedUrl());

        Stage.navigate(web, "youchong://sns/share?content=" + game.name);
        page.getSupportFragmentManager().executePendingTransactions(); // the share sheet
        Stage.click(page, R.id.share_qq);
        Stage.until(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
