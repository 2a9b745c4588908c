/*
 * Shows a paged, pull-to-refresh list of past ranking entries, each row holding a date and up to
 * three shares with their like counts. refreshData resets the paging cursor and calls loadData,
 * which asks ShareController for one page and merges the cached and network results into
 * mHistoryListBean, which RankAdapter renders. Mugen calls loadMoreData as the list nears its end,
 * and the isLoading flag keeps it from firing while a request runs. The cursor is set to 0 on
 * refresh and then replaced by each response's time field, so later pages are keyed by that value
 * rather than by a counter. The first load starts in onActivityCreated, after the adapter is
 * attached.
 */
package callara.client.android.petstar.ui.find.square;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.HistoryRankBean;
import callara.client.android.library.http.bean.HistoryRankListBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class HistoryRankFragment extends ClientFragment {
    private LayoutInflater mLayoutInflater;
    private final RankAdapter mRankAdapter = new RankAdapter();

    private Account mAccount;
    private ListView mRecyclerView;
    private LoadingView mLoadingView;
    private BaseAttacher mLoadMoreAttacher;
    private LoadMoreView mLoadMoreView;
    private PullToRefreshView mPullToRefreshView;

    /**
     * Backing list for RankAdapter; it is cleared when a response arrives while the cursor is at
     * most 1 (the first page) and appended to for later pages.
     */
    private final List<HistoryRankBean> mHistoryListBean = new ArrayList<>();

    /**
     * Paging cursor sent with each request; refreshData sets it to 0 and each successful response
     * overwrites it with result.time, so after the first page it holds a time value, not a page
     * index. The initial 1 is replaced before any request, because onActivityCreated calls
     * refreshData.
     */
    private long mPageNextNo = 1;
    private final int mPageSize = 20;
    /**
     * True from onStart until onComplete or onFail; Mugen reads it through isLoading() so
     * scrolling does not start a second request while one is running.
     */
    private boolean isLoading;
    /**
     * Handle of the request in flight, kept so refreshData can cancel it before starting over.
     */
    private Controller mLastController;

    public static HistoryRankFragment newInstance() {
        HistoryRankFragment usersListFragment = new HistoryRankFragment();
        return usersListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        return mLayoutInflater.inflate(R.layout.fragment_square_history_rank_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (ListView) view.findViewById(R.id.users_recycler_view);

        mAccount = getLoginAccount();

        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);

        // The footer is added here, before the adapter is set in onActivityCreated, and stays
        // hidden until a later page is loading.
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);
        mRecyclerView.addFooterView(mLoadMoreView);

        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        // hasLoadedAllItems always answers false, so whether more pages are fetched is controlled
        // only by setLoadMoreEnabled in the response callbacks.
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

    private void refreshData() {
        // Cancelling first keeps a response for the old cursor from landing after the reset and
        // appending to the refreshed list.
        if (mLastController != null) {
            mLastController.cancelController();
        }
        // With the cursor at 0, onStart hides the footer, and both result callbacks treat the
        // response as the first page and clear the list before filling it.
        mPageNextNo = 0;
        // Cache is requested only when nothing is shown yet, so a first load can paint cached rows
        // before the network answer; a refresh over existing rows goes straight to the network.
        if(mHistoryListBean.isEmpty()) {
            loadData(true);
        } else {
            loadData(false);
        }
    }

    /**
     * Reuses the cursor stored by the last response and never asks for cache, so later pages come
     * only from the network.
     */
    private void loadMoreData() {
        loadData(false);
    }

    private void loadData(final boolean needCache) {
        // Callbacks may arrive after the fragment is detached, so each one that touches views
        // first returns when getContext() is null.
        mLastController = ShareController.getInstance().getHistoryRankList(mAccount, mPageNextNo, mPageSize, needCache, new Listener<HistoryRankListBean>() {
            @Override
            public void onStart(Controller controller) {
                if(getContext() == null) {
                    return;
                }
                isLoading = true;
                // A positive cursor means a later page, so the footer shows its loading text; for
                // the first page (cursor 0) the footer is hidden and progress is shown elsewhere.
                if(mPageNextNo > 0) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                // Only while no later page has been reached is the full-screen loading state
                // shown, since there are no rows to keep visible.
                if(mPageNextNo <= 1) {
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }

            @Override
            public void onCacheComplete(Controller controller, HistoryRankListBean result, Object... otherResults) {
                if(getContext() == null) {
                    return;
                }
                // Cached rows replace the list for the first page; the network onComplete for the
                // same request clears them again, because the cursor is not updated until the end
                // of onComplete.
                if(mPageNextNo <= 1) {
                    mHistoryListBean.clear();
                    mRankAdapter.notifyDataSetInvalidated();
                }
                if(result.ranks != null && !result.ranks.isEmpty()) {
                    mHistoryListBean.addAll(result.ranks);
                    mRankAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onComplete(Controller controller, HistoryRankListBean result, Object... otherResults) {
                if(getContext() == null) {
                    return;
                }
                if(mPageNextNo <= 1) {
                    mHistoryListBean.clear();
                    mRankAdapter.notifyDataSetInvalidated();
                }
                if (result != null) {
                    if(result.ranks != null && !result.ranks.isEmpty()) {
                        mHistoryListBean.addAll(result.ranks);
                        mRankAdapter.notifyDataSetChanged();
                    }
                    // Load-more is switched off when the page came back empty or the list already
                    // holds result.count entries. For example, with count 45, having 40 rows keeps
                    // it on, while 45 rows turns it off.
                    if(result.ranks == null || result.ranks.isEmpty()) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else if (mHistoryListBean.size() >= result.count){
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                }
                // The loading view is dismissed when any rows exist; otherwise it switches to its
                // empty-list message.
                if(!mHistoryListBean.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("还没有历史榜喔");
                }

                // The footer switches to its end text after every response and is hidden again by
                // the next first-page onStart.
                mLoadMoreView.noMoreText();
                // Pull-to-refresh, disabled in onActivityCreated, becomes usable only once a
                // response or failure has arrived.
                mPullToRefreshView.setEnabled(true);
                mPullToRefreshView.setRefreshComplete();
                // the next page is requested by the time of the last loaded entry
                if (result != null) {
                    // A null result leaves the cursor unchanged, so the next request asks for the
                    // same page again.
                    mPageNextNo = result.time;
                }
                isLoading = false;
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                if(getContext() == null) {
                    return;
                }
                // With nothing on screen, the failure replaces the list with a retry view whose
                // click runs refreshData; otherwise the existing rows stay and a toast reports the
                // error.
                if(mHistoryListBean.isEmpty()) {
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
                mPullToRefreshView.setEnabled(true);
                mPullToRefreshView.setRefreshFail();
                isLoading = false;
                // Load-more is re-enabled so a later scroll can retry, using the same cursor
                // because it was not advanced on failure.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached after addFooterView has run in onViewCreated, matching platform
        // versions that require footers to be added before the adapter.
        mRecyclerView.setAdapter(mRankAdapter);

        // Pull-to-refresh stays disabled until the first load finishes, so a pull cannot start a
        // competing request during it.
        mPullToRefreshView.setEnabled(false);
        refreshData();
    }

    /**
     * Adapter over mHistoryListBean; each row shows the entry's date, a link to that day's ranking
     * and up to three share slots.
     */
    private class RankAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mHistoryListBean.size();
        }

        @Override
        public Object getItem(int position) {
            // These return null and 0; rows are read straight from mHistoryListBean by position,
            // so binding does not depend on them.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RankViewHolder viewHolder;
            // A new row is inflated only when no recycled view is offered; otherwise the holder
            // stored in the view's tag is reused, so findViewById runs once per view.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.square_history_rank_list_item, null);

                viewHolder = new RankViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RankViewHolder) convertView.getTag();
            }

            final HistoryRankBean historyRankBean = mHistoryListBean.get(position);
            List<ShareBean> shareBeanList = historyRankBean.shares;
            // The first three shares fill the three slots in order; with two shares, share3 stays
            // null and the third slot is hidden.
            ShareBean share1 = null;
            ShareBean share2 = null;
            ShareBean share3 = null;
            if(shareBeanList.size()>0){
                share1 = shareBeanList.get(0);
            }
            if(shareBeanList.size()>1){
                share2 = shareBeanList.get(1);
            }
            if(shareBeanList.size()>2){
                share3 = shareBeanList.get(2);
            }
            viewHolder.time.setText(TimeUtils.timeFormatSquareRank(historyRankBean.date));
            // A fresh listener is set on each bind so that a recycled row opens the date of the
            // entry it now shows.
            viewHolder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DayRankActivity.launch(getActivity(),historyRankBean.date);
                }
            });
            if(share1!=null){
                String url1 = setVideoFlag(viewHolder.video_flag1,share1);
                setIcon(viewHolder.icon1,url1);
                setOnClick(viewHolder.rl_layout1,share1);
                // Concatenating with an empty string turns the like count into text; an int passed
                // directly would select the resource-id overload of setText.
                viewHolder.number1.setText(""+share1.likeNum);
                viewHolder.rl_layout1.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE rather than GONE keeps the empty slot's space, so the remaining slots
                // keep their positions.
                viewHolder.rl_layout1.setVisibility(View.INVISIBLE);
            }
            if(share2!=null){
                String url2 = setVideoFlag(viewHolder.video_flag2,share2);
                setIcon(viewHolder.icon2,url2);
                setOnClick(viewHolder.rl_layout2,share2);
                viewHolder.number2.setText(""+share2.likeNum);
                viewHolder.rl_layout2.setVisibility(View.VISIBLE);
            }else{
                viewHolder.rl_layout2.setVisibility(View.INVISIBLE);
            }
            if(share3!=null){
                String url3 = setVideoFlag(viewHolder.video_flag3,share3);
                setIcon(viewHolder.icon3,url3);
                setOnClick(viewHolder.rl_layout3,share3);
                viewHolder.number3.setText(""+share3.likeNum);
                viewHolder.rl_layout3.setVisibility(View.VISIBLE);
            }else{
                viewHolder.rl_layout3.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        /**
         * Sets the flag and returns the thumbnail URL. Type 3 shares show the flag and take their
         * image from attachment, and others hide it and use url. Helper.useHighImage picks the
         * S200 or the S150 size.
         */
        private String setVideoFlag(ImageView video_flag,ShareBean share){
            String url ="";
            if(share.type == 3){
                video_flag.setVisibility(View.VISIBLE);
                url =Helper.useHighImage(getContext()) ? ImageDisplayer.getS200PicUrl(share.attachment) : ImageDisplayer.getS150PicUrl(share.attachment);
            }else{
                video_flag.setVisibility(View.GONE);
                url =Helper.useHighImage(getContext()) ? ImageDisplayer.getS200PicUrl(share.url) : ImageDisplayer.getS150PicUrl(share.url);
            }
            return url;
        }

        private void setIcon(SimpleDraweeView sdvIcon,String url){
            // Forces a square shape on the image view before the URL is loaded.
            sdvIcon.setAspectRatio(1.0f);
            sdvIcon.setImageURI(UriUtils.parseUri(url));
        }

        /**
         * Opens the share's detail screen by its id; the listener is set again on each bind
         * because slot views are recycled.
         */
        private void setOnClick(View clickLayout,final ShareBean share){
            clickLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareDetailActivity.launch(getActivity(),share.id);
                }
            });
        }
    }

    /**
     * Holds one row's views: the date and a link to that day's ranking, plus three slots each made
     * of an image, a like count, a flag and the enclosing layout that is clicked or hidden.
     */
    private class RankViewHolder {
        public SimpleDraweeView icon1,icon2,icon3;
        public TextView number1,number2,number3,time,more;
        public ImageView video_flag1,video_flag2,video_flag3;
        public RelativeLayout rl_layout1,rl_layout2,rl_layout3;

        public RankViewHolder(View view) {
            icon1 =  (SimpleDraweeView) view.findViewById(R.id.icon1);
            icon2 =  (SimpleDraweeView) view.findViewById(R.id.icon2);
            icon3 =  (SimpleDraweeView) view.findViewById(R.id.icon3);
            number1 = (TextView) view.findViewById(R.id.number1);
            number2 = (TextView) view.findViewById(R.id.number2);
            number3 = (TextView) view.findViewById(R.id.number3);

            video_flag1 = (ImageView) view.findViewById(R.id.video_flag1);
            video_flag2 = (ImageView) view.findViewById(R.id.video_flag2);
            video_flag3 = (ImageView) view.findViewById(R.id.video_flag3);

            time = (TextView) view.findViewById(R.id.time);
            more = (TextView) view.findViewById(R.id.more);
            rl_layout1 = (RelativeLayout) view.findViewById(R.id.rl_layout1);
            rl_layout2 = (RelativeLayout) view.findViewById(R.id.rl_layout2);
            rl_layout3 = (RelativeLayout) view.findViewById(R.id.rl_layout3);
        }
    }
}
