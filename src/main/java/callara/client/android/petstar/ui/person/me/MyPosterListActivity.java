/*
 * Lists the logged-in user's own help posts in a ListView with pull-to-refresh and automatic
 * load-more paging, and each row opens its post's detail screen. Pages of 20 are fetched through
 * UserController.getMyPosts. mPageNextNo holds the page to request next, and isLoading stops
 * load-more from firing again while a request is running. A refresh cancels the last request,
 * resets the page to zero and requests again. On success onComplete advances the page and turns
 * paging on or off by comparing the rows held against the server's total count. The last request
 * is also cancelled when the screen finishes.
 */
package callara.client.android.petstar.ui.person.me;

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

import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.PosterBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetMyPostsBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.find.help.ExpertHelpDetailActivity;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class MyPosterListActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private LayoutInflater mLayoutInflater;
    private PullToRefreshView mPullToRefreshView;
    private ListView mRecyclerView;
    private LoadingView mLoadingView;
    private LoadMoreView mLoadMoreView;
    private BaseAttacher mLoadMoreAttacher;

    /**
     * The most recent request, kept so that a refresh or finish can cancel it.
     */
    private Controller mLastController;

    /**
     * Set in onStart and cleared in onComplete or onFail; the load-more attacher reads it through
     * isLoading().
     */
    private boolean isLoading;
    private final PostersRecyclerAdapter mPostersRecyclerAdapter = new PostersRecyclerAdapter();
    private final List<PosterBean> mPosterBeans = new ArrayList<>();

    private final int mPageSize = 20;
    /**
     * The starting value of 1 is replaced with 0 by initData before the first request goes out.
     */
    private long mPageNextNo = 1;

    public static void launch(Activity activity) {
        if(activity != null) {
            activity.startActivity(new Intent(activity, MyPosterListActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_posters);
        mLayoutInflater = LayoutInflater.from(this);

        initTitleBar();

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });
        mRecyclerView = (ListView) findViewById(R.id.poster_recycler_view);
        mRecyclerView.setDividerHeight(0);
        mRecyclerView.addFooterView(mLoadMoreView);
        mRecyclerView.setAdapter(mPostersRecyclerAdapter);
        mRecyclerView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks on the load-more footer reach here too; for that position ListView's
                // wrapping adapter returns null as the item, and the null check below ignores it.
                if(position >= 0 || position < parent.getAdapter().getCount()) {
                    PosterBean posterBean = (PosterBean) parent.getAdapter().getItem(position);
                    if(posterBean != null) {
                        ExpertHelpBean expertHelpBean = posterBean.getExpertHelpBean();
                        if(expertHelpBean != null) {
                            ExpertHelpDetailActivity.launch(getActivity(), expertHelpBean.id);
                        }
                    }
                }
            }
        });
        // The attacher calls onLoadMore as the list nears its end. hasLoadedAllItems always
        // answers false, so paging stops only through setLoadMoreEnabled in the response handlers.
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
        // Starts loading the next page while 4 rows are still left to scroll.
        mLoadMoreAttacher.setLoadMoreOffset(4);
        // Pull-to-refresh stays off until the first load ends; onComplete and onFail turn it back
        // on.
        mPullToRefreshView.setEnabled(false);
        initData();
    }

    @Override
    public void finish() {
        super.finish();

        // Cancels the request still running when the screen closes.
        if(mLastController != null) {
            mLastController.cancelController();
        }
    }

    private void initData() {
        // Cancelling first means a slower earlier request cannot add its page after the restart.
        if(mLastController != null) {
            mLastController.cancelController();
        }
        mPageNextNo = 0;
        // A cached response is asked for only when no rows are shown yet; a refresh with rows
        // already listed goes straight to the network.
        loadData(mPosterBeans.isEmpty());
    }

    private void loadMoreData() {
        loadData(false);
    }

    private void loadData(boolean needCache) {
        mLastController = UserController.getInstance().getMyPosts(getLoginAccount(), needCache, mPageNextNo, mPageSize, new Listener<GetMyPostsBean>() {
            @Override
            public void onStart(Controller controller) {
                isLoading = true;

                // For the first page (0) the footer is hidden and the loading view or pull
                // indicator shows progress instead.
                if(mPageNextNo > 0) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, GetMyPostsBean result, Object... params) {
                if(getContext() != null) {
                    // A result for page 0 or 1 replaces the held rows; results for later pages are
                    // added to the end.
                    if(mPageNextNo <= 1) {
                        mPosterBeans.clear();
                        mPostersRecyclerAdapter.notifyDataSetInvalidated();
                    }

                    if(result.postList != null && !result.postList.isEmpty()) {
                        mPosterBeans.addAll(result.postList);
                        mPostersRecyclerAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                // The loading message is shown only for the first page; later pages use the
                // footer.
                if(mPageNextNo <= 0) {
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }

            @Override
            public void onComplete(Controller controller, GetMyPostsBean result, Object... params) {
                if(getContext() != null) {
                    if(mPageNextNo <= 1) {
                        mPosterBeans.clear();
                        mPostersRecyclerAdapter.notifyDataSetInvalidated();
                    }

                    if(result != null) {
                        if(result.postList != null && !result.postList.isEmpty()) {
                            mPosterBeans.addAll(result.postList);
                            mPostersRecyclerAdapter.notifyDataSetChanged();
                        }

                        if(result.postList != null && !result.postList.isEmpty()) {
                            // Example with count 45: after pages of 20 and 20, 40 < 45, so paging
                            // stays on and is restarted. After the third page, 45 >= 45, so paging
                            // turns off.
                            if(mPosterBeans.size() >= result.count) {
                                mLoadMoreAttacher.setLoadMoreEnabled(false);
                            } else {
                                mLoadMoreAttacher.setLoadMoreEnabled(true);
                                mLoadMoreAttacher.start();
                            }
                        } else {
                            // An empty or missing page list ends paging no matter what count says.
                            mLoadMoreAttacher.setLoadMoreEnabled(false);
                        }
                    }

                    if(!mPosterBeans.isEmpty()) {
                        mLoadingView.setLoading(false);
                    } else {
                        mLoadingView.setNoDataVisible("您还没有发布过求助哦~");
                    }

                    mLoadMoreView.noMoreText();
                    mPullToRefreshView.setEnabled(true);
                    mPullToRefreshView.setRefreshComplete();

                    // The page number advances only on success, so a failed page is requested
                    // again with the same number.
                    mPageNextNo++;
                    isLoading = false;
                }
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                if(getContext() != null) {
                    // With nothing on screen, the failure view appears and a tap on it restarts
                    // from page 0. Otherwise the rows stay and only a toast shows the error.
                    if (mPosterBeans.isEmpty()) {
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
                    // Paging is turned back on so that scrolling near the end retries the page
                    // that failed.
                    mLoadMoreAttacher.setLoadMoreEnabled(true);

                    isLoading = false;
                }
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("我的求助");
        mTitleBar.setRightViewIsGone();

        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Backed directly by mPosterBeans, so every change to that list must be followed by a notify
     * call.
     */
    private class PostersRecyclerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPosterBeans.size();
        }

        @Override
        public PosterBean getItem(int position) {
            return mPosterBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler works by position, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row view keeps its holder in its tag, so the findViewById lookups run only when
            // a view is first inflated.
            ExpertHelpPosterViewHolder holder;
            if(convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.my_poster_list_item_expert_help, null);
                holder = new ExpertHelpPosterViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ExpertHelpPosterViewHolder) convertView.getTag();
            }
            PosterBean posterBean = getItem(position);
            ExpertHelpBean expertHelpBean = posterBean.getExpertHelpBean();
            if(expertHelpBean != null) {
                holder.title.setText(expertHelpBean.title);
                holder.reviewNum.setText(String.valueOf(expertHelpBean.reviewCount));
                holder.time.setText(TimeUtils.timeFormat(expertHelpBean.createTime));
            }

            return convertView;
        }
    }

    private class ExpertHelpPosterViewHolder {
        public TextView title;
        public TextView reviewNum;
        public TextView time;

        public ExpertHelpPosterViewHolder(View itemView) {
            title = (TextView) itemView.findViewById(R.id.title);
            reviewNum = (TextView) itemView.findViewById(R.id.reviewnum);
            time = (TextView) itemView.findViewById(R.id.time);
        }
    }
}
