/*
 * Shows the logged-in user's own shares in a list where each row holds four square thumbnails,
 * fetched page by page from ShareController. A call to initData or refreshData requests a first
 * page, and scrolling near the end calls loadMoreData through the Mugen attacher.
 * mUserSharesListener merges each cached or network result into mShareBeans, the one list the
 * adapter reads. Only one request is kept at a time, because every new load cancels the previous
 * controller. Publish and delete events add shares to or remove them from the same list, and an
 * optional OnRefreshListener hears when a load begins, completes or fails.
 */
package callara.client.android.petstar.ui.person.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.ShareDeleteEvent;
import callara.client.android.library.events.SharePublicEvent;
import callara.client.android.library.http.bean.GetUserSharesBean;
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

import java.util.Iterator;
import java.util.LinkedList;

import org.valtarex.loadingview.LoadingView;

/**
 * The listener callbacks use mLoadMoreView, mLoadingView and mLoadMoreAttacher, which are created
 * in onViewCreated, so a load whose callbacks arrive before that point would reach null views.
 */
public class MySpaceShareGridFragment extends ClientFragment {

    private LayoutInflater mLayoutInflater;
    private ListView mRecyclerView;
    private LoadingView mLoadingView;
    private LoadMoreView mLoadMoreView;
    private BaseAttacher mLoadMoreAttacher;
    /**
     * Set in onStart and cleared in onComplete or onFail; the Mugen callback reads it, so
     * scrolling cannot trigger another page while one is in flight.
     */
    private boolean isLoading;
    /**
     * Guards initData so that only its first call triggers a refresh.
     */
    private boolean mInitData;
    /**
     * The request in flight, kept so the next load or onDestroy can cancel it.
     */
    private Controller mLastController;
    private final SharesRecyclerAdapter mSharesRecyclerAdapter = new SharesRecyclerAdapter();
    private final LinkedList<ShareBean> mShareBeans = new LinkedList<ShareBean>();
    /**
     * Paging cursor passed to getUserShares. refreshData sets it to 0 and onComplete replaces it
     * with result.time. The listener treats 0 as a first page when choosing the footer, and any
     * value up to 1 as a first page when deciding whether to clear the list.
     */
    private long mPageNextNo = 1;
    private OnRefreshListener mOnRefreshListener;
    /**
     * Shares requested per call; at four per row, one full page fills eight rows.
     */
    private final int mPageSize = 32;

