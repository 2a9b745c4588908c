/*
 * Hosts the points shop as a web page inside a WebView and links its navigation to native screens.
 * onCreate sets up the title bar and WebView, then fetches the user's wealth. Only when that
 * request completes is the shop URL, built from the coin count, loaded. Link taps go through the
 * command handlers and the inherited executeCommand before falling back to loading in place. Page
 * titles are kept in a newest-first list, so the back key and the title bar back button can step
 * through WebView history and restore the matching title.
 */
package callara.client.android.petstar.ui.find.shop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pnikosis.materialishprogress.ProgressWheel;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.UserWealthBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.ui.WebViewActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.IntentUtils;

import java.util.LinkedList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class ShopMainActivity extends WebViewActivity {
    private WebView mWebview;
    private TitleBar mTitleBar;
    private ProgressWheel mProgressWheel;
    private LoadingView mLoadingView;
    /**
     * Titles of visited pages, newest at index 0, pushed in onReceivedTitle and popped in
     * canGoToBack. For example, pages titled A then B give [B, A], and going back removes B and
     * shows A.
     */
    private final List<String> titleList = new LinkedList<>();
    private YourPetCommandHandlers mYourPetCommandHandlers;


    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ShopMainActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_main);
        initTitleBar();
        initWebView();
        mProgressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mYourPetCommandHandlers = new YourPetCommandHandlers(getActivity());
        // Runs last because its onStart uses mLoadingView and mProgressWheel and its onComplete
        // uses mWebview, all of which are assigned above.
        initData();

    }

    private void initData() {
        // The shop page is loaded only after this wealth request succeeds, so the WebView stays
        // blank until then.
        UserController.getInstance().getUserWealth(getLoginAccount(), new Listener<UserWealthBean>() {

            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
                mLoadingView.setLoading("正在载入中,请稍候...");
                mProgressWheel.setVisibility(View.VISIBLE);

            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                super.onFail(controller, error);
                mProgressWheel.setVisibility(View.GONE);

                // Shows the error detail with a retry target; tapping it calls initData again,
                // which repeats the whole request and sets this listener again on any further
                // failure.
                mLoadingView.setLoadFailVisible(error.getDetail());
                mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
                    @Override
                    public void onClickFailView() {
                        initData();
                    }
                });

            }

            @Override
            public void onComplete(Controller controller, UserWealthBean result, Object... otherResults) {
                super.onComplete(controller, result, otherResults);
                // The coin count is made a string by concatenation and embedded in the shop URL by
                // WebUrlConfig.getShopMainUrl.
                mWebview.loadUrl(WebUrlConfig.getShopMainUrl("" + result.coinCount));
            }
        });
    }

    /**
     * Overrides the WebViewActivity hook and forwards every item field unchanged to the order
     * confirmation screen.
     */
    @Override
    protected void storeExchange(final int id, final int repertoryCount, final String icon, final String name, final int coinCount, final int accountExchangeLimit) {
        ShopConfirmOrderActivity.launch(this, id, repertoryCount, icon, name, coinCount, accountExchangeLimit);
    }

    private void initWebView() {

        mWebview = (WebView) findViewById(R.id.webView);
        mWebview.requestFocus();
        // Requesting focus on each press lets input fields in the page take keyboard focus;
        // returning false leaves the event for the WebView's own handling.
        mWebview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.requestFocus();
                }
                return false;
            }
        });
        // Pages are fetched from the network rather than the cache, JavaScript is on, and zoom is
        // off.
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setSupportZoom(false);
        mWebview.getSettings().setBuiltInZoomControls(false);
        mWebview.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are not handled in-app; the URL goes to an intent built by
                // IntentUtils.openLink.
                startActivity(IntentUtils.openLink(url));
            }
        });
        mWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressWheel.setVisibility(View.VISIBLE);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs with the youchong scheme are first passed to the command handlers, and
                // every URL, these included, then goes to the inherited executeCommand.
                if ("youchong".equals(UriUtils.parseUri(url).getScheme())) {
                    mYourPetCommandHandlers.executeCommand(url);
                }

                // When executeCommand returns false, the URL loads in this same WebView; returning
                // true in every case keeps the WebView from navigating on its own.
                if (!executeCommand(url)) {
                    view.loadUrl(url);
                }
                return true;

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressWheel.setVisibility(View.GONE);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                mProgressWheel.setVisibility(View.GONE);
                // Shows a fixed network failure message with no retry option, unlike the
                // wealth-request failure in initData.
                mLoadingView.setLoadFailVisibleNoTryAgain("您的网络不给力，请检查网络");

            }
        });
        mWebview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A fixed not-found page title is swapped for the shop's own title before it
                // reaches the title bar and titleList.
                if ("找不到网页".equals(title)) {
                    title = "兑换商城";
                }
                mTitleBar.setTitleView(title);
                titleList.add(0, title);

            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Hides the loading overlay once progress passes 20: for example, 15 keeps it and
                // 25 hides it, and later calls just hide it again.
                if (newProgress > 20) {
                    mLoadingView.setLoading(false);
                }
            }
        });
    }

    /**
     * Steps the WebView back one page if it can, restores the previous title and returns whether
     * it went back. The last title is never removed, so a single-entry list keeps showing it.
     */
    private boolean canGoToBack() {
        boolean goneBack = false;
        if (mWebview.canGoBack()) {
            mWebview.goBack();
            if (titleList.size() > 1) {
                titleList.remove(0);
                mTitleBar.setTitleView(titleList.get(0));
            }
            goneBack = true;
        }
        return goneBack;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks WebView history; only when there is nothing to go back to is the key
        // passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoToBack()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setRightView("我的宠币");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the back key, but finishes the activity directly when the history is
                // empty.
                if (!canGoToBack()) {
                    finish();
                }
            }
        });
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the account screen with 0, while the order-complete screen passes 2 to the
                // same launcher.
                ShopAccountActivity.launch(getActivity(), 0);
            }
        });
    }
}
