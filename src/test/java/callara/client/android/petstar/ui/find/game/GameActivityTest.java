package callara.client.android.petstar.ui.find.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import callara.client.android.library.bean.GameBean;
import callara.client.android.petstar.PictureShadows;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.find.FindStage;
import callara.client.android.standin.State;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureShadows.ReusingBitmapFactory.class)
public class GameActivityTest {

    @Test
    public void opensAGameWhosePageGetsTheUserAndSharesThroughTheBridge() throws Exception {
        State.User player = Stage.user("13800080061", "secret1", "玩家 1");
        // Gives the player an icon on the test server so the page's user info has a picture to
        // send.
        player.icon = Stage.servers().state.base + "/static/player.png";
        GameActivity games = FindStage.open("13800080061", R.id.game_layout, GameActivity.class);
        ListView list = (ListView) games.findViewById(R.id.recycler_view);
        // Two adapter rows: the one game and the footer.
        Stage.until(() -> list.getAdapter().getCount() == 2); // the game and the footer
        GameBean game = (GameBean) list.getAdapter().getItem(0);
        Stage.tapRow(list, row -> row == game);
        GameWebViewActivity page = Stage.next(games, GameWebViewActivity.class);
        WebView web = (WebView) page.findViewById(R.id.webView);
        // The page URL is the game's URL with name and icon appended as query parameters, exactly
        // as the bean holds them.
        assertEquals(game.url + "?name=" + game.name + "&icon=" + game.icon, shadowOf(web).getLastLoadedUrl());

        // the page asks for the user: its callback gets the name, the icon and the icon's picture
        Stage.navigate(web, "youchong://user/info?callback=onUser");
        Stage.until(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:onUser("));
        String call = shadowOf(web).getLastLoadedUrl();
        JSONObject user = new JSONObject(call.substring("javascript:onUser(".length(), call.length() - 1));
        // The name arrives URL-encoded, so "玩家 1" comes as "%E7%8E%A9%E5%AE%B6+1", with the space
        // as "+".
        assertEquals(URLEncoder.encode("玩家 1", "UTF-8"), user.getString("name"));
        // The icon URL gets the "_s100" suffix appended to the stored icon.
        assertEquals(player.icon + "_s100", user.getString("icon"));
        // The MIME decoder tolerates line breaks inside the Base64 text; the decoded bytes must
        // read as an image 64 pixels wide.
        BufferedImage icon = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(user.getString("base64Icon"))));
        assertEquals(64, icon.getWidth());

        Stage.navigate(web, "youchong://sns/share?content=" + game.name);
        // Runs the fragment transaction that adds the share sheet now, so its button exists for
        // the click below.
        page.getSupportFragmentManager().executePendingTransactions(); // the share sheet
        Stage.click(page, R.id.share_qq);
        Stage.until(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
