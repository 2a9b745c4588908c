/*
 * Shows a pull-to-refresh list of article rows built from news pushes, loaded page by page from
 * NewsController. initData resets the cursor mPageNextNo to 0 and calls loadData. Each result adds
 * pushes to mNewsMessageList, and addNewsMessages flattens all kept pushes into mNewsList and
 * mTimeList, which NewsAdapter reads by position. The time value returned with each page becomes
 * the next cursor. The Mugen attacher calls loadData(false) near the list end while isLoading is
 * false. mLastController holds the latest request so that a refresh or finish can cancel it.
 */
package callara.client.android.petstar.ui.find.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.bean.NewsInfoBean;
import callara.client.android.library.bean.NewsMessageBean;
import callara.client.android.library.controller.NewsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.NewsMessagesListBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

/**
 * The news pushes, newest first, paged by the server's time cursor like GameActivity. Each push
 * lists its articles; the first one carries the push time. A tap opens the article as a web page
 * (showType 1) or as pictures (showType 2).
 */
public class NewsActivity extends PetstarActivity {

    private PullToRefreshView mPullToRefreshView;
    private LoadingView mLoadingView;
    private LoadMoreView mLoadMoreView;
    private BaseAttacher mLoadMoreAttacher;
    private LayoutInflater mLayoutInflater;
    /**
     * Latest request from loadData, cancelled by initData and by finish.
     */
    private Controller mLastController;
    /**
     * Set in onStart and cleared in onComplete or onFail. Mugen reads it through isLoading.
     */
    private boolean isLoading;

    private final List<NewsMessageBean> mNewsMessageList = new ArrayList<>();
    /** The articles of mNewsMessageList in order, one row each. */
    private final List<NewsInfoBean> mNewsList = new ArrayList<>();
    /** The push time shown above a row, or 0 for rows after the first of their push. */
    private final List<Long> mTimeList = new ArrayList<>();
    private final NewsAdapter mAdapter = new NewsAdapter();

