/*
 * Checks the news list reached from the find tab and the two kinds of article screen it leads to.
 * The first test loads the list and opens an article as a web page. It collects and uncollects
 * that article, checking the server's collection list each time, then opens a picture article. The
 * second test runs the news command with each show type and checks which screen starts, if any.
 */
package callara.client.android.petstar.ui.find.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.NewsInfoBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.ui.find.FindStage;
import callara.client.android.petstar.ui.main.MainActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    @Test
    public void readsTheListAnArticleAndItsPicturesAndCollectsIt() throws Exception {
        MainActivity main = FindStage.findTab("13800070701", "reader");
        Account me = AccountManager.getInstance().getLoginAccount();
        Stage.click(main, R.id.news_layout);
        NewsActivity news = Stage.next(main, NewsActivity.class);
        ListView list = (ListView) news.findViewById(R.id.recycler_view);
        // Three articles are listed, and the first carries the title compared below.
        Stage.until(() -> list.getAdapter().getCount() == 3);
        assertEquals("夏天如何给狗狗防暑", ((NewsInfoBean) list.getAdapter().getItem(0)).title);

        list.performItemClick(null, 0, 0);
        NewsWebViewActivity article = Stage.next(news, NewsWebViewActivity.class);
        Stage.until(() -> shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadedUrl() != null);
        // The web article loads a static page from the API server's base, named after the article
        // id.
        assertEquals(Stage.servers().api.base + "/static/news_1.html",
                shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadedUrl());
        Stage.click(article, R.id.collect_view);
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        // The collection is stored as type 4 with the article's id 1; getOrDefault covers a user
        // who has no collections yet.
        Stage.untilServer(s -> s.collects.getOrDefault(me.getUid(), Collections.emptyList()).stream().anyMatch(c -> c.type == 4 && c.targetId == 1));
        // A second tap on the same button removes the collection, leaving the user's list empty.
        Stage.click(article, R.id.collect_view);
        assertEquals("取消收藏", ShadowToast.getTextOfLatestToast());
        Stage.untilServer(s -> s.collects.getOrDefault(me.getUid(), Collections.emptyList()).isEmpty());

        // Row 1 is a picture article, so it opens the multi-page screen instead.
        list.performItemClick(null, 1, 1);
        MultipageNewsActivity pictures = Stage.next(news, MultipageNewsActivity.class);
        // The page counter reads 1/2 on the first of its two pictures, with that picture's text
        // shown.
        Stage.until(() -> "1/2".equals(((TextView) pictures.findViewById(R.id.page_num)).getText().toString()));
        assertEquals("第一张", ((TextView) pictures.findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void theNewsCommandOpensTheArticleByItsShowType() throws Exception {
        MainActivity main = FindStage.findTab("13800070702", "reader2");
        YourPetCommandHandlers commands = new YourPetCommandHandlers(main);
        // showType 1 opens the web article and showType 2 the picture article, each receiving
        // newsId as its id extra.
        commands.executeCommand("youchong://news/info?newsId=1&showType=1");
        assertEquals(1, Stage.next(main, NewsWebViewActivity.class).getIntent().getLongExtra("id", 0));
        commands.executeCommand("youchong://news/info?newsId=2&showType=2");
        assertEquals(2, Stage.next(main, MultipageNewsActivity.class).getIntent().getLongExtra("id", 0));
        // showType 3 starts no screen at all.
        commands.executeCommand("youchong://news/info?newsId=1&showType=3");
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
