/*
 * Shows a paged list of apps fetched through FindController and lets the user download or open
 * each one. onCreate builds the list with a load-more footer, pull-to-refresh and a Mugen scroll
 * attacher, then calls initData. initData resets the page cursor and calls loadData, which asks
 * for cache only when the list is empty; loadMoreData keeps the current cursor. The Listener
 * callbacks fill mAppBeanList, which AppAdapter reads directly, and store result.time as the next
 * cursor. isLoading and mLastController track the request in flight, so Mugen skips duplicate
 * loads and finish can cancel it.
 */
package callara.client.android.petstar.ui.find.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.AppBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetAppsBean;
import callara.client.android.petstar.DLService;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class AppActivity extends PetstarActivity {
    private Account mAccount;

    //列表
    private TitleBar mTitleBar;
    private PullToRefreshView mPullToRefreshView;
    private ListView mRecyclerView;

    /**
     * Backing list for AppAdapter. It is cleared and refilled when the cursor is 0 and appended to
     * on later pages.
     */
    private final List<AppBean> mAppBeanList = new ArrayList<>();
    private final AppAdapter mAdapter = new AppAdapter();

    private BaseAttacher mLoadMoreAttacher;
    private LayoutInflater mLayoutInflater;
    private LoadMoreView mLoadMoreView;

    //数据加载控制器
    private Controller mLastController;

    /**
     * True from onStart until onComplete or onFail. Mugen reads it through isLoading() and won't
     * trigger another page while it is set.
     */
    private boolean isLoading;
    private final int mPageSize;
    /**
     * Cursor sent with each request. 0 means the first page; after each success it takes
     * result.time from the response rather than a page count.
     */
    private long mPageNextNo = 0;

    private LoadingView mLoadingView;

    public AppActivity() {
        mPageSize = 20;
    }

    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, AppActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);

        mLayoutInflater = LayoutInflater.from(this);
        mAccount = getLoginAccount();

        initTitleBar();

        // Footer shown under the list while later pages load; it starts hidden.
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mRecyclerView = (ListView) findViewById(R.id.recycler_view);
        // The footer is added before setAdapter, which older ListView versions require.
        mRecyclerView.addFooterView(mLoadMoreView);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 || position < parent.getAdapter().getCount()) {
                    final AppBean bean = (AppBean) parent.getAdapter().getItem(position);
                    if (bean != null) {
                        // downloadType 1 queues the url with DLService for download. Any other
                        // value opens the url in the in-app web view, titled with the app name.
                        if (bean.downloadType == 1) {
                            ToastUtils.show(getContext(), "加入下载队列,马上开始下载");
                            DLService.notificationForDLAPK(getContext(), bean.url);
                        } else {
                            // 进入web
                            PublicWebViewActivity.launch(getActivity(), bean.url, bean.name);
                        }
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

        // Mugen calls onLoadMore as scrolling nears the end. hasLoadedAllItems always returns
        // false, so the callbacks stop paging through setLoadMoreEnabled instead.
        mLoadMoreAttacher = Mugen.with(mRecyclerView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadMoreData();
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

        // Passes an offset of 4 to Mugen for how near the end loading begins.
        mLoadMoreAttacher.setLoadMoreOffset(4);

        // Refresh stays off until the first request completes or fails, so a pull can't start a
        // second load during the first one.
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
     * Cancels any request in flight before resetting the cursor to 0, so a stale page can't be
     * appended after the reset. Cache is asked for only while nothing is shown; refreshing a
     * filled list goes to the network with needCache false.
     */
    private void initData() {
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mPageNextNo = 0;
        if (mAppBeanList.isEmpty()) {
            loadData(true);
        } else {
            loadData(false);
        }
    }

    private void loadMoreData() {
        loadData(false);
    }

    /**
     * Starts a request at mPageNextNo with page size mPageSize and keeps its Controller in
     * mLastController, which initData and finish use to cancel it.
     */
    private void loadData(boolean needCache) {
        mLastController = FindController.getInstance().getAppList(mAccount, needCache, mPageNextNo, mPageSize, new Listener<GetAppsBean>() {

            @Override
            public void onStart(Controller controller) {
                isLoading = true;
                // The footer is shown only for pages after the first, when the cursor is above 0.
                if (mPageNextNo > 0) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, GetAppsBean result, Object... otherResults) {
                if (getContext() != null) {
                    // A cursor of 0 marks the first page, so old items are dropped before the
                    // cached ones are added.
                    if (mPageNextNo <= 0) {
                        mAppBeanList.clear();
                        mAdapter.notifyDataSetInvalidated();
                    }
                    if (result.apps != null && !result.apps.isEmpty()) {
                        mAppBeanList.addAll(result.apps);
                        mAdapter.notifyDataSetChanged();
                    }

                    //本地缓存不收加载更多
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                // The loading text appears only when the cache had nothing for the first page.
                if (mPageNextNo <= 0) {
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }

            @Override
            public void onComplete(Controller controller, GetAppsBean result, Object... otherResults) {
                if (getContext() != null) {
                    if (mPageNextNo <= 0) {
                        mAppBeanList.clear();
                        mAdapter.notifyDataSetInvalidated();
                    }
                    if (result != null) {
                        if (result.apps != null && !result.apps.isEmpty()) {
                            mAppBeanList.addAll(result.apps);
                            mAdapter.notifyDataSetChanged();
                        }

                        // Load-more stays on only while the list holds fewer items than
                        // result.count. With count 45 and 40 loaded it is enabled and Mugen
                        // restarts; with 45 loaded, or an empty page, it is turned off.
                        if (result.apps != null && !result.apps.isEmpty()) {
                            if (mAppBeanList.size() >= result.count) {
                                mLoadMoreAttacher.setLoadMoreEnabled(false);
                            } else {
                                mLoadMoreAttacher.setLoadMoreEnabled(true);
                                mLoadMoreAttacher.start();
                            }
                        } else {
                            mLoadMoreAttacher.setLoadMoreEnabled(false);
                        }
                    }

                    // An empty list after a successful reply shows the no-data message in place of
                    // the list.
                    if (!mAppBeanList.isEmpty()) {
                        mLoadingView.setLoading(false);
                    } else {
                        mLoadingView.setNoDataVisible("没有推荐的应用噢");
                    }
                    mLoadMoreView.noMoreText();
                    mPullToRefreshView.setEnabled(true);
                    mPullToRefreshView.setRefreshComplete();
                    if (result != null) {
                        // The cursor advances only on a non-null result; the next loadMoreData
                        // sends this time value.
                        mPageNextNo = result.time;
                    }
                    isLoading = false;
                }
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                if (getContext() != null) {
                    // With nothing on screen, the failure shows in the LoadingView, and tapping it
                    // reruns initData. Otherwise the existing list stays and a toast shows the
                    // error.
                    if (mAppBeanList.isEmpty()) {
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
                    isLoading = false;
                    // Load-more is turned back on so further scrolling retries the same cursor,
                    // which onFail leaves unchanged.
                    mLoadMoreAttacher.setLoadMoreEnabled(true);
                }
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("好玩的应用");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Holds the four row views, looked up once for each inflated row.
     */
    private class AppViewHolder {
        public SimpleDraweeView icon;
        public TextView name;
        public TextView introduce;
        public View line;

        public AppViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            introduce = (TextView) view.findViewById(R.id.introduce);
            line = view.findViewById(R.id.line);
        }
    }

    /**
     * Reads mAppBeanList directly, so every change to that list must be followed by
     * notifyDataSetChanged or notifyDataSetInvalidated.
     */
    private class AppAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAppBeanList.size();
        }

        @Override
        public AppBean getItem(int position) {
            return mAppBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppViewHolder holder;
            // A new row is inflated and its holder stored as the view's tag; recycled rows reuse
            // that holder.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_app_list_item, null);
                holder = new AppViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (AppViewHolder) convertView.getTag();
            }

            AppBean bean = getItem(position);

            // The icon url goes through ImageDisplayer.getS100PicUrl before it is parsed into a
            // Uri for the drawee view.
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(bean.icon)));
            holder.name.setText(bean.name);
            holder.introduce.setText(bean.introduce);

            // The divider is hidden on the last row only; with 5 apps, position 4 has no line.
            if (position == mAppBeanList.size() - 1) {
                holder.line.setVisibility(View.GONE);
            } else {
                holder.line.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }
}
