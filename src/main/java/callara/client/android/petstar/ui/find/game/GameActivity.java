/*
 * Shows a paged list of games and opens the one tapped in GameWebViewActivity. Pages come from
 * FindController.getGameList, and the paging cursor mPageNextNo is replaced by the server's
 * result.time after each successful load. Pull-to-refresh and the failure view's retry both reset
 * the cursor through initData, and the Mugen attacher calls loadMoreData as the list nears its
 * end. All callbacks share mGameBeanList, which backs the adapter, and isLoading, which keeps
 * Mugen from asking for a page while one is pending. The last request is kept so it can be
 * cancelled before a refresh and when the screen finishes.
 */
package callara.client.android.petstar.ui.find.game;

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

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.GameBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.library.http.bean.GetGamesBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class GameActivity extends PetstarActivity {

    private TitleBar mTitleBar;

    private PullToRefreshView mPullToRefreshView;

    private LoadingView mLoadingView;

    private ListView mRecyclerView;

    private BaseAdapter mAdapter;

    private LoadMoreView mLoadMoreView;

    /**
     * Set true in onStart and false in onComplete or onFail; Mugen reads it through isLoading() so
     * a scroll cannot start a second request while one is running.
     */
    private boolean isLoading;

    private BaseAttacher mLoadMoreAttacher;

    private LayoutInflater mLayoutInflater;

    /**
     * Most recent request, cancelled before initData starts over and again in finish.
     */
    private Controller mLastController;

    private final List<GameBean> mGameBeanList = new ArrayList<>();

    /**
     * Paging cursor: zero or below means the first page, and the callbacks then replace the list
     * instead of appending to it. After each non-null result it takes result.time, so it is a
     * server-supplied position, not a page counter. The constructor's 1 never reaches a request,
     * because onCreate calls initData, which resets it to 0 first.
     */
    private long mPageNextNo;

    /**
     * Sent with every request as the number of games wanted per page.
     */
    private final int mPageSize;

    public GameActivity() {
        super();
        mAdapter = new GameAdapter();
        mPageSize = 20;
        mPageNextNo = 1;
    }

    /**
     * A null activity is ignored, so nothing is started.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, GameActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        mLayoutInflater = LayoutInflater.from(this);

        initTitleBar();

        // The footer starts hidden; onStart shows it only for pages after the first.
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mRecyclerView = (ListView) findViewById(R.id.recycler_view);
        mRecyclerView.addFooterView(mLoadMoreView);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions come from the list's own adapter, which includes the footer row; the
                // footer was added with no data, so its item is null and the null check below
                // skips taps on it.
                if (position >= 0 || position < parent.getAdapter().getCount()) {
                    GameBean gameBean = (GameBean) parent.getAdapter().getItem(position);
                    if(gameBean != null) {
                        HashMap<String, String> par = new HashMap<>();
                        par.put("gameid", "" + gameBean.id);
                        // Analytics event carrying the game id under the "gameid" key, posted on
                        // the shared event bus.
                        EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "explore_games", par));

                        // The icon and name are passed separately from the built URL because the
                        // web screen uses them for sharing and as a fallback title.
                        GameWebViewActivity.launch(getActivity(), WebUrlConfig.getGameUrl(gameBean.url, gameBean.name, gameBean.icon),gameBean.icon, gameBean.name);
                    }
                }
            }
        });

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads from the first page through the same path as the initial load.
                initData();
            }
        });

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
                // Never reports the end of the list; stopping is done instead through
                // setLoadMoreEnabled in the load callbacks.
                return false;
            }
        });
        mLoadMoreAttacher.setLoadMoreOffset(4);
        // Pull-to-refresh stays off until the first load ends; both onComplete and onFail turn it
        // on.
        mPullToRefreshView.setEnabled(false);
        initData();
    }

    @Override
    public void finish() {
        super.finish();
        // Stops the pending request once the screen is leaving.
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    private void initData() {
        if (mLastController != null) {
            mLastController.cancelController();
        }
        // Resetting the cursor makes the callbacks treat the coming result as page one and clear
        // the list.
        mPageNextNo = 0;
        // Cached data is requested only when nothing is shown yet; a refresh over existing rows
        // passes false.
        if (mGameBeanList.isEmpty()) {
            loadData(true);
        } else {
            loadData(false);
        }
    }

    private void loadMoreData() {
        loadData(false);
    }

    /**
     * The listener reads mPageNextNo again inside each callback; it still holds the requested
     * cursor until onComplete overwrites it near its end.
     */
    private void loadData(boolean needCache) {
        mLastController = FindController.getInstance().getGameList(getLoginAccount(), needCache,
                mPageNextNo, mPageSize,
                new Listener<GetGamesBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        isLoading = true;
                        // Later pages show the footer with its loading text; the first page hides
                        // it, since the full loading view covers that case.
                        if (mPageNextNo > 0) {
                            mLoadMoreView.setVisibility(View.VISIBLE);
                            mLoadMoreView.loadMoreText();
                        } else {
                            mLoadMoreView.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void onCacheComplete(Controller controller, GetGamesBean result, Object... otherResults) {
                        if (getContext() != null) {
                            // For the first page a cached result replaces the list; when the
                            // network result arrives the list is cleared again, so cached rows
                            // never stay next to fresh ones.
                            if (mPageNextNo <= 0) {
                                mGameBeanList.clear();
                                mAdapter.notifyDataSetInvalidated();
                            }
                            if (result.games != null && !result.games.isEmpty()) {
                                mGameBeanList.addAll(result.games);
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onCacheFail(Controller controller) {
                        // The full-screen loading message appears only when the first page has no
                        // cache to show.
                        if (mPageNextNo <= 0) {
                            mLoadingView.setLoading("正在载入中,请稍候...");
                        }
                    }

                    @Override
                    public void onComplete(Controller controller, GetGamesBean result, Object... otherResults) {
                        if (getContext() != null) {
                            if (mPageNextNo <= 0) {
                                mGameBeanList.clear();
                                mAdapter.notifyDataSetInvalidated();
                            }
                            if (result != null) {
                                if (result.games != null && !result.games.isEmpty()){
                                    mGameBeanList.addAll(result.games);
                                    mAdapter.notifyDataSetChanged();

                                }
                                if (result.games != null && !result.games.isEmpty()) {
                                    // Example: with result.count 45, two pages give 40 rows, which
                                    // is under 45, so load-more is enabled and restarted; a third
                                    // page of 5 gives 45, which meets the count and disables it.
                                    if (mGameBeanList.size() >= result.count) {
                                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                                    } else {
                                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                                        mLoadMoreAttacher.start();
                                    }
                                } else {
                                    // An empty page also ends paging, whatever count says.
                                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                                }
                            }

                            // Either hides the loading view or, with no rows at all, shows the
                            // no-data message.
                            if (!mGameBeanList.isEmpty()) {
                                mLoadingView.setLoading(false);
                            } else {
                                mLoadingView.setNoDataVisible("还没有游戏噢");
                            }
                            mLoadMoreView.noMoreText();
                            mPullToRefreshView.setEnabled(true);
                            mPullToRefreshView.setRefreshComplete();
                            if (result != null) {
                                // The cursor moves only on a non-null result, so a null result
                                // leaves the next request on the same position.
                                mPageNextNo = result.time;
                            }
                            isLoading = false;
                        }
                    }

                    @Override
                    public void onFail(Controller controller, ClientException error) {
                        if (getContext() != null) {
                            // With nothing on screen the error fills the loading view, and tapping
                            // it retries from the first page; with rows already shown the error is
                            // only a toast.
                            if (mGameBeanList.isEmpty()) {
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
                            // Load-more is turned back on after a failure so further scrolling can
                            // retry the same cursor.
                            mLoadMoreAttacher.setLoadMoreEnabled(true);
                        }
                    }
                });
    }

    private  void initTitleBar(){
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("游戏");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private class GameViewHolder {
        public SimpleDraweeView icon;
        public TextView name;
        public TextView introduce;
        public View line;

        public GameViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            introduce = (TextView) view.findViewById(R.id.introduce);
            line = view.findViewById(R.id.line);
        }
    }

    /**
     * Reads mGameBeanList directly, so every change to that list must be followed by a notify
     * call, as the load callbacks do.
     */
    private class GameAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mGameBeanList.size();
        }

        @Override
        public GameBean getItem(int i) {
            return mGameBeanList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            GameViewHolder holder;
            // New rows inflate the item layout and keep their views in a holder tag; recycled rows
            // reuse that holder instead of looking the views up again.
            if(convertView == null){
                convertView = mLayoutInflater.inflate(R.layout.activity_game_list_item, null);
                holder = new GameViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (GameViewHolder)convertView.getTag();
            }

            GameBean gameBean = mGameBeanList.get(i);

            // The icon URL is first turned into its sized variant by getS100PicUrl before being
            // parsed into a Uri.
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(gameBean.icon)));
            holder.name.setText(gameBean.name);
            holder.introduce.setText(gameBean.introduce);

            // The divider is hidden on the last row only, so no line is drawn below the final
            // game.
            if(i == mGameBeanList.size() - 1){
                holder.line.setVisibility(View.GONE);
            } else {
                holder.line.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
}
