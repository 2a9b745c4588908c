/*
 * Runs a game page in a WebView and answers that page's bridge hooks inherited from
 * WebViewActivity. launch passes the URL, icon and game name as extras, which onCreate reads
 * before building the title bar and the WebView. A share request opens a share sheet; the chosen
 * index decides whether the game icon must first be downloaded to a file before share sends the
 * text and share URL. A user-info request downloads the account avatar, builds JSON on a
 * background thread and calls the page's JavaScript callback back on the main thread. The back key
 * walks the web history before it closes the screen.
 */
package callara.client.android.petstar.ui.find.game;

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

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.WebViewActivity;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.android.IntentUtils;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.valtarex.loadingview.LoadingView;
import org.json.JSONException;
import org.json.JSONObject;

public class GameWebViewActivity extends WebViewActivity {
    private WebView mWebview;

    private ProgressWheel mProgressWheel;

    private LoadingView mLoadingView;

    private TitleBar mTitleBar;
    private String mTitle;
    private String mUrl;
    private String mGameIcon;
    private String mGameName;

    /**
     * Extra keys shared by launch and onCreate; both must use the same strings.
     */
    private static final String WEBVIEW_TITLE = "webview_title";
    private static final String WEBVIEW_URL = "webview_url";
    private static final String GAME_ICON = "game_icon";
    private static final String GAME_NAME = "game_name";

    public static void launch(Activity activity, String url, String icon, String gameName) {
        if(activity != null) {
            Intent intent = new Intent(activity, GameWebViewActivity.class);
            intent.putExtra(WEBVIEW_URL, url);
            intent.putExtra(GAME_ICON, icon);
            intent.putExtra(GAME_NAME, gameName);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_webview);
        Intent intent = getIntent();
        mTitle = intent.getStringExtra(WEBVIEW_TITLE);
        mUrl = intent.getStringExtra(WEBVIEW_URL);
        mGameIcon = intent.getStringExtra(GAME_ICON);
        mGameName = intent.getStringExtra(GAME_NAME);


        mProgressWheel = (ProgressWheel)findViewById(R.id.progress_wheel);
        mLoadingView = (LoadingView)findViewById(R.id.loadingView);

        initTitleBar();
        initWebView();
    }

    @Override
    protected void snsShare(final String content) {
        super.snsShare(content);
        showShareView(content);
    }