    public static MySpaceShareGridFragment newInstance() {
        MySpaceShareGridFragment shareGridFragment = new MySpaceShareGridFragment();

        return shareGridFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        // Inflating with a null parent means the container's layout params are not applied to the
        // root view.
        return mLayoutInflater.inflate(R.layout.fragment_space_share_grid, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created hidden; onStart shows it only while a later page is being fetched.
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);
        mRecyclerView = (ListView) view.findViewById(R.id.share_grid_recycler_view);
        mRecyclerView.setDividerHeight(0);
        // The footer is added before setAdapter, which ListView requires on older platform
        // versions.
        mRecyclerView.addFooterView(mLoadMoreView);
        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);
        // The attacher calls loadMoreData when the list nears its end and skips the call while
        // isLoading is true. hasLoadedAllItems always returns false, so whether paging continues
        // is controlled only by setLoadMoreEnabled in the listener.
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
        // The offset tells the attacher how early to trigger a load; this list counts rows of four
        // shares, not single shares.
        mLoadMoreAttacher.setLoadMoreOffset(12);
        mRecyclerView.setAdapter(mSharesRecyclerAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerCommonEventBus();
        // Tells the host that a refresh is starting. No load is started here, so data arrives only
        // once initData or refreshData is called.
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefreshBegin();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the outstanding request when the fragment is destroyed.
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    public View getScrollTargerView() {
        // Null until onViewCreated has run.
        return mRecyclerView;
    }

    public void initData() {
        // Later calls return without loading, so the host may call this every time the tab is
        // shown.
        if (!mInitData) {
            mInitData = true;
            refreshData();
        }
    }

    public void refreshData() {
        // Restarts from the first page. needCache is true only when nothing is loaded yet, and any
        // shares already shown stay until the result arrives and clears them.
        mPageNextNo = 0;
        loadData(mShareBeans.isEmpty());
    }

    private void loadMoreData() {
        // Requests the page at the current cursor, which the last onComplete has already advanced,
        // without the cache flag.
        loadData(false);
    }

    private void loadData(boolean needCache) {
        // A previous request is cancelled first, so results from an older page or refresh cannot
        // mix with the new one.
        if (mLastController != null) {
            mLastController.cancelController();
        }

        mLastController = ShareController.getInstance().getUserShares(getLoginAccount(), needCache, getLoginAccount().getUid(), mPageNextNo, mPageSize, mUserSharesListener);
    }

    private long[] getShareIds() {
        // Copies the ids of all loaded shares into a new array in list order; an empty list gives
        // an empty array.
        long[] shareIds = new long[mShareBeans.size()];
        for (int i = 0; i < shareIds.length; i++) {
            shareIds[i] = mShareBeans.get(i).id;
        }
        return shareIds;
    }

    /**
     * Each callback except onCacheFail first checks getContext, so no views or state are touched
     * once the fragment is detached.
     */
    private Listener<GetUserSharesBean> mUserSharesListener = new Listener<GetUserSharesBean>() {
        @Override
        public void onStart(Controller controller) {
            if (getContext() != null) {
                isLoading = true;
                // A cursor above 0 means a later page, so the footer shows its loading text; a
                // first-page load keeps it hidden.
                if (mPageNextNo > 0) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onCacheComplete(Controller controller, GetUserSharesBean result, Object... results) {
            if (getContext() != null) {
                // A cached first page replaces the list. A cursor of 0 or 1 clears the list before
                // the shares are added.
                if (mPageNextNo <= 1) {
                    mShareBeans.clear();
                    mSharesRecyclerAdapter.notifyDataSetInvalidated();
                }

                if (result.shares != null && !result.shares.isEmpty()) {
                    mShareBeans.addAll(result.shares);
                    mSharesRecyclerAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onCacheFail(Controller controller) {
            // Only on a first page does the loading view show its waiting message while the
            // network request continues.
            if (mPageNextNo <= 0) {
                mLoadingView.setLoading("\u6b63\u5728\u8f7d\u5165\u4e2d,\u8bf7\u7a0d\u5019...");
            }
        }

        @Override
        public void onComplete(Controller controller, final GetUserSharesBean result, Object... results) {
            if (getContext() != null) {
                // The network result clears the list again, so a first page already filled from
                // the cache is not shown twice.
                if (mPageNextNo <= 1) {
                    mShareBeans.clear();
                    mSharesRecyclerAdapter.notifyDataSetInvalidated();
                }

                if (result != null) {

                    if (result.shares != null && !result.shares.isEmpty()) {
                        mShareBeans.addAll(result.shares);
                        mSharesRecyclerAdapter.notifyDataSetChanged();
                    }

                    // Load more stays on only while fewer shares are held than result.count. For
                    // example, with count 40 and 32 shares held, the attacher is restarted; once
                    // the next page brings the total to 40, it is disabled. An empty page also
                    // disables it.
                    if (result.shares != null && !result.shares.isEmpty()) {
                        if (mShareBeans.size() >= result.count) {
                            mLoadMoreAttacher.setLoadMoreEnabled(false);
                        } else {
                            mLoadMoreAttacher.setLoadMoreEnabled(true);
                            mLoadMoreAttacher.start();
                        }
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    }
                }

                // A list that is still empty after the result shows the no-data message in place
                // of the list.
                if (!mShareBeans.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("\u60a8\u8fd8\u6ca1\u6709\u53d1\u5e03\u8fc7\u5206\u4eab\u54e6~");
                }
                // The footer switches to its end text after every completed load, whether or not
                // more pages remain.
                mLoadMoreView.noMoreText();
                if (mOnRefreshListener != null) {
                    // Called for later pages as well as the first, with whether the list ended
                    // empty.
                    mOnRefreshListener.onRefreshComplete(mShareBeans.isEmpty());
                }
                // The next page cursor is taken from the result's time field, not counted up. Any
                // cursor at or below 1 is treated as a first page and clears the list. A null
                // result leaves the cursor unchanged.
                if (result != null) {
                    mPageNextNo = result.time;
                }

                isLoading = false;
            }

        }

        @Override
        public void onFail(Controller controller, ClientException error) {
            if (getContext() != null) {
                // With nothing on screen, the error fills the loading view and a tap on it calls
                // refreshData. Otherwise the error only shows as a toast and the loaded shares
                // stay visible.
                if (mShareBeans.isEmpty()) {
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
                if (mOnRefreshListener != null) {
                    mOnRefreshListener.onRefreshFail();
                }

                // Re-enabled so that scrolling to the end again retries the failed page.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                isLoading = false;
            }
        }
    };

    public void onEventMainThread(final SharePublicEvent event) {
        // Only a share by the logged-in user is inserted. It goes to the front, so it appears in
        // the first cell of the first row.
        if (event.share.user.uid == getLoginAccount().getUid()) {
            mShareBeans.addFirst(event.share);
            mSharesRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps four consecutive entries of mShareBeans to one row: row r shows shares 4r to 4r+3.
     */
    private class SharesRecyclerAdapter extends BaseAdapter {

        // Each row shows up to four shares.
        @Override
        public int getCount() {
            // For 9 shares, 9 % 4 is 1, so the count is 9 / 4 + 1 = 3 rows; for 8 shares it is
            // exactly 2.
            return mShareBeans.size() % 4 > 0 ? mShareBeans.size() / 4 + 1 : mShareBeans.size() / 4;
        }

        @Override
        public ShareBean getItem(int position) {
            // The position is a share index, not a row; getView passes the row times four plus the
            // cell offset.
            return mShareBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShareViewHolder viewHolder;
            // A new row is inflated once and its four thumbnails are made square before the holder
            // is stored in the tag; a recycled row reuses that holder.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.share_grid_item, null);
                viewHolder = new ShareViewHolder(convertView);
                viewHolder.icon1.setAspectRatio(1.0f);
                viewHolder.icon2.setAspectRatio(1.0f);
                viewHolder.icon3.setAspectRatio(1.0f);
                viewHolder.icon4.setAspectRatio(1.0f);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ShareViewHolder) convertView.getTag();
            }

            // Index of the row's first share; for example, row 2 starts at share 8.
            int nPostion = position * 4;
            if (nPostion < mShareBeans.size()) {
                final ShareBean shareBean = getItem(nPostion);
                // Type 1 draws the thumbnail from url and hides the play badge; type 3 draws it
                // from attachment and shows the badge.
                int viewType = shareBean.type;
                if (viewType == 1) {
                    viewHolder.play1.setVisibility(View.GONE);
                    // useHighImage selects the S200 thumbnail URL instead of the S150 one.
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
                // The listener captures this cell's share, so a tap opens that share's detail by
                // its id.
                viewHolder.icon1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareDetailActivity.launch(getActivity(), shareBean.id);
                    }
                });
                viewHolder.icon1.setVisibility(View.VISIBLE);
            } else {
                // A cell past the end of the list becomes INVISIBLE rather than GONE, so the last
                // row keeps its four-cell spacing. Its click listener is cleared so a recycled
                // view cannot open a share it no longer shows.
                viewHolder.play1.setVisibility(View.GONE);
                viewHolder.icon1.setVisibility(View.INVISIBLE);
                viewHolder.icon1.setOnClickListener(null);
            }

            // The second cell repeats the first cell's logic at offset 1.
            if (nPostion + 1 < mShareBeans.size()) {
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

            // The third cell repeats the same logic at offset 2.
            if (nPostion + 2 < mShareBeans.size()) {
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

            // The fourth cell repeats the same logic at offset 3; a row with 4r+3 at or past the
            // list size leaves this cell blank.
            if (nPostion + 3 < mShareBeans.size()) {
                final ShareBean shareBean = getItem(nPostion + 3);
                int viewType = shareBean.type;
                if (viewType == 1) {
                    viewHolder.play4.setVisibility(View.GONE);
                    if (Helper.useHighImage(getContext())) {
                        viewHolder.icon4.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.url)));
                    } else {
                        viewHolder.icon4.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.url)));
                    }
                } else if (viewType == 3) {
                    viewHolder.play4.setVisibility(View.VISIBLE);
                    if (Helper.useHighImage(getContext())) {
                        viewHolder.icon4.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.attachment)));
                    } else {
                        viewHolder.icon4.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.attachment)));
                    }
                }
                viewHolder.icon4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareDetailActivity.launch(getActivity(), shareBean.id);
                    }
                });
                viewHolder.icon4.setVisibility(View.VISIBLE);
            } else {
                viewHolder.play4.setVisibility(View.GONE);
                viewHolder.icon4.setVisibility(View.INVISIBLE);
                viewHolder.icon4.setOnClickListener(null);
            }
            return convertView;
        }
    }

    /**
     * Holds the four thumbnail and play-badge views of one row, so getView looks them up only when
     * the row is first inflated.
     */
    private class ShareViewHolder {
        public SimpleDraweeView icon1;
        public ImageView play1;
        public SimpleDraweeView icon2;
        public ImageView play2;
        public SimpleDraweeView icon3;
        public ImageView play3;
        public SimpleDraweeView icon4;
        public ImageView play4;

        public ShareViewHolder(View view) {
            icon1 = (SimpleDraweeView) view.findViewById(R.id.icon1);
            play1 = (ImageView) view.findViewById(R.id.play1);
            icon2 = (SimpleDraweeView) view.findViewById(R.id.icon2);
            play2 = (ImageView) view.findViewById(R.id.play2);
            icon3 = (SimpleDraweeView) view.findViewById(R.id.icon3);
            play3 = (ImageView) view.findViewById(R.id.play3);
            icon4 = (SimpleDraweeView) view.findViewById(R.id.icon4);
            play4 = (ImageView) view.findViewById(R.id.play4);
        }
    }

    public void onEventMainThread(final ShareDeleteEvent event) {
        // Only the logged-in user's shares are searched. The first share with a matching id is
        // removed through the iterator, which keeps the loop valid, and the loop stops after that
        // one match.
        if (event.share.user.uid == getLoginAccount().getUid()) {
            Iterator<ShareBean> sharesIterator = mShareBeans.iterator();
            while (sharesIterator.hasNext()) {
                ShareBean share = sharesIterator.next();
                if (share.id == event.share.id) {
                    sharesIterator.remove();
                    mSharesRecyclerAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Callbacks for the host: onRefreshBegin comes from onActivityCreated, onRefreshComplete
     * reports whether the list ended empty, and onRefreshFail follows any failed load, whether
     * first page or later.
     */
    public interface OnRefreshListener {
        public void onRefreshBegin();

        public void onRefreshComplete(boolean isEmpty);

        public void onRefreshFail();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        // Must be set before onActivityCreated for onRefreshBegin to be delivered.
        mOnRefreshListener = listener;
    }
}
