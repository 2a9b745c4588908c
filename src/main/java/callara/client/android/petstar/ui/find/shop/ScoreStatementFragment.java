/*
 * Shows the logged-in account's score history as a paged ListView grouped by day. Pages fetched
 * through ShopController collect in mUserCoinListHttp. setListviewBean turns that into
 * mUserCoinListLocal by inserting divider beans and tagging each entry with timeline and
 * background types, and ScoreStatementAdapter renders the result. Loads start from initData, a
 * SynTaskEvent, a retry tap or the load-more attacher; each new request cancels the previous one,
 * and mPageNextNo carries the page cursor between requests. The listener uses the views from
 * onViewCreated and the attacher from onActivityCreated, so requests must not finish before both
 * have run.
 */
package callara.client.android.petstar.ui.find.shop;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.UserCoinHistoryBean;
import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetUserCoinHistoryListBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.event.SynTaskEvent;
import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class ScoreStatementFragment extends ClientFragment {
    private LayoutInflater mLayoutInflater;
    private ListView mRecyclerView;

    private BaseAttacher mLoadMoreAttacher;
    private LoadingView mLoadingView;
    private LoadMoreView mLoadMoreView;
    /**
     * Handle of the latest request; loadData cancels it before issuing another, and onDestroy
     * cancels it when the fragment goes away.
     */
    private Controller mLastController;

    /**
     * Set in onStart and cleared in onComplete or onFail; handed to the load-more attacher through
     * isLoading().
     */
    private boolean isLoading;
    private final ScoreStatementAdapter mScoreStatementAdapter = new ScoreStatementAdapter();
    /**
     * Raw entries gathered across pages in server order; the only input setListviewBean rebuilds
     * the display list from.
     */
    private final List<UserCoinHistoryBean> mUserCoinListHttp = new ArrayList<>();

    /**
     * List the adapter reads: the same bean objects as mUserCoinListHttp, plus divider beans
     * inserted between days.
     */
    private final List<UserCoinHistoryBean> mUserCoinListLocal = new ArrayList<>();
    /**
     * Page cursor sent with each request: reset to 0 for a fresh load, then replaced by
     * result.time after each successful response.
     */
    private long mPageNextNo = 1;
    private final int mPageSize = 20;

    public ScoreStatementFragment() {

    }

    public static ScoreStatementFragment newInstance() {
        ScoreStatementFragment fragment = new ScoreStatementFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept because onViewCreated and the adapter inflate the header and row layouts with it.
        mLayoutInflater = inflater;
        // Paired with the unregister in onDestroyView, so SynTaskEvent reloads arrive only while
        // the view exists.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        View contentView = mLayoutInflater.inflate(R.layout.fragment_score_statement, null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingView = (LoadingView)view.findViewById(R.id.loadingView);
        mRecyclerView = (ListView) view.findViewById(R.id.recycler_view);

        // Header and both footers are added before setAdapter; older ListView versions reject
        // addHeaderView once an adapter is set.
        View headView = mLayoutInflater.inflate(R.layout.score_statement_list_headview, null);
        mRecyclerView.addHeaderView(headView);

        // Bare 17dp spacer at the list bottom, placed above the load-more footer.
        View foodView = new View(getContext());
        foodView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenUtils.dp2px(getContext(), 17)));
        mRecyclerView.addFooterView(foodView);
        mLoadMoreView = new LoadMoreView(getContext());
        // Stays hidden until a request starts with mPageNextNo above 0.
        mLoadMoreView.setVisibility(View.GONE);
        mRecyclerView.addFooterView(mLoadMoreView);
        mRecyclerView.setAdapter(mScoreStatementAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The attacher calls loadMoreData while isLoading is false. hasLoadedAllItems always
        // answers false, so the end of the data is signalled only through
        // setLoadMoreEnabled(false) in onComplete.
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
        mLoadMoreAttacher.setLoadMoreOffset(4);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }
    /**
     * Guards initData so the first load runs at most once per fragment instance.
     */
    private boolean isInitData = false;

    /**
     * Public entry point for the first load; repeat calls do nothing, and nothing is fetched if
     * entries are already held.
     */
    public void initData() {
        if (!isInitData) {
            isInitData = true;
            if (mUserCoinListHttp.isEmpty()) {
                refreshData();
            }
        }
    }

    /**
     * Runs when a SynTaskEvent is posted on the event bus: restarts from cursor 0 and asks for
     * network data without cache.
     */
    public void onEventMainThread(SynTaskEvent event) {
        mPageNextNo = 0;
        loadData(false);
    }

    /**
     * Restarts from cursor 0; cached data is only requested while nothing is held yet.
     */
    private void refreshData() {
        mPageNextNo = 0;
        if (mUserCoinListHttp.isEmpty()) {
            loadData(true);
        } else {
            loadData(false);
        }
    }

    /**
     * Continues from the cursor that the last onComplete stored from result.time.
     */
    private void loadMoreData() {
        loadData(true);
    }

    /**
     * needCache is passed to ShopController. The cached answer comes back through onCacheComplete
     * or onCacheFail and the network answer through onComplete or onFail.
     */
    private void loadData(boolean needCache) {
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mLastController = ShopController.getInstance().getUserScoreStatements(
                getLoginAccount(),
                mPageNextNo,
                mPageSize,
                needCache, new Listener<GetUserCoinHistoryListBean>() {
                    @Override
                    public void onStart(Controller controller) {

                        // Each callback checks getContext() first so no view is touched once the
                        // fragment is detached.
                        if (getContext() != null) {
                            isLoading = true;
                            // Cursor 0 is a fresh load and hides the footer; any other value is a
                            // load-more and shows the footer's loading text.
                            if (mPageNextNo > 0) {
                                mLoadMoreView.setVisibility(View.VISIBLE);
                                mLoadMoreView.loadMoreText();
                            } else {
                                mLoadMoreView.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onCacheComplete(Controller controller, GetUserCoinHistoryListBean result, Object... otherResults) {
                        if (getContext() != null) {
                            // A cursor of 0 or 1 counts as a first page, so the held entries are
                            // dropped before adding; any later cursor appends instead.
                            if (mPageNextNo <= 1) {
                                mUserCoinListHttp.clear();
                                mScoreStatementAdapter.notifyDataSetInvalidated();
                            }
                            // setListviewBean is only reached after a non-empty page was added,
                            // which keeps its input list non-empty.
                            if (result.coinHistoryList != null && !result.coinHistoryList.isEmpty()) {
                                mUserCoinListHttp.addAll(result.coinHistoryList);
                                setListviewBean(mUserCoinListHttp);
                                mScoreStatementAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onCacheFail(Controller controller) {
                        // A first page with no cache shows the full-screen loading message until
                        // the network answers.
                        if (mPageNextNo <= 0) {
                            mLoadingView.setLoading("正在载入中,请稍候...");
                        }
                    }

                    @Override
                    public void onComplete(Controller controller, GetUserCoinHistoryListBean result, Object... otherResults) {
                        if (getContext() != null) {
                            if (mPageNextNo <= 1) {
                                mUserCoinListHttp.clear();
                                mScoreStatementAdapter.notifyDataSetInvalidated();
                            }

                            if (result != null) {
                                if (result.coinHistoryList != null && !result.coinHistoryList.isEmpty()) {
                                    mUserCoinListHttp.addAll(result.coinHistoryList);
                                    setListviewBean(mUserCoinListHttp);
                                    mScoreStatementAdapter.notifyDataSetChanged();
                                }

                                // Load-more stays on only while fewer entries are held than
                                // result.count; an empty page ends it. Example: count 45 with 20
                                // held enables and starts the attacher, while 45 held disables it.
                                if (result.coinHistoryList == null || result.coinHistoryList.isEmpty()) {
                                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                                } else {
                                    if (mUserCoinListHttp.size() >= result.count) {
                                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                                    } else {
                                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                                        mLoadMoreAttacher.start();
                                    }
                                }
                            }

                            // The full-screen loading view closes when anything is held; otherwise
                            // it switches to its no-data state.
                            if (!mUserCoinListHttp.isEmpty()) {
                                mLoadingView.setLoading(false);
                            } else {
                                mLoadingView.setNoDataVisible("没有数据噢");
                            }

                            mLoadMoreView.noMoreText();
                            if (result != null) {
                                // The response's time field becomes the cursor for the next
                                // load-more request.
                                mPageNextNo = result.time;
                            }
                            isLoading = false;
                        }
                    }

                    @Override
                    public void onFail(Controller controller, ClientException error) {
                        if (getContext() != null) {
                            // With nothing held, the error goes to the full-screen view, whose tap
                            // runs refreshData; otherwise the list stays and a toast shows the
                            // error.
                            if (mUserCoinListHttp.isEmpty()) {
                                mLoadingView.setLoadFailVisible(error.getDetail());
                                mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
                                    @Override
                                    public void onClickFailView() {
                                        refreshData();
                                    }
                                });
                            } else {
                                ToastUtils.show(getContext(), error.getDetail());
                            }

                            mLoadMoreView.noMoreText();
                            isLoading = false;
                            // Re-enabled so that reaching the list end can retry the failed page.
                            mLoadMoreAttacher.setLoadMoreEnabled(true);
                            ToastUtils.show(getContext(), error.getDetail());
                        }
                    }
                });
    }

    // Groups the entries by day: inserts a divider between days and sets the timeline and background type of each entry
    private void setListviewBean(List<UserCoinHistoryBean> userCoinHistoryBeanList) {
        // Rebuilds mUserCoinListLocal from scratch and writes timelineTpye, backgroundType and
        // isHaveLine onto the beans themselves. timelineTpye is 1 for the first entry, 2 for a
        // later entry of the same day, 3 for the first entry of a later day and 4 for a
        // single-entry day at the end. backgroundType picks top (1), middle (2), bottom (3) or
        // single (4) in getView.
        String lalsDate = "";
        UserCoinHistoryBean lastBean = null;
        mUserCoinListLocal.clear();
        // Entries in the day being built; decides whether that day's last entry is closed as
        // bottom (3) or single (4).
        int count = 0;
        for (int i = 0; i < userCoinHistoryBeanList.size(); i++) {
            UserCoinHistoryBean bean = userCoinHistoryBeanList.get(i);
            // lalsDate starts empty, so the new-day branch below cannot fire for the first entry;
            // it opens the first day here.
            if (i == 0) {
                bean.timelineTpye = 1;
                bean.backgroundType = 1;
                mUserCoinListLocal.add(bean);
                count++;
            }
            String date = TimeUtils.timeFormat3(bean.date);
            // Same day as the previous entry: a continuation row with a separator line and middle
            // background.
            if (lalsDate.equals(date)) {
                bean.isHaveLine = true;
                bean.timelineTpye = 2;
                bean.backgroundType = 2;
                mUserCoinListLocal.add(bean);
                count++;
            } else if (!TextUtils.isEmpty(lalsDate)) {
                if (count == 1) {
                    lastBean.backgroundType = 4;
                } else  {
                    lastBean.backgroundType = 3;
                }
                count = 1;
                // If the entry before the previous one is a divider, the previous entry was alone
                // in its day and becomes single.
                if (mUserCoinListLocal.size() >= 2) {
                    UserCoinHistoryBean lastBean2 = mUserCoinListLocal.get(mUserCoinListLocal.size() - 2);
                    if (lastBean2.isDivider) {
                        lastBean.backgroundType = 4;
                    }
                }
                UserCoinHistoryBean bean2 = new UserCoinHistoryBean();
                bean2.isDivider = true;
                mUserCoinListLocal.add(bean2);

                bean.timelineTpye = 3;
                bean.backgroundType = 1;
                mUserCoinListLocal.add(bean);
            }
            lalsDate = date;
            lastBean = bean;
        }
        // The last row always closes its day as bottom, and becomes single (timeline and
        // background 4) when it is the only row or directly follows a divider. Example for dates
        // D1, D1, D2: A top, B bottom, divider, C single.
        UserCoinHistoryBean lastBean2 = mUserCoinListLocal.get(mUserCoinListLocal.size() - 1);
        lastBean2.backgroundType = 3;
        if (mUserCoinListLocal.size() == 1) {
            lastBean2 = mUserCoinListLocal.get(0);
            lastBean2.timelineTpye = 4;
            lastBean2.backgroundType = 4;
        } else if (mUserCoinListLocal.size() >= 2) {
            UserCoinHistoryBean lastBean3 =  mUserCoinListLocal.get(mUserCoinListLocal.size() - 2);
            if (lastBean3.isDivider) {
                lastBean2 = mUserCoinListLocal.get(mUserCoinListLocal.size() - 1);
                lastBean2.timelineTpye = 4;
                lastBean2.backgroundType = 4;
            }
        }
    }

    /**
     * Caches the views of one entry row so a recycled row is rebound without new lookups.
     */
    private class PetViewHolder {
        public TextView date;
        public ImageView timeline;

        public SimpleDraweeView icon;
        public TextView name;
        public TextView scoreChange;
        public View line;
        public ImageView detailLayout;

        public PetViewHolder(View view) {
            date = (TextView) view.findViewById(R.id.date);
            timeline = (ImageView) view.findViewById(R.id.timeline);
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            scoreChange = (TextView) view.findViewById(R.id.scoreChange);
            line = view.findViewById(R.id.line);
            detailLayout = (ImageView) view.findViewById(R.id.detail_layout);
            // -1 is MATCH_PARENT, so this background image fills its RelativeLayout parent in both
            // directions.
            detailLayout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        }
    }

    /**
     * Renders mUserCoinListLocal, where each row is either an entry or a divider.
     */
    private class ScoreStatementAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mUserCoinListLocal.size();
        }
        @Override
        public UserCoinHistoryBean getItem(int position) {
            return mUserCoinListLocal.get(position);
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public int getViewTypeCount() {
            // Two view types let ListView reuse divider views only for dividers and entry views
            // only for entries, which keeps the tag lookup below consistent.
            return 2;
        }
        @Override
        public int getItemViewType(int position) {
            UserCoinHistoryBean bean = mUserCoinListLocal.get(position);
            return  bean.isDivider ? 1 : 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PetViewHolder holder = null;
            if (convertView == null) {
                if (getItemViewType(position) == 1) {
                    convertView = mLayoutInflater.inflate(R.layout.score_statement_list_divider,null);
                } else if (getItemViewType(position) == 0) {
                    convertView = mLayoutInflater.inflate(R.layout.score_statement_list_item,null);
                    holder = new PetViewHolder(convertView);
                    convertView.setTag(holder);
                }
            }
            // Divider views never get a tag, so holder is null for them and binding is skipped.
            holder = (PetViewHolder)convertView.getTag();
            if (getItemViewType(position) == 0) {
                if (holder != null) {
                    UserCoinHistoryBean bean = mUserCoinListLocal.get(position);
                    // Timeline types 1, 3 and 4 open a day and show the date with an end-piece
                    // image. Type 2 rows hide the date with INVISIBLE, so the row layout stays the
                    // same, and draw a plain line.
                    if (bean.timelineTpye == 1 || bean.timelineTpye == 3 || bean.timelineTpye == 4) {
                        holder.date.setVisibility(View.VISIBLE);
                        holder.date.setText(TimeUtils.timeFormat3(bean.date));
                        if (bean.timelineTpye == 1) {
                            holder.timeline.setBackgroundResource(R.drawable.shop_statement_timeline_top);
                        } else if (bean.timelineTpye == 3) {
                            holder.timeline.setBackgroundResource(R.drawable.shop_statement_timeline_middle);
                        } else if (bean.timelineTpye == 4) {
                            holder.timeline.setBackgroundResource(R.drawable.shop_statement_timeline_single);
                        }
                    } else  {
                        holder.date.setVisibility(View.INVISIBLE);
                        holder.timeline.setBackgroundResource(R.drawable.shop_statement_timeline_line);
                    }

                    holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS60PicUrl(bean.icon)));
                    holder.name.setText(bean.taskName);
                    // Zero counts as a gain and shows as +0 in the gain colour; negative counts
                    // already carry a minus sign and also turn the task name red.
                    if (bean.coinCount >= 0) {
                        holder.scoreChange.setText("+" + bean.coinCount);
                        holder.scoreChange.setTextColor(getResources().getColor(R.color.ffa632));
                        holder.name.setTextColor(getResources().getColor(R.color.c464646));
                    } else {
                        holder.scoreChange.setText("" + bean.coinCount);
                        holder.scoreChange.setTextColor(getResources().getColor(R.color.ff5555));
                        holder.name.setTextColor(getResources().getColor(R.color.ff5555));
                    }
                    // Only same-day continuation rows get isHaveLine from setListviewBean.
                    if (bean.isHaveLine) {
                        holder.line.setVisibility(View.VISIBLE);
                    } else {
                        holder.line.setVisibility(View.GONE);
                    }
                    // Maps backgroundType 1 to 4 to the top, middle, bottom and single drawables;
                    // any other value leaves the recycled background unchanged.
                    if (bean.backgroundType == 1) {
                        holder.detailLayout.setBackgroundResource(R.drawable.shop_statement_bg_top);
                    } else if  (bean.backgroundType == 2) {
                        holder.detailLayout.setBackgroundResource(R.drawable.shop_statement_bg_middle);
                    } else if  (bean.backgroundType == 3) {
                        holder.detailLayout.setBackgroundResource(R.drawable.shop_statement_bg_bottom);
                    } else if  (bean.backgroundType == 4) {
                        holder.detailLayout.setBackgroundResource(R.drawable.shop_statement_bg_single);
                    }
                }
            }
            return convertView;
        }
    }
}
