/*
 * Shows one news article in a WebView once its details have been fetched, and lets the user toggle
 * its collected state and share it. onCreate reads a positive id from the intent, wires the share
 * and collect buttons, and calls initData. The fetch callback stores mNewsInfoBean, which every
 * button handler checks before acting, and initWebView then loads the article's htmlUrl. Sharing
 * runs from showShareView through downloadPicAndShare to share, where the tapped sheet position
 * decides whether a local copy of the image is downloaded first. The back key and the title bar's
 * back button both step back through WebView history before they leave the activity.
 */
package callara.client.android.petstar.ui.find.news;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.pnikosis.materialishprogress.ProgressWheel;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.NewsInfoBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.NewsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetNewsInfoBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.WebViewActivity;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.android.IntentUtils;

import java.io.File;

import org.valtarex.loadingview.LoadingView;

public class NewsWebViewActivity extends WebViewActivity {

    /**
     * Puts the id under the "id" extra, which onCreate reads. A null activity is ignored, and
     * onCreate finishes at once unless the id is above zero.
     */
    public static void launch(Activity activity, long id) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, NewsWebViewActivity.class).putExtra("id", id));
        }
    }

    protected TitleBar mTitleBar;

    /**
     * Stays null until the news details arrive and initWebView runs, so canGoToBack checks it
     * before touching history.
     */
    protected WebView mWebview;

    private LoadingView mLoadingView;

    private ProgressWheel mProgressWheel;

    private long mNewsId;
    /**
     * Null until getNewsInfo returns a news object. The share and collect handlers do nothing
     * while it is null, and share reads image, title, summary and htmlUrl from it.
     */
    private NewsInfoBean mNewsInfoBean;
    private ImageView mCollectView;
    private View mShareView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_webview);
        initTitleBar();

        // A missing extra yields the default -1. A missing id and any id of zero or below both end
        // the activity before any other view lookup or request.
        mNewsId = getIntent().getLongExtra("id", -1);
        if (mNewsId <= 0) {
            finish();
            return;
        }

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mProgressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);

        mCollectView = (ImageView) findViewById(R.id.collect_icon);
        mShareView = findViewById(R.id.share_view);
        mShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNewsInfoBean != null) {
                    showShareView();
                }
            }
        });

        findViewById(R.id.collect_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNewsInfoBean == null) {
                    return;
                }
                // The toggle updates the flag, toast and icon at once, before the server call. The
                // listeners only call the base onComplete, so the request's result never changes
                // what is shown.
                if (mNewsInfoBean.isCollect == 1) {
                    mNewsInfoBean.isCollect = 0;
                    ToastUtils.show(BaseApplication.app, "取消收藏");
                    mCollectView.setBackgroundResource(R.drawable.collect_icon);
                    UserController.getInstance().cancelCollect(getLoginAccount(), 4, mNewsInfoBean.newsId, new Listener<Boolean>() {
                        @Override
                        public void onComplete(Controller controller, Boolean result, Object... otherResults) {
                            super.onComplete(controller, result, otherResults);
                        }
                    });
                } else {
                    mNewsInfoBean.isCollect = 1;
                    ToastUtils.show(BaseApplication.app, "收藏成功");
                    mCollectView.setBackgroundResource(R.drawable.collected_icon);
                    UserController.getInstance().collect(getLoginAccount(), 4, mNewsInfoBean.newsId, new Listener<Boolean>() {
                        @Override
                        public void onComplete(Controller controller, Boolean result, Object... otherResults) {
                            super.onComplete(controller, result, otherResults);
                        }
                    });
                }
            }
        });
        initData();
    }

    private void initData() {
        // The callback replaces mNewsInfoBean with result.news. Only a non-null news object leads
        // to loading the page and, when isCollect is 1, switching to the collected icon; otherwise
        // the icon from the layout stays.
        NewsController.getInstance().getNewsInfo(getLoginAccount(), mNewsId, new Listener<GetNewsInfoBean>() {
            @Override
            public void onComplete(Controller controller, GetNewsInfoBean result, Object... otherResults) {
                mNewsInfoBean = result.news;
                if (mNewsInfoBean != null) {
                    initWebView();
                    if (mNewsInfoBean.isCollect == 1) {
                        mCollectView.setBackgroundResource(R.drawable.collected_icon);
                    }
                }
            }
        });
    }

    private void showShareView() {
        // The sheet closes on an outside touch, and the tapped position is passed straight to
        // downloadPicAndShare.
        ActionShareView shareView = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager())
                .setCancelableOnTouchOutside(true)
                .show();
        shareView.setActionShareListener(new ActionShareView.ActionShareListener() {
            @Override
            public void onItemClick(int position) {
                downloadPicAndShare(position);
            }
        });
    }

    private void downloadPicAndShare(final int position) {
        // Positions 0, 3 and 4 share a local file, so the news image is downloaded first and its
        // path is handed to share when the download completes. Every other position calls share at
        // once with a null path.
        if (position == 0 || position == 4 || position == 3) {
            BusinessControllers.getInstance().downloadPic(getLoginAccount(), mNewsInfoBean.image, new Listener<File>() {
                @Override
                public void onStart(Controller controller) {
                    super.onStart(controller);
                }

                @Override
                public void onComplete(Controller controller, File result, Object... otherResults) {
                    share(result.getPath(), position);
                }
            });
        } else {
            share(null, position);
        }
    }

    /**
     * Each branch builds its link from WebUrlConfig.getShareUrl, using htmlUrl and a per-target
     * SHARE_FROM constant. Positions 1 and 2 pass the remote image URL, while 0, 3 and 4 pass
     * picturePath. Position 2 passes an empty first argument and a suffixed title, position 4
     * passes an empty description, and positions outside 0 to 4 do nothing.
     */
    private void share(String picturePath, int position) {
        String image = mNewsInfoBean.image;
        String title = mNewsInfoBean.title;
        String description = mNewsInfoBean.summary;
        // content is the title with a fixed prefix. It is used only for position 0, where the
        // share URL is appended after a space.
        String content = "【有宠咨询】" + mNewsInfoBean.title;
        if (position == 0) {
            shareToWeibo(content + " " + WebUrlConfig.getShareUrl(mNewsInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_WEIBO), picturePath);
        } else if (position == 1) {
            shareToQQ(title, description, image, WebUrlConfig.getShareUrl(mNewsInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_QQ), false);
        } else if (position == 2) {
            shareToQZone("", title + "（来自有宠）", image, WebUrlConfig.getShareUrl(mNewsInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_QZONE), false);
        } else if (position == 3) {
            shareToWechat(title, description, picturePath, WebUrlConfig.getShareUrl(mNewsInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_WECHAT), 4);
        } else if (position == 4) {
            shareToWechatMoments(title, "", picturePath, WebUrlConfig.getShareUrl(mNewsInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4);
        }
    }

    private void initWebView() {
        if (mNewsInfoBean != null) {
            mWebview = (WebView) findViewById(R.id.webView);
            mWebview.requestFocus();
            // Focus is requested on each touch-down, and false is returned so the event still
            // reaches the WebView's own touch handling.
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
            mWebview.getSettings().setJavaScriptEnabled(true);
            mWebview.getSettings().setSupportZoom(false);
            mWebview.getSettings().setBuiltInZoomControls(false);
            // Downloads started by the page are not saved by the WebView; the URL goes to whatever
            // activity IntentUtils.openLink's intent resolves to.
            mWebview.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    startActivity(IntentUtils.openLink(url));
                }
            });
            mWebview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (!executeCommand(url)) {
                        view.loadUrl(url);
                    }
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Every page load shows the progress wheel and clears the loading view.
                    // Finishing hides the wheel, and an error also hides it and shows a network
                    // failure message with no retry option.
                    mProgressWheel.setVisibility(View.VISIBLE);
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
                    mLoadingView.setLoadFailVisibleNoTryAgain("您的网络不给力，请检查网络");
                }
            });
            mWebview.loadUrl(mNewsInfoBean.htmlUrl);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When canGoToBack has stepped back one page, returning true consumes the key. Otherwise
        // the default handling runs, which leaves the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && canGoToBack()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Navigates as a side effect: it goes back one page and returns true only when the WebView
     * exists and has history. Before the page loads, mWebview is null and it returns false.
     */
    private boolean canGoToBack() {
        boolean canGoBack = false;
        if (mWebview != null && mWebview.canGoBack()) {
            mWebview.goBack();
            canGoBack = true;
        }
        return canGoBack;
    }

    protected void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setTitleView("详情");
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title bar's back button closes the activity only when there was no WebView
                // page to go back to.
                if (!canGoToBack()) {
                    finish();
                }
            }
        });
    }
}
