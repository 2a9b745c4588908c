/*
 * Shows one article, fetched by the id from the launch intent, as a swipeable pager of pictures
 * with a page counter and a caption under it. onCreate finds the views, sets the listeners and
 * then calls initData. That listener passes the cached result and then the network result to
 * showNews. showNews stores the article in mNewsInfoBean, which the click handlers, the pager
 * adapter and the share path all read, and sets a fresh adapter. The collect and share buttons do
 * nothing until that field is set. Sharing runs from the share sheet's item index through
 * downloadPicAndShare, which fetches the cover picture first for some targets, and then into
 * share.
 */
package callara.client.android.petstar.ui.find.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.NewsInfoBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.NewsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetNewsInfoBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;

import java.io.File;

import org.valtarex.loadingview.LoadingView;

/**
 * A multi-picture article (showType 2): its pictures one per page with their text, and the same
 * collect and share actions as NewsWebViewActivity.
 */
public class MultipageNewsActivity extends PetstarActivity {

    private LoadingView mLoadingView;
    private ViewPager mViewPager;
    private TextView mPageNumView;
    private TextView mContentView;
    private ImageView mCollectView;

    /**
     * Article id from the launch intent. A value of 0 or less ends the activity in onCreate before
     * any view is set up.
     */
    private long mNewsId;
    /**
     * Null until the first cached or network result arrives. The click handlers check it, and the
     * adapter and share code assume it is set.
     */
    private NewsInfoBean mNewsInfoBean;

