/*
 * Shows the logged-in user's score tasks in a ListView and opens a task's detail screen when a row
 * is tapped. Task data comes from ShopController in two ways. A status sync runs once the activity
 * is created and again on every SynTaskEvent. A load with cache callbacks runs on the first
 * initData call and on each event, and it drives the LoadingView's loading, empty and failure
 * states. Both paths replace the contents of the shared mScoreTaskBeans list and notify the inner
 * adapter, which renders rows straight from that list through cached view holders. The fragment
 * joins the common event bus when its view is created and leaves it when the view is destroyed.
 */
package callara.client.android.petstar.ui.find.shop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetScoreTaskListBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.event.SynTaskEvent;
import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class ScoreTaskFragment extends ClientFragment {

    /**
     * Holds the loading, no-data and retry states shown over the list; it is looked up in
     * onViewCreated, so callbacks that use it rely on the view having been created.
     */
    private LoadingView mLoadingView;

    /**
     * A plain ListView carrying one header view, so click positions from it are one higher than
     * indexes into mScoreTaskBeans.
     */
    private ListView mRecyclerView;
    /**
     * Inflater kept from onCreateView and reused by the adapter to inflate rows.
     */
    private LayoutInflater mLayoutInflater;
    /**
     * Single backing list for the adapter; every load callback clears and refills it in place
     * rather than replacing the reference, so the adapter always reads the current data.
     */
    private final List<ScoreTaskBean> mScoreTaskBeans = new ArrayList<>();

    private final ScoreTasksRecyclerAdapter mScoreTasksRecyclerAdapter = new ScoreTasksRecyclerAdapter();
    /**
     * Set on the first initData call so that later page selections do not trigger another load.
     */
    private boolean isInitData = false;

    public ScoreTaskFragment() {
    }

    /**
     * Takes no arguments; the pager adapter in ShopAccountActivity calls this for page 0.
     */
    public static ScoreTaskFragment newInstance() {
        ScoreTaskFragment fragment = new ScoreTaskFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        // Paired with the unregister in onDestroyView, so events are received only while this
        // fragment's view exists.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        // Inflated with a null parent, so the layout root's own layout params are not applied.
        return mLayoutInflater.inflate(R.layout.fragment_score_task, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (ListView) view.findViewById(R.id.recycler_view);

        // Thin empty header as top spacing for the list
        View headView = new View(getContext());
        // The height of 4 is in pixels, not dp.
        headView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4));
        mRecyclerView.addHeaderView(headView);

        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header was added before this call, so ListView wraps this adapter, and
        // parent.getAdapter() in the click handler returns the wrapper rather than this adapter.
        mRecyclerView.setAdapter(mScoreTasksRecyclerAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reading through the wrapping adapter handles the header offset: tapping the
                // header yields null instead of a task, and row 1 maps to mScoreTaskBeans index 0.
                ScoreTaskBean bean = (ScoreTaskBean) parent.getAdapter().getItem(position);
                if (bean == null) {
                    return;
                }
                // Task type 4 opens the invite-code detail screen with the whole bean; every other
                // type opens a web detail page whose URL carries the task id, progress, limit and
                // coin reward.
                if (bean.taskType == 4) {
                    ShopTaskDetailInvitecodeActivity.launch(getActivity(), bean);
                } else {
                    String url = WebUrlConfig.getShopTaskDetailUrl(bean.id, bean.finishCount, bean.limit, bean.coinCount);
                    ShopTaskDetailActivity.launch(getActivity(), bean.taskType, url);
                }
            }
        });
        // Initial status sync; this listener overrides only onComplete and does not touch
        // mLoadingView.
        ShopController.getInstance().syncUserTaskStatusList(getLoginAccount(), new Listener<GetScoreTaskListBean>() {
            @Override
            public void onComplete(Controller controller, GetScoreTaskListBean result, Object... otherResults) {
                // Replaces rather than appends, so repeated syncs never duplicate rows; a null
                // task list leaves the list empty.
                mScoreTaskBeans.clear();
                if (result.tasks != null) {
                    mScoreTaskBeans.addAll(result.tasks);
                }
                mScoreTasksRecyclerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Receives SynTaskEvent posts from the common event bus and starts both the cached load and a
     * fresh sync, each of which refills mScoreTaskBeans when it completes.
     */
    public void onEventMainThread(SynTaskEvent event) {
        refreshData();
        ShopController.getInstance().syncUserTaskStatusList(getLoginAccount(), new Listener<GetScoreTaskListBean>() {
            @Override
            public void onComplete(Controller controller, GetScoreTaskListBean result, Object... otherResults) {
                mScoreTaskBeans.clear();
                // Only a non-null task list triggers the adapter refresh; with null the list is
                // just cleared, and the empty-state branch below shows the no-data message.
                if (result.tasks != null) {
                    mScoreTaskBeans.addAll(result.tasks);
                    mScoreTasksRecyclerAdapter.notifyDataSetChanged();
                }

                if (!mScoreTaskBeans.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("没有任务");
                }
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                mLoadingView.setLoadFailVisible(error.getDetail());
                // Tapping the failure view reruns the cached load, not this sync.
                mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
                    @Override
                    public void onClickFailView() {
                        refreshData();
                    }
                });
            }
        });
    }

    /**
     * Called by ShopAccountActivity when this page is first shown or selected. The flag lets only
     * the first call count, and the load is skipped if the sync from onActivityCreated has already
     * filled the list.
     */
    public void initData() {
        if (!isInitData) {
            isInitData = true;
            if (mScoreTaskBeans.isEmpty()) {
                refreshData();
            }
        }
    }

    /**
     * Single entry point for reloading, used by initData, the event handler and both retry
     * listeners.
     */
    private void refreshData() {
        loadData();
    }

    /**
     * The cache callback fills the list and sets the loaded or empty state, onCacheFail shows the
     * loading message instead, and onFail shows the error detail with tap-to-retry.
     */
    private void loadData() {
        ShopController.getInstance().getUserTaskStatusList(getLoginAccount(), new Listener<GetScoreTaskListBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetScoreTaskListBean result, Object... otherResults) {
                super.onCacheComplete(controller, result, otherResults);
                // Skips the update when the fragment is no longer attached, since the callback can
                // arrive after the user has left the page.
                if (getContext() != null) {
                    mScoreTaskBeans.clear();
                    // Null and empty results both leave the list empty, which then selects the
                    // no-data state below.
                    if (result.tasks != null && !result.tasks.isEmpty()) {
                        mScoreTaskBeans.addAll(result.tasks);
                    }
                    mScoreTasksRecyclerAdapter.notifyDataSetChanged();

                    if (!mScoreTaskBeans.isEmpty()) {
                        mLoadingView.setLoading(false);
                    } else {
                        mLoadingView.setNoDataVisible("没有任务");
                    }
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                mLoadingView.setLoading("正在载入中,请稍候...");
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                mLoadingView.setLoadFailVisible(error.getDetail());
                mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {

                    @Override
                    public void onClickFailView() {
                        refreshData();
                    }
                });
            }
        });
    }

    private class ScoreTasksRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts tasks only; the ListView adds the header on top of this count.
            return mScoreTaskBeans.size();
        }

        @Override
        public ScoreTaskBean getItem(int position) {
            return mScoreTaskBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id passed to item clicks carries no meaning; clicks
            // look up the bean by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PetViewHolder holder;

            // Holder pattern: a fresh row is inflated and its child views are looked up once,
            // while a recycled row reuses the holder stored in its tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.score_task_list_item, null);
                holder = new PetViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PetViewHolder) convertView.getTag();
            }

            // Hides the divider on the last row only; for example, with 3 tasks, position 2 has no
            // line.
            if (position == getCount() - 1) {
                holder.line.setVisibility(View.GONE);
            } else {
                holder.line.setVisibility(View.VISIBLE);
            }

            ScoreTaskBean bean = mScoreTaskBeans.get(position);
            holder.icon.setImageURI(UriUtils.parseUri(bean.icon));
            holder.name.setText(bean.taskName);
            // Non-negative rewards get a plus sign: 5 shows "+5" and 0 shows "+0", while -3 shows
            // "-3" from its own minus sign.
            holder.score.setText(bean.coinCount >= 0 ? "+" + String.valueOf(bean.coinCount) : String.valueOf(bean.coinCount));

            // Progress shown as (done/limit); for example, 2 of 5 shows (2/5).
            holder.count.setText("(" + bean.finishCount + "/" + bean.limit + ")");

            // The completion badge appears only when the counts are exactly equal: 5/5 shows it
            // and 4/5 hides it. Both branches are needed because recycled rows keep their old
            // visibility.
            if (bean.finishCount == bean.limit) {
                holder.taskComplete.setVisibility(View.VISIBLE);
            } else {
                holder.taskComplete.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Caches a row's child views so that getView looks them up only once per inflated row.
     */
    private class PetViewHolder {

        public SimpleDraweeView icon;
        public ImageView taskComplete;
        public TextView name;
        public TextView score;
        public TextView count;
        public View line;

        public PetViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            taskComplete = (ImageView) view.findViewById(R.id.shop_task_complete);
            name = (TextView) view.findViewById(R.id.name);
            score = (TextView) view.findViewById(R.id.score);
            count = (TextView) view.findViewById(R.id.count);
            line = view.findViewById(R.id.line);
        }
    }

}
