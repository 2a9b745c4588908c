package callara.client.android.petstar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import callara.client.android.library.account.Account;
import callara.client.android.petstar.PictureShadows;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.find.game.GameWebViewActivity;
import callara.client.android.petstar.ui.setting.SettingActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 73: in-app web pages: links, the page's youchong:// commands, downloads handed to the system, the share sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PictureShadows.ReusingBitmapFactory.class, PictureShadows.MediaImages.class})
public class PublicWebViewActivityTest {

    @Test
    public void opensTipsAndServesThePage() throws Exception {
        Account account = Stage.login("13815000001", "web reader");
        account.setAvatar(Stage.servers().api.base + "/static/reader.png");
        SettingActivity settings = Stage.start(SettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        Stage.click(settings, R.id.tips_layout);
        PublicWebViewActivity page = Stage.next(settings, PublicWebViewActivity.class);
        WebView web = (WebView) page.findViewById(R.id.webView);
        assertEquals("http://www.petapp.example/app/info/skill.html", shadowOf(web).getLastLoadedUrl());
        // The page reports a not-found title, yet the assert below expects the bar to keep the
        // tips title, so a title received from the page must not replace the screen's own title.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "找不到网页");
        assertEquals("小技巧", ((TextView) page.findViewById(R.id.title_bar_title)).getText().toString());

        Stage.navigate(web, "http://www.petapp.example/app/info/more.html");
        assertEquals("http://www.petapp.example/app/info/more.html", shadowOf(web).getLastLoadedUrl());

        // the page asks who is reading: its callback gets the name and the avatar
        Stage.navigate(web, "youchong://user/info?callback=onUser");
        // The command is answered later by loading a javascript: URL that calls the named
        // callback, so the test waits for that URL instead of reading it at once.
        Stage.until(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:onUser("));
        String call = shadowOf(web).getLastLoadedUrl();
        // Cuts the "javascript:onUser(" prefix and the final parenthesis, leaving only the JSON
        // argument; javascript:onUser({"name":"web reader",...}) becomes {"name":"web
        // reader",...}.
        JSONObject user = new JSONObject(call.substring("javascript:onUser(".length(), call.length() - 1));
        assertEquals("web reader", user.getString("name"));
        assertEquals(account.getAvatar(), user.getString("icon"));
        // Only the length of the inlined picture data is checked; over 100 characters tells real
        // image data apart from an empty or missing field.
        assertTrue(user.getString("base64Icon").length() > 100);

        // The page offers an apk; the screen must hand the URL to the system as an ACTION_VIEW
        // intent rather than fetch the file itself.
        shadowOf(web).getDownloadListener().onDownloadStart("http://www.petapp.example/app.apk", "", "", "application/vnd.android.package-archive", 1);
        Intent download = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://www.petapp.example/app.apk", download.getDataString());
    }

    @Test
    public void aPageSharesThroughTheShareSheet() throws Exception {
        Stage.login("13815000002", "sharer");
        String icon = Stage.servers().api.base + "/static/game.png";
        // A bare host activity is used as the launcher, so the next activity it starts is the game
        // page.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GameWebViewActivity.launch(host, Stage.servers().api.base + "/static/game.html", icon, "小游戏");
        GameWebViewActivity page = Stage.next(host, GameWebViewActivity.class);
        WebView web = (WebView) page.findViewById(R.id.webView);
        Stage.navigate(web, "youchong://sns/share?content=" + android.net.Uri.encode("我得了100分"));
        // The share target appears only after the share command has been handled, so the click
        // waits for it.
        Stage.until(() -> page.findViewById(R.id.share_weibo) != null);
        Stage.click(page, R.id.share_weibo);
        Stage.until(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        // Once the success toast shows, the share target's view is gone, so the sheet has closed.
        assertEquals(null, page.findViewById(R.id.share_weibo));
    }
}
