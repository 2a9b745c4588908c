/*
 * Shows the logged-in account's exchange orders as a paged list that loads more rows on scroll,
 * and opens an order's detail screen when a row is tapped. The host calls initData to start the
 * first load, and refreshData resets the page cursor before loadData asks ShopController for a
 * page. The request listener can receive cached results (onCacheComplete, onCacheFail) as well as
 * final ones (onComplete, onFail). Both result paths write into mExchangeHistoryBeans, which the
 * inner adapter reads directly. onComplete replaces mPageNextNo with the result's time field and
 * turns the Mugen load-more attacher on or off by comparing the list size with the result's count.
 * isLoading and mLastController are shared by the scroll callbacks, the request listener and
 * onDestroy.
 */
package callara.client.android.petstar.ui.find.shop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.ExchangeHistoryBean;
import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetExchangeHistorysBean;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class OrdersFragment extends ClientFragment {

    public static OrdersFragment newInstance() {
        return new OrdersFragment();
    }

    /**
     * Kept from onCreateView so that the adapter can inflate its rows with it.
     */
    private LayoutInflater mLayoutInflater;
    private LoadingView mLoadingView;
    private ListView mRecyclerView;

    private List<ExchangeHistoryBean> mExchangeHistoryBeans = new ArrayList<ExchangeHistoryBean>();
    /**
     * Reads mExchangeHistoryBeans directly, so every change to that list is followed by a notify
     * call.
     */
    private final ScoreTasksRecyclerAdapter mExchangeHistorysRecyclerAdapter = new ScoreTasksRecyclerAdapter();

    private BaseAttacher mLoadMoreAttacher;
    private LoadMoreView mLoadMoreView;
    /**
     * Sent as the page parameter. refreshData sets it to 0, and each onComplete with a result
     * replaces it with result.time. The callbacks treat it three ways: above 0 shows the footer, 1
     * or less clears the list, and 0 or less shows the full loading message.
     */
    private long mPageNextNo = 1;
    private final int mPageSize = 20;

    /**
     * True from onStart until onComplete or onFail; Mugen reads it through isLoading().
     */
    private boolean isLoading;

    /**
     * The latest request. refreshData and onDestroy cancel it.
     */
    private Controller mLastController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mLayoutInflater = inflater;
        return mLayoutInflater.inflate(R.layout.fragment_score_order, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);
        mRecyclerView = (ListView) view.findViewById(R.id.recycler_view);
        View headView = new View(getContext());
        // A blank header, full width and 4 pixels high, adds space above the first row. The header
        // and footer are added here, before onActivityCreated sets the adapter.
        headView.setLayoutParams(new AbsListView.LayoutParams(-1, 4));
        this.mRecyclerView.addHeaderView(headView);
        this.mLoadMoreView = new LoadMoreView(getContext());
        // The footer stays hidden until a later page starts loading.
        this.mLoadMoreView.setVisibility(View.GONE);
        this.mRecyclerView.addFooterView(mLoadMoreView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecyclerView.setAdapter(mExchangeHistorysRecyclerAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 || position < parent.getAdapter().getCount()) {
                    // With a header and footer present, parent.getAdapter() is the ListView's
                    // wrapping adapter, which maps positions past the header and returns null for
                    // header and footer rows. The null check skips those rows.
                    ExchangeHistoryBean taskInfoBean = (ExchangeHistoryBean) parent.getAdapter().getItem(position);
                    if (taskInfoBean != null) {
                        ShopOrderDetailActivity.launch(getActivity(), taskInfoBean.orderInfo.orderId);
                    }
                }
            }
        });
        // Mugen calls onLoadMore near the end of the list, with the offset of 4 set below.
        // hasLoadedAllItems is always false, so loading stops only through setLoadMoreEnabled.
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
            // Cancels the outstanding request when the fragment is destroyed.
            mLastController.cancelController();
        }
    }

    private boolean isInitData = false;

    /**
     * Runs its body at most once per instance, and loads only when no rows are held yet.
     */
    public void initData() {
        if (!isInitData) {
            isInitData = true;
            if (mExchangeHistoryBeans.isEmpty()) {
                refreshData();
            }
        }
    }

    /**
     * Example: with an empty list the cursor becomes 0 and loadData(true) runs. With rows already
     * held it passes false as loadOld to ShopController instead.
     */
    private void refreshData() {
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mPageNextNo = 0;
        if (mExchangeHistoryBeans.isEmpty()) {
            loadData(true);
        } else {
            loadData(false);
        }
    }

    private void loadMoreData() {
        // Reuses whatever cursor the last onComplete stored, with loadOld true.
        loadData(true);
    }

    private void loadData(boolean loadOld) {
        // The controller is kept so that a later refresh or onDestroy can cancel it. Each callback
        // here except onCacheFail returns early when getContext() is null.
        mLastController = ShopController.getInstance()
                .getExchangeHistoryList(getLoginAccount(), mPageNextNo, mPageSize, loadOld, new Listener<GetExchangeHistorysBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        if (getContext() == null) {
                            return;
                        }
                        isLoading = true;
                        // At cursor 0, which is the first page after a refresh, the footer is
                        // hidden and the full-screen loading view is used instead.
                        if (mPageNextNo > 0) {
                            mLoadMoreView.setVisibility(View.VISIBLE);
                            mLoadMoreView.loadMoreText();
                        } else {
                            mLoadMoreView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCacheComplete(Controller controller, GetExchangeHistorysBean result, Object... otherResults) {
                        if (getContext() == null) {
                            return;
                        }
                        // A cursor of 1 or less counts as the first page, so the list is cleared
                        // before rows are added. Example: after a refresh, the cache adds 20 rows,
                        // then onComplete clears them and adds the fresh 20, so rows are not
                        // duplicated.
                        if (mPageNextNo <= 1) {
                            mExchangeHistoryBeans.clear();
                            mExchangeHistorysRecyclerAdapter.notifyDataSetInvalidated();
                        }
                        if (result.historyList != null && !result.historyList.isEmpty()) {
                            mExchangeHistoryBeans.addAll(result.historyList);
                            mExchangeHistorysRecyclerAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onCacheFail(Controller controller) {
                        // Shows the loading message only on the first page, when no cached copy
                        // was found.
                        if (mPageNextNo <= 0) {
                            mLoadingView.setLoading("正在载入中,请稍候...");
                        }
                    }

                    @Override
                    public void onComplete(Controller controller, GetExchangeHistorysBean result, Object... otherResults) {
                        if (getContext() == null) {
                            return;
                        }
                        if (mPageNextNo <= 1) {
                            mExchangeHistoryBeans.clear();
                            mExchangeHistorysRecyclerAdapter.notifyDataSetInvalidated();
                        }
                        if (result != null) {
                            if (result.historyList != null && !result.historyList.isEmpty()) {
                                mExchangeHistoryBeans.addAll(result.historyList);
                                mExchangeHistorysRecyclerAdapter.notifyDataSetChanged();
                            }
                            // Load-more stays on only while fewer rows are held than result.count.
                            // Example: with count 45, two pages give 40 rows, so it stays enabled;
                            // a third page brings 45, so it is disabled. An empty page also
                            // disables it, and a null result leaves it unchanged.
                            if (result.historyList != null && !result.historyList.isEmpty()) {
                                if (mExchangeHistoryBeans.size() >= result.count) {
                                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                                } else {
                                    mLoadMoreAttacher.setLoadMoreEnabled(true);
                                    mLoadMoreAttacher.start();
                                }
                            } else {
                                mLoadMoreAttacher.setLoadMoreEnabled(false);
                            }
                        }
                        // A finished load with no rows shows the no-data message instead of the
                        // list.
                        if (!mExchangeHistoryBeans.isEmpty()) {
                            mLoadingView.setLoading(false);
                        } else {
                            mLoadingView.setNoDataVisible("您还没有兑换过商品，快去商城看看吧");
                        }
                        if (result != null) {
                            // A null result keeps the old cursor, so the next load-more repeats
                            // the same page.
                            mPageNextNo = result.time;
                        }
                        isLoading = false;
                        // After any completion the footer text switches to its no-more state; it
                        // stays visible if it was shown.
                        mLoadMoreView.noMoreText();
                    }

                    @Override
                    public void onFail(Controller controller, ClientException error) {
                        if (getContext() == null) {
                            return;
                        }
                        // With no rows, the full failure view appears and tapping it calls
                        // refreshData. With rows already shown, a toast appears instead. Load-more
                        // is then re-enabled so that scrolling can request the page again.
                        if (mExchangeHistoryBeans.isEmpty()) {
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
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        ToastUtils.show(getContext(), error.getDetail());
                    }
                });
    }

    /**
     * Backed by mExchangeHistoryBeans, with every item id 0. Rows reuse their PetViewHolder
     * through the view tag.
     */
    private class ScoreTasksRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mExchangeHistoryBeans.size();
        }

        @Override
        public ExchangeHistoryBean getItem(int position) {
            return mExchangeHistoryBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PetViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.score_order_list_item, null);
                holder = new PetViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PetViewHolder) convertView.getTag();
            }
            ExchangeHistoryBean exchangeHistoryBean = getItem(position);
            // The icon URL is passed through ImageDisplayer.getS100PicUrl before parsing. The
            // status text comes from expressStatusName, and expressStatus 2 or 3 selects one color
            // while any other value selects the second.
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(exchangeHistoryBean.goodsInfo.icon)));
            holder.name.setText(exchangeHistoryBean.goodsInfo.name);
            holder.status.setText(exchangeHistoryBean.orderInfo.expressStatusName);
            if (exchangeHistoryBean.orderInfo.expressStatus == 2 || exchangeHistoryBean.orderInfo.expressStatus == 3) {
                holder.status.setTextColor(getResources().getColor(R.color.c507daf));
            } else {
                holder.status.setTextColor(getResources().getColor(R.color.cccccc));
            }
            return convertView;
        }
    }

    /**
     * Holds the row's child views, looked up once when the row is inflated.
     */
    private class PetViewHolder {
        public TextView name;
        public SimpleDraweeView icon;
        public TextView status;
        public View line;

        public PetViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.name);
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            status = (TextView) view.findViewById(R.id.status);
            line = (View) view.findViewById(R.id.line);
        }
    }
}
