/*
 * Shows a task's detail web page and, for some task types, a button that sends the user off to do
 * the task. The caller passes a numeric type and a URL. The type minus one indexes sButtonNames
 * and picks the click action. A ShopController query decides whether the button shows its action
 * label or a done-for-today label. Edit-address and add-pet are started for a result, and a
 * reported completion posts SynTaskEvent and closes this screen.
 */
package callara.client.android.petstar.ui.find.shop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;

import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.WebViewActivity;
import callara.client.android.petstar.ui.event.SynTaskEvent;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.person.me.EditReceiveAddressActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.petstar.ui.setting.invite.InviteFriendActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.android.IntentUtils;

import org.valtarex.loadingview.LoadingView;

public class ShopTaskDetailActivity extends WebViewActivity{
    /**
     * Request code for the two launches made for a result; onActivityResult acts only on results
     * carrying it.
     */
    private static final  int REQUEST_CODE_COMPLETE_TASK = 1209;
    private static final String[] sTaskNames = new String[]{"完善资料", "首次添加宠物", "每天登录", "使用邀请码", "邀请好友注册", "发布分享", "评论", "回帖", "点赞", "在线时长", "帖子加精", "分享被评为精选"};
    /**
     * Indexed by type minus one. An empty entry means no button, since the callback below makes
     * the button visible only for non-empty names.
     */
    private static final String[] sButtonNames = new String[]{"马上去完善", "马上去添加", "", "", "马上去邀请", "去发布分享", "去评论", "", "去点赞", "", "", ""};
    private int mType;
    private String mUrl;

    private LoadingView mLoadingView;
    private WebView mWebview;
    private TitleBar mTitleBar;
    private ProgressWheel mProgressWheel;
    private TextView mTaskButtonView;
    /**
     * Zero-based task position: type 1 gives 0. The -1 default for a missing type gives -2, which
     * fails the guard in onCreate.
     */
    private int mIndex;

    public static void launch(final Activity activity, long type ,String url){
        if(null != activity){
            // The type is put as a long and read back with getLongExtra, so both ends must keep
            // the long type.
            activity.startActivity(new Intent(activity, ShopTaskDetailActivity.class).putExtra("type", type).putExtra("url", url));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_task_detail);
        Intent intent = getIntent();
        mType = (int) intent.getLongExtra("type" ,-1L);
        mIndex = mType - 1;
        mUrl = intent.getStringExtra("url");


        // Without a non-negative index and a URL, nothing is bound or loaded. The index's upper
        // bound is only checked later, in the controller callback.
        if(mIndex >= 0 && !TextUtils.isEmpty(mUrl)){
            mTaskButtonView = findViewById(R.id.task_button);
            initTitleBar();
            initWebView();

            mLoadingView = findViewById(R.id.loadingView);
            mProgressWheel = findViewById(R.id.progress_wheel);

            mTaskButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Indexes 0 and 1 start screens for a result, so their completion returns
                    // through onActivityResult. Indexes 4, 5, 6 and 8 launch screens that do not
                    // report back. Indexes with an empty button name have no branch.
                    if(mIndex == 0){
                        EditReceiveAddressActivity.launchCompleteTask(getActivity(), REQUEST_CODE_COMPLETE_TASK);
                    }else if(mIndex == 1){
                        AddPetActivity.launchCompleteTask(getActivity(), REQUEST_CODE_COMPLETE_TASK);
                    }else if(mIndex == 4){
                        InviteFriendActivity.launch(getActivity());
                    }else if(mIndex == 5){
                        MainActivity.launchToHome(getActivity());
                    }else if(mIndex == 6){
                        MainActivity.launchToHome(getActivity());
                    }else if(mIndex == 8){
                        MainActivity.launchToHome(getActivity());
                    }
                }
            });

            // Only onCacheComplete is overridden, so the button is set up from that callback
            // alone. Example: type 6 with false shows the name at index 5, while with true it
            // shows the done label on the gray background.
            ShopController.getInstance().isFinishTask(getLoginAccount(), mType, new Listener<Boolean>(){
                @Override
                public void onCacheComplete(Controller controller, Boolean result, Object... others) {
                    if(mIndex >= 0 && mIndex < sButtonNames.length){
                        String buttonName = sButtonNames[mIndex];
                        if(!TextUtils.isEmpty(buttonName)){
                            mTaskButtonView.setVisibility(View.VISIBLE);
                            if(result){
                                mTaskButtonView.setText("当天任务已完成");
                                mTaskButtonView.setBackgroundResource(R.drawable.corners_shop_gray_background);
                            }else{
                                mTaskButtonView.setText(sButtonNames[mIndex]);
                            }

                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled return, or one without a true completeTask extra, leaves this screen open.
        if(REQUEST_CODE_COMPLETE_TASK == requestCode && RESULT_OK == resultCode && null != data && data.getBooleanExtra("completeTask", false)){
            EventBusUtil.getInstance().getCommonEventBus().post(new SynTaskEvent());
            finish();
        }
    }

    private void initWebView() {
        mWebview = (WebView) findViewById(R.id.webView);
        //重新获得焦点
        mWebview.requestFocus();
        // Takes focus on each press and returns false, so the WebView still handles the touch
        // itself.
        mWebview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.requestFocus();
                        break;
                }
                return false;
            }
        });
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setSupportZoom(false);
        mWebview.getSettings().setBuiltInZoomControls(false);

        // The WebView does not download the file itself; the URL is passed to IntentUtils.openLink
        // and the resulting Intent is started.
        mWebview.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                startActivity(IntentUtils.openLink(url));
            }
        });

        mWebview.setWebViewClient(new WebViewClient() {

            // Returning true marks the URL as handled, and no code here loads it, so links tapped
            // inside the page do not navigate.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The wheel shows from each page start until onPageFinished or onReceivedError
                // hides it.
                mProgressWheel.setVisibility(View.VISIBLE);
                mLoadingView.setLoading(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressWheel.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                mProgressWheel.setVisibility(View.GONE);
                // Load errors hide the wheel and hand a network-problem message to the loading
                // view.
                mLoadingView.setLoadFailVisibleNoTryAgain("您的网络不给力，请检查网络");
            }
        });

        mWebview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                mTitleBar.setTitleView(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress/*0-100*/) {
                super.onProgressChanged(view, newProgress);
            }
        });

        // Loading starts only after every client and listener is set, so the first page's
        // callbacks reach them.
        mWebview.loadUrl(mUrl);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