    @Override
    protected void userInfo(final String callback) {
        super.userInfo(callback);
        try {
            Account account = getLoginAccount();
            BusinessControllers.getInstance().downloadPic(account, ImageDisplayer.getS100PicUrl(account.getAvatar()), new Listener<File>() {
                @Override
                public void onComplete(final Controller controller, final File result, final Object... otherResults) {
                    AsyncExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                Account account = getLoginAccount();
                                String name = account.getNickName();
                                String icon = ImageDisplayer.getS100PicUrl(account.getAvatar());

                                // The single-argument URLEncoder.encode uses the platform default
                                // charset.
                                jsonObject.put("name", URLEncoder.encode(name));
                                // The icon URL and its base64 image are added only when the sized
                                // avatar URL is non-empty.
                                if (!TextUtils.isEmpty(icon)) {
                                    jsonObject.put("icon", icon);
                                    Bitmap bm = null;
                                    try {
                                        bm = BitmapFactory.decodeFile(result.getAbsolutePath());
                                        if (bm != null) {
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            // Re-encodes the downloaded file as full-quality JPEG
                                            // so the page receives the image bytes inline.
                                            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                            IOUtils.closeQuietly(baos);
                                            String iconBase64 = Base64.encodeToString(baos.toByteArray(), 0);
                                            if(!TextUtils.isEmpty(iconBase64)) {
                                                jsonObject.put("base64Icon", iconBase64);
                                            }
                                        }
                                    } catch (Exception e) {
                                    } finally {
                                        // The bitmap is needed only for these bytes, so it is
                                        // recycled whether or not encoding succeeded.
                                        if (bm != null) {
                                            bm.recycle();
                                        }
                                    }
                                }
                                // Example: with callback "cb" the page runs
                                // cb({"name":...,"icon":...,"base64Icon":...}) as a javascript:
                                // URL.
                                final String call = "javascript:" + callback + "(" + jsonObject.toString() + ")";
                                MainThreadExecutor.getInstance().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWebview.loadUrl(call);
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

    private void initWebView(){
        mWebview = (WebView)findViewById(R.id.webView);

        mWebview.requestFocus();
        // Focus is requested on each touch down so fields in the page can take input; returning
        // false still lets the WebView handle the touch.
        mWebview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.requestFocus();
                }
                return false;
            }
        });

        mWebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // JavaScript is required both for the game and for the javascript: callbacks sent from
        // userInfo.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setSupportZoom(false);
        mWebview.getSettings().setBuiltInZoomControls(false);

        mWebview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are not handled in the WebView; the URL is handed to another app
                // through an intent.
                startActivity(IntentUtils.openLink(url));
            }
        });

        mWebview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs that the base class's executeCommand handles are not loaded; all others
                // load in this same WebView, and returning true keeps them from opening outside
                // it.
                if (!executeCommand(url)) {
                    view.loadUrl(url);
                }
                return true;
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressWheel.setVisibility(View.VISIBLE);
                // A new page clears any earlier failure view from the loading view.
                mLoadingView.setLoading(false);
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
                // The failure view is shown without a retry action.
                mLoadingView.setLoadFailVisibleNoTryAgain("您的网络不给力，请检查网络");
            }
        });

        mWebview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                // When the page reports that fixed not-found title, the game name is shown in its
                // place.
                title = "找不到网页".equals(title) ? mGameName : title;
                mTitleBar.setTitleView(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        mWebview.loadUrl(mUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous web page while there is one and closes the screen otherwise;
        // the key is consumed in both cases.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if (mWebview.canGoBack()) {
                mWebview.goBack();
            }else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
        try {
            if (mWebview != null) {
                // After the screen finishes, the WebView is pointed at an empty URL.
                mWebview.loadUrl("");
            }
        } catch (Exception e) {
        }
    }

    private  void initTitleBar(){
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void downloadPicAndShare(final String content, final int position){
        // Indexes 0, 3 and 4 pass a local picture path to share, so the game icon is downloaded to
        // a file first; the other indexes send the icon URL and need no file.
        if(position == 0 || position == 4 || position == 3){
            BusinessControllers.getInstance().downloadPic(getLoginAccount(), mGameIcon, new Listener<File>() {
                @Override
                public void onComplete(Controller controller, File result, Object... otherResults) {
                    super.onComplete(controller, result, otherResults);
                    share(content, result.getPath(), position);
                }
            });
        }else {
            share(content, null, position);
        }
    }

    private void showShareView(final String content) {
        ActionShareView shareView = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager())
                .setCancelableOnTouchOutside(true)
                .show();
        shareView.setActionShareListener(new ActionShareView.ActionShareListener() {
            @Override
            public void onItemClick(int position) {
                super.onItemClick(position);
                downloadPicAndShare(content, position);
            }
        });
    }

    private void share(final String content, final String picturePath, int shareType){
        // Nothing is shared when the game URL is empty; each index builds its share URL from mUrl
        // and its own source constant from WebUrlConfig.
        if(!TextUtils.isEmpty(mUrl)) {
            if (shareType == 0) {//新浪微博
                shareToWeibo(mGameName + "“" + content + "”" +" " + WebUrlConfig.getShareUrl(mUrl, WebUrlConfig.SHARE_FROM_WEIBO) + " @萌趣官方微博", picturePath);
            } else if (shareType == 1) {//QQ
                shareToQQ("我分享了萌趣的小游戏：" + mGameName, content, mGameIcon, WebUrlConfig.getShareUrl(mUrl,WebUrlConfig.SHARE_FROM_QQ),false);
            } else if (shareType == 2) {//QQ空间
                shareToQZone("", content, mGameIcon,  WebUrlConfig.getShareUrl(mUrl,WebUrlConfig.SHARE_FROM_QZONE),false);
            } else if (shareType == 3) {//微信
                shareToWechat(mGameName, content, picturePath, WebUrlConfig.getShareUrl(mUrl,WebUrlConfig.SHARE_FROM_WECHAT), 4);
            } else if (shareType == 4) {//朋友圈
                shareToWechatMoments(content, "", picturePath, WebUrlConfig.getShareUrl(mUrl,WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4);
            }
        }
    }
}
