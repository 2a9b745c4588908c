/*
 * Shows a feed of shares as a list whose rows each hold three square thumbnails, loaded page by
 * page from ShareController and refreshed by a pull-down gesture. Each request made by loadData
 * reports back to mGetNewSharesListener, which fills mShareBeans and hands a copy to the adapter,
 * which maps row r to shares 3r, 3r+1 and 3r+2. mPageNextNo is both the paging cursor sent with
 * each request and the flag the callbacks read to tell a first page from a later one. Event bus
 * handlers put newly published shares at the front and drop deleted ones. initData must run after
 * onViewCreated, since it uses mPullToRefreshView.
 */
package callara.client.android.petstar.ui.main.share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.ShareDeleteEvent;
import callara.client.android.library.events.SharePublicEvent;
import callara.client.android.library.http.bean.GetNewSharesBean;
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
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class ShareGridFragment extends ClientFragment {

    /**
     * Pull-down container; initData disables it for the first load, and onComplete or onFail
     * enables it again.
     */
    private PullToRefreshView mPullToRefreshView;

    private ListView mRecyclerView;

    /**
     * Holds its own copy of the shares, so changes to mShareBeans show only after setData is
     * called again.
     */
    private final SharesRecyclerAdapter mSharesRecyclerAdapter = new SharesRecyclerAdapter();

    /**
     * Master list in display order; addFirst puts newly published shares at the front.
     */
    private final LinkedList<ShareBean> mShareBeans = new LinkedList<>();

    /**
     * Shows the loading message, the failure view with retry, or the empty-state text.
     */
    private LoadingView mLoadingView;

    /**
     * Request issued last; loadData cancels it before starting another, and onDestroyView cancels
     * it too.
     */
    private Controller mLastController;

    /**
     * Paging cursor: refreshData sets it to 0 and each completed load sets it to result.time; a
     * value of 0 or 1 makes the callbacks clear the list before adding the new page.
     */
    private long mPageNextNo = 1;

    /**
     * Sent with every request; 24 shares fill eight rows of three.
     */
    private final int mPageSize = 24;

    /**
     * List footer, visible with its loading text only while a later page (cursor above 0) is
     * loading.
     */
    private LoadMoreView mLoadMoreView;

    private BaseAttacher mLoadMoreAttacher;

    /**
     * Reported to Mugen so it does not start another load while a request runs; set in onStart,
     * cleared in onComplete and onFail.
     */
    private boolean isLoading;

    /**
     * Limits initData to a single run per fragment instance.
     */
    private boolean isInitData = false;

    /**
     * Kept from onCreateView so the adapter can inflate its rows.
     */
    private LayoutInflater mLayoutInflater;

    public static ShareGridFragment newInstance() {
        ShareGridFragment fragment = new ShareGridFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        // Inflating with a null parent means the root's layout_* attributes are not resolved
        // against the container.
        return mLayoutInflater.inflate(R.layout.fragment_share_grid, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        // Created in code and hidden until onStart reports a later-page load.
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);
        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);

        mRecyclerView = (ListView) view.findViewById(R.id.share_grid_recycler_view);
        mRecyclerView.setDividerHeight(0);
        mRecyclerView.addFooterView(mLoadMoreView);
        // Mugen calls onLoadMore as the list nears its end; since hasLoadedAllItems here returns
        // false, stopping depends on setLoadMoreEnabled(false) in onComplete.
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
        mLoadMoreAttacher.setLoadMoreOffset(3 * 3);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Subscribes the onEventMainThread handlers; the adapter is attached here, once the views
        // from onViewCreated exist.
        registerCommonEventBus();
        mRecyclerView.setAdapter(mSharesRecyclerAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending request when the view goes away.
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    /**
     * Jumps straight to the top when far down and scrolls smoothly otherwise: a first visible row
     * of 50 calls setSelection(0), one of 5 calls smoothScrollToPosition(0).
     */
    public void gotoListTop() {
        if (mRecyclerView != null) {
            if (mRecyclerView.getFirstVisiblePosition() > 20) {
                mRecyclerView.setSelection(0);
            } else {
                mRecyclerView.smoothScrollToPosition(0);
            }
        }
    }

    public void initData() {
        if (!isInitData) {
            isInitData = true;
            // Loads only when at most 10 shares are held (the list starts empty); pull-to-refresh
            // stays disabled until that load completes or fails.
            if (mShareBeans.size() <= 10) {
                mPullToRefreshView.setEnabled(false);
                refreshData();
            }
        }
    }

    private void refreshData() {
        // Cursor 0 makes the callbacks treat the reply as the first page; cached data is requested
        // only when nothing is shown yet.
        mPageNextNo = 0;
        loadData(mShareBeans.isEmpty());
    }

    private void loadMoreData() {
        // Keeps the cursor left by the last completed load and never asks for cached data.
        loadData(false);
    }

    private void loadData(boolean needCache) {
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mLastController = ShareController.getInstance().getNewShares(getLoginAccount(), needCache, mPageNextNo, mPageSize, mGetNewSharesListener);
    }

    /**
     * Copies share ids in display order; an empty list yields an empty array.
     */
    private long[] getShareIds() {
        long[] shareIds = new long[mShareBeans.size()];
        for (int i = 0; i < shareIds.length; i++) {
            shareIds[i] = mShareBeans.get(i).id;
        }
        return shareIds;
    }

    /**
     * Holds the three cells of one row, each an image and a play overlay.
     */
    private class ShareViewHolder{
        public SimpleDraweeView icon1;
        public ImageView play1;
        public SimpleDraweeView icon2;
        public ImageView play2;
        public SimpleDraweeView icon3;
        public ImageView play3;

        public ShareViewHolder(View view) {
            icon1 = (SimpleDraweeView) view.findViewById(R.id.icon1);
            play1 = (ImageView) view.findViewById(R.id.play1);
            icon2 = (SimpleDraweeView) view.findViewById(R.id.icon2);
            play2 = (ImageView) view.findViewById(R.id.play2);
            icon3 = (SimpleDraweeView) view.findViewById(R.id.icon3);
            play3 = (ImageView) view.findViewById(R.id.play3);
        }
    }

    private class SharesRecyclerAdapter extends BaseAdapter {

        private List<ShareBean> shareBeans;

        public void setData(List<ShareBean> shareBeans) {
            this.shareBeans = new ArrayList<>(shareBeans);
            notifyDataSetChanged();
        }

        // Each row shows three shares
        @Override
        public int getCount() {
            // Rounds up: 7 shares give 7 / 3 + 1 = 3 rows, 6 shares give 2, and no data yet gives
            // 0.
            return shareBeans != null ? (shareBeans.size() % 3 > 0) ? (shareBeans.size() / 3 + 1) : shareBeans.size() / 3 : 0;
        }

        @Override
        public ShareBean getItem(int position) {
            // Position here is a share index, not a row index; getView passes 3r, 3r+1 or 3r+2.
            return shareBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // No stable ids are provided.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShareViewHolder viewHolder;
            if (convertView == null) {
                // A row is inflated and its cells made square only once; later uses recover the
                // holder from the view tag.
                convertView = mLayoutInflater.inflate(R.layout.share_grid_item_three, null);
                viewHolder = new ShareViewHolder(convertView);
                viewHolder.icon1.setAspectRatio(1f);
                viewHolder.icon2.setAspectRatio(1f);
                viewHolder.icon3.setAspectRatio(1f);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ShareViewHolder) convertView.getTag();
            }

            // Index of the row's first share: row 2 covers shares 6, 7 and 8, and any of those
            // past the end of the list leave their cell blank.
            final int nPostion = position * 3;
            if (nPostion < shareBeans.size()) {
                final ShareBean shareBean = getItem(nPostion);
                int viewType = shareBean.type;
                // Type 1 shows the image at url without overlay; type 3 shows the image from
                // attachment with the play overlay; other types change neither image nor overlay.
                if (viewType == 1) {
                    viewHolder.play1.setVisibility(View.GONE);
                    // Helper.useHighImage chooses the S200 URL variant over the S150 one.
                    if (Helper.useHighImage(getContext())) {
                        viewHolder.icon1.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.url)));
                    } else {
                        viewHolder.icon1.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.url)));
                    }
                } else if (viewType == 3) {
                    viewHolder.play1.setVisibility(View.VISIBLE);
                    if (Helper.useHighImage(getContext())) {
                        viewHolder.icon1.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.attachment)));
                    } else {
                        viewHolder.icon1.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.attachment)));
                    }
                }

                // The listener is set on every bind, so a recycled row opens the share it now
                // shows.
                viewHolder.icon1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareDetailActivity.launch(getActivity(), shareBean.id);
                    }
                });
                viewHolder.icon1.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the cell's space so the remaining cells keep their widths; the
                // listener is cleared so a blank cell opens nothing.
                viewHolder.play1.setVisibility(View.GONE);
                viewHolder.icon1.setVisibility(View.INVISIBLE);
                viewHolder.icon1.setOnClickListener(null);
            }

            // Same binding as the first cell, for the second share of the row.
            if (nPostion + 1 < shareBeans.size()) {
                final ShareBean shareBean = getItem(nPostion + 1);
                int viewType = shareBean.type;
                if (viewType == 1) {
                    viewHolder.play2.setVisibility(View.GONE);
                    if (Helper.useHighImage(getContext())) {
                        viewHolder.icon2.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.url)));
                    } else {
                        viewHolder.icon2.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.url)));
                    }
                } else if (viewType == 3) {
                    viewHolder.play2.setVisibility(View.VISIBLE);
                    if (Helper.useHighImage(getContext())) {
                        viewHolder.icon2.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.attachment)));
                    } else {
                        viewHolder.icon2.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.attachment)));
                    }
                }

                viewHolder.icon2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareDetailActivity.launch(getActivity(), shareBean.id);
                    }
                });
                viewHolder.icon2.setVisibility(View.VISIBLE);
            } else {
                viewHolder.play2.setVisibility(View.GONE);
                viewHolder.icon2.setVisibility(View.INVISIBLE);
                viewHolder.icon2.setOnClickListener(null);
            }

            // Same binding again, for the third share of the row.
            if (nPostion + 2 < shareBeans.size()) {
                final ShareBean shareBean = getItem(nPostion + 2);
                int viewType = shareBean.type;
                if (viewType == 1) {
                    viewHolder.play3.setVisibility(View.GONE);
                    if (Helper.useHighImage(getContext())) {
                        viewHolder.icon3.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.url)));
                    } else {
                        viewHolder.icon3.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.url)));
                    }
                } else if (viewType == 3) {
                    viewHolder.play3.setVisibility(View.VISIBLE);
                    if (Helper.useHighImage(getContext())) {
                        viewHolder.icon3.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.attachment)));
                    } else {
                        viewHolder.icon3.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.attachment)));
                    }
                }

                viewHolder.icon3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareDetailActivity.launch(getActivity(), shareBean.id);
                    }
                });
                viewHolder.icon3.setVisibility(View.VISIBLE);
            } else {
                viewHolder.play3.setVisibility(View.GONE);
                viewHolder.icon3.setVisibility(View.INVISIBLE);
                viewHolder.icon3.setOnClickListener(null);
            }
            return convertView;
        }
    }

    /**
     * Each callback except onCacheFail returns early once the fragment has no context.
     */
    private Listener<GetNewSharesBean> mGetNewSharesListener = new Listener<GetNewSharesBean>() {
        @Override
        public void onStart(Controller controller) {
            if (getContext() == null) {
                return;
            }
            isLoading = true;
            // A cursor above 0 means a later page, so the footer shows its loading text; a refresh
            // hides it.
            if (mPageNextNo > 0) {
                mLoadMoreView.setVisibility(View.VISIBLE);
                mLoadMoreView.loadMoreText();
            } else {
                mLoadMoreView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCacheComplete(Controller controller, GetNewSharesBean result, Object... cacheKeys) {
            if (getContext() == null) {
                return;
            }
            // Cursor 0 or 1 marks a first page, whose results replace the list instead of
            // extending it.
            if (mPageNextNo <= 1) {
                mShareBeans.clear();
            }
            // An empty cached page leaves the list cleared without passing it to the adapter.
            if (result.latest == null || result.latest.isEmpty()) {
                return;
            }

            mShareBeans.addAll(result.latest);
            mSharesRecyclerAdapter.setData(mShareBeans);
        }

        @Override
        public void onCacheFail(Controller controller) {
            // Only a refresh (cursor 0) with no cache shows the loading message.
            if (mPageNextNo <= 0) {
                mLoadingView.setLoading("正在载入中,请稍候...");
            }
        }

        @Override
        public void onComplete(Controller controller, GetNewSharesBean result, Object... cacheKeys) {
            if (getContext() == null) {
                return;
            }
            // Same first-page rule as for cached data, so a network reply replaces what the cache
            // supplied.
            if (mPageNextNo <= 1) {
                mShareBeans.clear();
            }
            if (result != null) {
                if (result.latest != null && !result.latest.isEmpty()) {
                    mShareBeans.addAll(result.latest);
                }

                mSharesRecyclerAdapter.setData(mShareBeans);
                // Load-more stops on an empty page or once the list reaches result.count: with
                // count 50, 48 loaded keeps it on, and 50 loaded turns it off.
                if (result.latest == null || result.latest.isEmpty()) {
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                } else {
                    if (mShareBeans.size() >= result.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                }
            }
            // With nothing to show, the empty-state text replaces the loading view.
            if (!mShareBeans.isEmpty()) {
                mLoadingView.setLoading(false);
            } else {
                mLoadingView.setNoDataVisible("暂时没有数据噢");
            }

            // The footer switches to its no-more text after every completion, and pull-to-refresh
            // is enabled again after initData turned it off.
            mLoadMoreView.noMoreText();
            mPullToRefreshView.setEnabled(true);
            mPullToRefreshView.setRefreshComplete();

            // result.time becomes the cursor for the next load; a null result leaves the cursor
            // unchanged.
            if (result != null) {
                mPageNextNo = result.time;
            }
            isLoading = false;
        }

        @Override
        public void onFail(Controller controller, ClientException error) {
            if (getContext() == null) {
                return;
            }
            // With an empty list the failure view offers a retry that calls refreshData; otherwise
            // the error detail is shown as a toast over the current list.
            if (mShareBeans.isEmpty()) {
                mLoadingView.setLoadFailVisible(true);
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
            // Re-enabled so further scrolling can retry the failed page with the unchanged cursor.
            mLoadMoreAttacher.setLoadMoreEnabled(true);
        }
    };

    public void onEventMainThread(SharePublicEvent event) {
        // A newly published share goes to the top of the feed; setData re-copies the list so it
        // appears.
        mShareBeans.addFirst(event.share);
        mSharesRecyclerAdapter.setData(mShareBeans);
    }

    public void onEventMainThread(ShareDeleteEvent event) {
        // Removes the first share whose id matches and rebinds only if one was found; the loop
        // ends right after the removal.
        Iterator<ShareBean> sharesIterator = mShareBeans.iterator();
        while (sharesIterator.hasNext()) {
            ShareBean share = sharesIterator.next();
            if (share.id == event.share.id) {
                sharesIterator.remove();
                mSharesRecyclerAdapter.setData(mShareBeans);
                break;
            }
        }
    }
}
