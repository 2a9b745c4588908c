/*
 * Shows a web page in a WebView under a title bar, with a progress wheel while loading and a
 * loading view for failures, and connects the page to native code. Each link the page opens goes
 * first to executeCommand from the base class: command URLs are handled there, and all others load
 * in the same WebView. Page titles are stacked in titleList as they arrive. Stepping back through
 * the WebView history, from the back key or the title bar back button, can then restore the
 * earlier title. The user-info hook answers a page's request by downloading the avatar, encoding
 * it on a worker thread and calling the page's JavaScript callback on the main thread.
 */
package callara.client.android.petstar.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pnikosis.materialishprogress.ProgressWheel;

import callara.client.android.library.account.Account;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.android.IntentUtils;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.valtarex.loadingview.LoadingView;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicWebViewActivity extends WebViewActivity {

    protected static final String WEBVIEW_URL = "webview_url";
    private static final String WEBVIEW_TITLE = "webview_title";
    protected String mUrl;
    private String mTitle;
    protected TitleBar mTitleBar;
    protected WebView mWebview;
    private LoadingView mLoadingView;
    private ProgressWheel mProgressWheel;
    /**
     * Titles received for visited pages, newest at index 0. After a back step its head is the
     * title shown.
     */
    private final List<String> titleList = new LinkedList<>();

    /**
     * A null activity makes this a no-op. A null or empty URL passed here later means nothing is
     * loaded.
     */
    public static void launch(Activity activity, String url, String title) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, PublicWebViewActivity.class)
                    .putExtra(WEBVIEW_URL, url)
                    .putExtra(WEBVIEW_TITLE, title));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up and extras read before initWebView because the WebView's callbacks
        // use the progress wheel, the loading view and the title, and initWebView starts the first
        // load.
        setContentView(R.layout.activity_public_webview);
        this.initTitleBar();
        this.mProgressWheel = (ProgressWheel) this.findViewById(R.id.progress_wheel);
        this.mLoadingView = (LoadingView) this.findViewById(R.id.loadingView);
        Intent intent = this.getIntent();
        this.mTitle = intent.getStringExtra(WEBVIEW_TITLE);
        this.mUrl = intent.getStringExtra(WEBVIEW_URL);
        this.initWebView();
    }

    @Override
    protected void snsShare(String content) {
        super.snsShare(content);
    }

    // Passes the logged-in user's name, avatar URL and base64 avatar to the page's JS callback
    @Override
    protected void userInfo(final String callback) {
        // The base hook runs first, then the avatar is fetched at the size-100 URL from
        // ImageDisplayer. Any exception thrown while starting the download is swallowed, and the
        // page's callback is then never called.
        super.userInfo(callback);
        try {
            BusinessControllers.getInstance().downloadPic(this.getLoginAccount(),
                    ImageDisplayer.getS100PicUrl(this.getLoginAccount().getAvatar()), new Listener<File>() {
                        @Override
                        public void onComplete(Controller controller, final File result, Object... otherResults) {
                            // Decoding and compressing the bitmap runs on AsyncExecutor. The
                            // result is handed back to the main thread at the end because WebView
                            // calls must run there.
                            AsyncExecutor.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        Account account = PublicWebViewActivity.this.getLoginAccount();
                                        String name = account.getNickName();
                                        String icon = account.getAvatar();
                                        jsonObject.put("name", name);
                                        // Without an avatar URL the JSON carries only name. With
                                        // one it also carries icon and, if the downloaded file
                                        // decodes, base64Icon.
                                        if (!TextUtils.isEmpty(icon)) {
                                            jsonObject.put("icon", icon);
                                            Bitmap bm = null;
                                            try {
                                                bm = BitmapFactory.decodeFile(result.getAbsolutePath());
                                                if (bm != null) {
                                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                    // Re-encodes as JPEG at quality 100 whatever format
                                                    // the file had. Closing a ByteArrayOutputStream has
                                                    // no effect, so toByteArray still returns every
                                                    // byte.
                                                    bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                                    IOUtils.closeQuietly(baos);
                                                    // Flag 0 is Base64.DEFAULT, which wraps lines.
                                                    // JSONObject.toString escapes the newlines, so the
                                                    // string stays valid inside the JavaScript call.
                                                    String iconBase64 = Base64.encodeToString(baos.toByteArray(), 0);
                                                    if (!TextUtils.isEmpty(iconBase64)) {
                                                        jsonObject.put("base64Icon", iconBase64);
                                                    }
                                                }
                                            } catch (Exception e) {
                                            } finally {
                                                // A decode or compress failure leaves base64Icon
                                                // out, and the bitmap is recycled whenever one was
                                                // decoded.
                                                if (bm != null) {
                                                    bm.recycle();
                                                }
                                            }
                                        }
                                        // Builds a javascript: URL that calls the page's function
                                        // with the JSON as its argument. For example, callback
                                        // onUser gives javascript:onUser({"name":...}). The
                                        // callback name is inserted as given.
                                        final String call = "javascript:" + callback + "(" + jsonObject.toString() + ")";
                                        MainThreadExecutor.getInstance().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                PublicWebViewActivity.this.mWebview.loadUrl(call);
                                            }
                                        });
                                    } catch (JSONException e) {
                                    }
                                }
                            });
                        }
                    });
        } catch (Exception e) {
        }
    }

    private void initWebView() {
        this.mWebview = (WebView) this.findViewById(R.id.webView);
        this.mWebview.requestFocus();
        // On each press the touched view requests focus. Returning false leaves the event to the
        // WebView, so scrolling and taps still work.
        this.mWebview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent pEvent) {
                switch (pEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.requestFocus();
                        break;
                }
                return false;
            }
        });
        this.mWebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // JavaScript is needed for the javascript: callback URL that userInfo loads.
        this.mWebview.getSettings().setJavaScriptEnabled(true);
        this.mWebview.getSettings().setSupportZoom(false);
        this.mWebview.getSettings().setBuiltInZoomControls(false);
        this.mWebview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // 提示下载，实际上就是打开浏览器去下载
                startActivity(IntentUtils.openLink(url));
            }
        });
        this.mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // Returning true in every case means the WebView never loads a link by itself.
                // Command URLs stop at executeCommand, and the rest are loaded here in the same
                // WebView.
                if (!PublicWebViewActivity.this.executeCommand(url)) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                PublicWebViewActivity.this.mProgressWheel.setVisibility(View.VISIBLE);
                // Each new page shows the wheel and passes false to setLoading on the loading
                // view. onPageFinished and onReceivedError hide the wheel again.
                PublicWebViewActivity.this.mLoadingView.setLoading(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                PublicWebViewActivity.this.mProgressWheel.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                PublicWebViewActivity.this.mProgressWheel.setVisibility(View.GONE);
                // The wheel is hidden before the fail view is shown without a retry option.
                mLoadingView.setLoadFailVisibleNoTryAgain("您的网络不给力，请检查网络");
            }
        });
        this.mWebview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // When the page reports the fixed not-found title, the title passed in at launch
                // is used instead. Every title, repeats included, is pushed to the front of
                // titleList.
                if ("找不到网页".equals(title)) {
                    title = PublicWebViewActivity.this.mTitle;
                }
                PublicWebViewActivity.this.mTitleBar.setTitleView(title);
                PublicWebViewActivity.this.titleList.add(0, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

            }
        });
        // Without a URL the WebView stays blank.
        if (!TextUtils.isEmpty(mUrl)) {
            this.mWebview.loadUrl(mUrl);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean value;
        // Back is consumed when canGoToBack stepped the WebView back. Only with no history does
        // the key fall through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.canGoToBack()) {
            value = true;
        } else {
            value = super.onKeyDown(keyCode, event);
        }
        return value;
    }

    /**
     * Steps back one page when history exists and drops the newest title. For example, titles [B,
     * A] become [A] and A is shown. A single remaining title is kept, so the list never empties
     * here. Returns whether a step was taken.
     */
    private boolean canGoToBack() {
        boolean canGoToBack = false;
        if (this.mWebview.canGoBack()) {
            LogUtils.d("demo", "canGoBack------>goBack");
            this.mWebview.goBack();
            if (this.titleList.size() > 1) {
                this.titleList.remove(0);
                this.mTitleBar.setTitleView(this.titleList.get(0));
            }
            canGoToBack = true;
        }
        return canGoToBack;
    }

    protected void initTitleBar() {
        this.mTitleBar = (TitleBar) this.findViewById(R.id.titleBar);
        this.mTitleBar.setLeftViewIsBack();
        this.mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title bar back button acts like the back key: it walks the WebView history
                // first and closes the activity only when none is left.
                if (!PublicWebViewActivity.this.canGoToBack()) {
                    PublicWebViewActivity.this.finish();
                }
            }
        });
    }
}