    /**
     * 0 asks for the first page; otherwise it holds the time value returned with the previous
     * page.
     */
    private long mPageNextNo;
    private final int mPageSize = 20;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, NewsActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        mLayoutInflater = LayoutInflater.from(this);
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView("资讯");
        titleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        ListView listView = (ListView) findViewById(R.id.recycler_view);
        // Added as a non-selectable footer, so a tap on it arrives with a position past the
        // article rows. The click handler filters that out by checking against mNewsList.size().
        listView.addFooterView(mLoadMoreView, null, false);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < mNewsList.size()) {
                    NewsInfoBean news = mNewsList.get(position);
                    // Articles with any other showType do nothing on tap.
                    if (news.showType == NewsInfoBean.SHOW_TYPE_HTML) {
                        NewsWebViewActivity.launch(getActivity(), news.newsId);
                    } else if (news.showType == NewsInfoBean.SHOW_TYPE_MULIT) {
                        MultipageNewsActivity.launch(getActivity(), news.newsId);
                    }
                }
            }
        });

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });
        // hasLoadedAllItems always returns false, so load-more is stopped instead through
        // setLoadMoreEnabled in onComplete.
        mLoadMoreAttacher = Mugen.with(listView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadData(false);
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }

            @Override
            public boolean hasLoadedAllItems() {
                return false;
            }
        });
        mLoadMoreAttacher.setLoadMoreOffset(4);
        // Refresh stays off until the first load ends; onComplete and onFail turn it on.
        mPullToRefreshView.setEnabled(false);
        initData();
    }

    @Override
    public void finish() {
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    /**
     * Resets to the first page and cancels any previous request first. The cache is asked for only
     * when no pushes are kept yet, so a pull refresh goes straight to the server.
     */
    private void initData() {
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mPageNextNo = 0;
        loadData(mNewsMessageList.isEmpty());
    }

    private void loadData(boolean needCache) {
        mLastController = NewsController.getInstance().getNewsMessageList(getLoginAccount(), needCache, mPageNextNo, mPageSize, new Listener<NewsMessagesListBean>() {
            @Override
            public void onStart(Controller controller) {
                isLoading = true;
                // A cursor above 0 means a later page, so the footer shows its loading text. The
                // first page uses the full-screen loading view instead.
                if (mPageNextNo > 0) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, NewsMessagesListBean result, Object... otherResults) {
                // A cached copy stands for the first page, so it replaces whatever pushes were
                // kept.
                mNewsMessageList.clear();
                addNewsMessages(result.newsMessages);
            }

            @Override
            public void onCacheFail(Controller controller) {
                mLoadingView.setLoading("正在载入中,请稍候...");
            }

            @Override
            public void onComplete(Controller controller, NewsMessagesListBean result, Object... otherResults) {
                // A cursor of 0 or 1 counts as the first page and drops the old pushes before the
                // new ones are added. Later pages append.
                if (mPageNextNo <= 1) {
                    mNewsMessageList.clear();
                }
                addNewsMessages(result.newsMessages);
                // Load-more stops when a page is empty or the kept pushes reach the server's
                // count. Example: with count 45 and pages of 20, it stays on after 20 and 40
                // pushes and turns off once the third page brings the total to 45. The count
                // compares pushes, not article rows.
                if (result.newsMessages.isEmpty() || mNewsMessageList.size() >= result.count) {
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                } else {
                    mLoadMoreAttacher.setLoadMoreEnabled(true);
                    mLoadMoreAttacher.start();
                }
                // The empty message depends on article rows, not pushes, since a push may have no
                // newsList.
                if (mNewsList.isEmpty()) {
                    mLoadingView.setNoDataVisible("还没有资讯噢");
                } else {
                    mLoadingView.setLoading(false);
                }
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setEnabled(true);
                mPullToRefreshView.setRefreshComplete();
                // The returned time becomes the cursor for the next loadData(false).
                mPageNextNo = result.time;
                isLoading = false;
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                // As on a first-load failure, the retry view appears only when no rows are shown;
                // otherwise the error is toasted and the list stays. Load-more is re-enabled, and
                // because mPageNextNo was not advanced, the next scroll retries the same cursor.
                if (mNewsList.isEmpty()) {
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
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setEnabled(true);
                mPullToRefreshView.setRefreshFail();
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                isLoading = false;
            }
        });
    }

    /** Adds the pushes and rebuilds the article rows from all kept pushes. */
    private void addNewsMessages(List<NewsMessageBean> newsMessages) {
        // Rebuilding from every kept push keeps mNewsList and mTimeList index-aligned with each
        // other and with the adapter positions.
        mNewsMessageList.addAll(newsMessages);
        mNewsList.clear();
        mTimeList.clear();
        for (NewsMessageBean newsMessage : mNewsMessageList) {
            if (newsMessage.newsList == null) {
                continue;
            }
            for (int i = 0; i < newsMessage.newsList.size(); i++) {
                mNewsList.add(newsMessage.newsList.get(i));
                // Example: a push with three articles adds the times [t, 0, 0], so only its first
                // row shows the time header.
                mTimeList.add(i == 0 ? newsMessage.time : 0L);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the two parallel lists by position; addNewsMessages gives them the same length.
     */
    private class NewsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mNewsList.size();
        }

        @Override
        public NewsInfoBean getItem(int position) {
            return mNewsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are refilled in full, including the time view's visibility, so a
            // header from an earlier row does not linger.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_news_list_item, parent, false);
            }
            NewsInfoBean news = getItem(position);
            long time = mTimeList.get(position);
            TextView timeView = (TextView) convertView.findViewById(R.id.time);
            timeView.setVisibility(time > 0 ? View.VISIBLE : View.GONE);
            timeView.setText(TimeUtils.timeFormatToChat(getContext(), time));
            ((SimpleDraweeView) convertView.findViewById(R.id.image)).setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(news.image)));
            ((TextView) convertView.findViewById(R.id.title)).setText(Html.fromHtml(news.title));
            ((TextView) convertView.findViewById(R.id.summary)).setText(Html.fromHtml(news.summary));
            return convertView;
        }
    }
}