    /**
     * The id travels as the "id" extra that onCreate reads back. A null activity is ignored.
     */
    public static void launch(Activity activity, long id) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, MultipageNewsActivity.class).putExtra("id", id));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as -1, so the check below also catches a launch without an id.
        mNewsId = getIntent().getLongExtra("id", -1);
        if (mNewsId <= 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_multipage_news);
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView("详情");
        titleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mPageNumView = (TextView) findViewById(R.id.page_num);
        mContentView = (TextView) findViewById(R.id.content);
        mCollectView = (ImageView) findViewById(R.id.collect_icon);
        // The counter and caption follow the selected page. showNews also fills them once for the
        // current page after each adapter swap.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPageText(position);
            }
        });
        findViewById(R.id.share_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share sheet needs the loaded article's title, url and picture, so taps
                // before loading are ignored.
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
                // As in NewsWebViewActivity: the state flips at once, the answer is not waited for.
                if (mNewsInfoBean.isCollect == 1) {
                    mNewsInfoBean.isCollect = 0;
                    ToastUtils.show(BaseApplication.app, "取消收藏");
                    mCollectView.setBackgroundResource(R.drawable.collect_icon);
                    // 4 is passed as the collect type for both calls. The null listener means the
                    // result of cancelCollect and collect is not handled here.
                    UserController.getInstance().cancelCollect(getLoginAccount(), 4, mNewsInfoBean.newsId, null);
                } else {
                    mNewsInfoBean.isCollect = 1;
                    ToastUtils.show(BaseApplication.app, "收藏成功");
                    mCollectView.setBackgroundResource(R.drawable.collected_icon);
                    UserController.getInstance().collect(getLoginAccount(), 4, mNewsInfoBean.newsId, null);
                }
            }
        });
        // Called last, so the views and listeners it relies on are already in place.
        initData();
    }

    /**
     * Loads the article through NewsController. The listener may get a cached copy first and then
     * the network copy. Both go through showNews, so the later one replaces the earlier.
     */
    private void initData() {
        NewsController.getInstance().getNewsInfo(getLoginAccount(), mNewsId, new Listener<GetNewsInfoBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetNewsInfoBean result, Object... otherResults) {
                showNews(result.news);
            }

            @Override
            public void onCacheFail(Controller controller) {
                // No cached copy, so the loading state stays up until onComplete or onFail.
                mLoadingView.setLoading("正在载入中,请稍候...");
            }

            @Override
            public void onComplete(Controller controller, GetNewsInfoBean result, Object... otherResults) {
                showNews(result.news);
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                // Only a failure with nothing shown yet replaces the screen with a retry view, and
                // clicking it calls initData again. If a cached copy is already on screen, the
                // error is only toasted.
                if (mNewsInfoBean == null) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
                        @Override
                        public void onClickFailView() {
                            initData();
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        });
    }

    /**
     * Runs for each result. A new adapter is set each time so the pager rebuilds its pages from
     * the new pictureNews list, and the collect icon is reset from the server's isCollect value.
     */
    private void showNews(NewsInfoBean news) {
        mNewsInfoBean = news;
        mLoadingView.setLoading(false);
        mCollectView.setBackgroundResource(news.isCollect == 1 ? R.drawable.collected_icon : R.drawable.collect_icon);
        mViewPager.setAdapter(new PicturePagerAdapter());
        // Fills the caption for whatever page is current after the swap; that is page 0 on first
        // show.
        showPageText(mViewPager.getCurrentItem());
    }

    /**
     * Example: with 3 pictures, position 1 shows "2/3" and the second picture's text. When the
     * list is null or empty, position 0 fails the check, so the counter is cleared and the article
     * summary is shown instead.
     */
    private void showPageText(int position) {
        int count = mNewsInfoBean.pictureNews != null ? mNewsInfoBean.pictureNews.size() : 0;
        if (position < count) {
            mPageNumView.setText((position + 1) + "/" + count);
            mContentView.setText(mNewsInfoBean.pictureNews.get(position).content);
        } else {
            mPageNumView.setText("");
            mContentView.setText(mNewsInfoBean.summary);
        }
    }

    /**
     * The sheet reports the chosen target by its index, which downloadPicAndShare handles.
     */
    private void showShareView() {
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

    /** Weibo (0), WeChat (3) and Moments (4) need the picture as a local file. */
    private void downloadPicAndShare(final int position) {
        // These indexes get the local path of the downloaded cover picture, mNewsInfoBean.image.
        // Only onComplete is handled, so nothing is shared unless the download completes. Other
        // indexes get a null path and pass the image URL instead.
        if (position == 0 || position == 3 || position == 4) {
            BusinessControllers.getInstance().downloadPic(getLoginAccount(), mNewsInfoBean.image, new Listener<File>() {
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
     * Maps the share index to a target. 0 goes to shareToWeibo with text and the local picture, 1
     * to shareToQQ and 2 to shareToQZone with the image URL, and 3 and 4 to the two WeChat calls
     * with the local picture. Any other index does nothing. Each link comes from
     * WebUrlConfig.getShareUrl with a per-target source constant.
     */
    private void share(String picturePath, int position) {
        String title = mNewsInfoBean.title;
        String url = mNewsInfoBean.htmlUrl;
        if (position == 0) {
            shareToWeibo("【有宠咨询】" + title + " " + WebUrlConfig.getShareUrl(url, WebUrlConfig.SHARE_FROM_WEIBO), picturePath);
        } else if (position == 1) {
            shareToQQ(title, mNewsInfoBean.summary, mNewsInfoBean.image, WebUrlConfig.getShareUrl(url, WebUrlConfig.SHARE_FROM_QQ), false);
        } else if (position == 2) {
            shareToQZone("", title + "（来自有宠）", mNewsInfoBean.image, WebUrlConfig.getShareUrl(url, WebUrlConfig.SHARE_FROM_QZONE), false);
        } else if (position == 3) {
            shareToWechat(title, mNewsInfoBean.summary, picturePath, WebUrlConfig.getShareUrl(url, WebUrlConfig.SHARE_FROM_WECHAT), 4);
        } else if (position == 4) {
            shareToWechatMoments(title, "", picturePath, WebUrlConfig.getShareUrl(url, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4);
        }
    }

    /**
     * Pages read mNewsInfoBean when they are built, so the field must be set before this adapter
     * is attached, which showNews does.
     */
    private class PicturePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Uses the same count as showPageText, so the counter and the pages agree.
            return mNewsInfoBean.pictureNews != null ? mNewsInfoBean.pictureNews.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is one inflated image view. It is added to the container and returned as
            // its own key, which is why isViewFromObject compares identity and destroyItem removes
            // the object directly.
            SimpleDraweeView imageView = (SimpleDraweeView) LayoutInflater.from(getContext()).inflate(R.layout.multipage_news_page, container, false);
            // Loads the 640-size variant of the picture URL built by ImageDisplayer.
            imageView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS640PicUrl(mNewsInfoBean.pictureNews.get(position).image)));
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
