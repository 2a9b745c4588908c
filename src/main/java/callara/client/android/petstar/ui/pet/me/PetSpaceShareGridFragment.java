/*
 * Shows one pet's shares in a ListView where each row lays out four square thumbnails, and loads
 * more pages from ShareController as the user scrolls. initData runs the first refresh once.
 * loadData cancels any earlier request and sends a new one with the cursor mPageNextNo. The single
 * listener mPetSharesListener applies cached and network results to mShareBeans, updates the
 * loading view, the footer and the Mugen attacher, and then moves the cursor forward. mShareBeans
 * is shared state: the adapter reads it, and the event-bus handlers insert published shares and
 * remove deleted ones. Views and the attacher are built in onViewCreated, the adapter and event
 * bus are attached in onActivityCreated, and any outstanding request is cancelled in onDestroy.
 */
package callara.client.android.petstar.ui.pet.me;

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
import callara.client.android.library.http.bean.GetPetSharesBean;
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

public class PetSpaceShareGridFragment extends ClientFragment {
    private LayoutInflater mLayoutInflater;
    private ListView mRecyclerView;
    private boolean mInitData;
    /**
     * Read from the arguments on every loadData call, then used to filter incoming share events.
     * It stays 0 until the first load runs.
     */
    private long mPetId;

    private BaseAttacher mLoadMoreAttacher;

    /**
     * The most recently issued request. loadData cancels it before starting another, so an older
     * page cannot keep delivering results over a newer one.
     */
    private Controller mLastController;

    private final SharesRecyclerAdapter mSharesRecyclerAdapter = new SharesRecyclerAdapter();
    /**
     * Flat list of shares in display order. Adapter row r shows indices 4r to 4r+3, so any insert
     * or remove shifts every later cell.
     */
    private final LinkedList<ShareBean> mShareBeans = new LinkedList<ShareBean>();
    private LoadMoreView mLoadMoreView;
    /**
     * True from onStart until onComplete or onFail. It is reported to Mugen so another page is not
     * requested while one is in flight.
     */
    private boolean isLoading;
    /**
     * Cursor sent with each request. refreshData sets it to 0; later values come from result.time.
     * The initial 1 still counts as a first page, because the clear checks test for values of 1 or
     * less.
     */
    private long mPageNextNo = 1;
    private final int mPageSize = 32;
    private LoadingView mLoadingView;
    private OnRefreshListener mOnRefreshListener;

    /**
     * loadData reads the pet id from the arguments without a null check, so instances need the
     * arguments this factory sets.
     */
    public static PetSpaceShareGridFragment newPetSharesInstance(long petId) {
        Bundle bundle = new Bundle();
        bundle.putLong("petId", petId);
        PetSpaceShareGridFragment shareGridFragment = new PetSpaceShareGridFragment();
        shareGridFragment.setArguments(bundle);
        return shareGridFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        return mLayoutInflater.inflate(R.layout.fragment_space_share_grid, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The footer starts hidden. onStart shows it only while a later page is loading.
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.noMoreText();
        mLoadMoreView.setVisibility(View.GONE);

        mRecyclerView = (ListView) view.findViewById(R.id.share_grid_recycler_view);
        mRecyclerView.setDividerHeight(0);
        // The footer is added here, before the adapter is set in onActivityCreated, because on
        // older platform versions ListView only accepts footers before setAdapter.
        mRecyclerView.addFooterView(mLoadMoreView);

        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);

        // The attacher asks isLoading before calling onLoadMore, so scrolling during a request
        // does not start a duplicate one.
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
                // Always false. The end of the list is handled by the listener calling
                // setLoadMoreEnabled(false) instead.
                return false;
            }
        });
        mLoadMoreAttacher.setLoadMoreOffset(12);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration lets the two onEventMainThread handlers below receive publish and delete
        // events.
        registerCommonEventBus();

        mRecyclerView.setAdapter(mSharesRecyclerAdapter);
        // Tells the host a refresh is starting. This class does not load data itself here; loading
        // begins when initData or refreshData is called.
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefreshBegin();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the pending request when the fragment is destroyed. Callbacks that still arrive
        // are ignored by the getContext() checks.
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    public void initData() {
        // The guard makes repeated initData calls load only once. Later reloads must go through
        // refreshData.
        if (!mInitData) {
            mInitData = true;
            refreshData();
        }
    }

    public void refreshData() {
        // Resetting to 0 marks the next request as a first page. The cache is requested only when
        // nothing is shown yet. On the first load the empty list asks for the cache; a
        // pull-to-refresh over existing shares goes straight to the network.
        mPageNextNo = 0;
        loadData(mShareBeans.isEmpty());
    }

    private void loadMoreData() {
        loadData(false);
    }

    private Listener<GetPetSharesBean> mPetSharesListener = new Listener<GetPetSharesBean>() {

        @Override
        public void onStart(Controller controller) {
            // A null context means the fragment is detached, so the callback leaves views and
            // state alone.
            if (getContext() != null) {
                isLoading = true;
                // A positive cursor means a later page is loading, so the footer shows the loading
                // text. A refresh (cursor 0) hides it.
                if (mPageNextNo > 0) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onCacheComplete(Controller controller, GetPetSharesBean result, Object... otherResults) {
            if (getContext() != null) {
                // First-page results replace the list instead of appending. Without this, a
                // refresh would duplicate every share already shown.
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
            // A cache miss during a refresh shows the full-screen loading state, because the list
            // has nothing to display yet.
            if (mPageNextNo <= 0) {
                mLoadingView.setLoading("正在载入中,请稍候...");
            }
        }

        @Override
        public void onComplete(Controller controller, GetPetSharesBean result, Object... otherResults) {
            if (getContext() != null) {
                // The same first-page replacement as for cached data. This means network results
                // overwrite a cached first page rather than adding to it.
                if (mPageNextNo <= 1) {
                    mShareBeans.clear();
                    mSharesRecyclerAdapter.notifyDataSetInvalidated();
                }

                if (result != null) {
                    if (result.shares != null && !result.shares.isEmpty()) {
                        mShareBeans.addAll(result.shares);

                        mSharesRecyclerAdapter.notifyDataSetChanged();
                    }

                    if (result.shares != null && !result.shares.isEmpty()) {
                        // result.count is compared with everything loaded so far. For example,
                        // with a count of 40, the first page brings 32 shares (below 40, so paging
                        // stays on) and the second brings 8 more (40, so paging turns off).
                        if (mShareBeans.size() >= result.count) {
                            mLoadMoreAttacher.setLoadMoreEnabled(false);
                        } else {
                            mLoadMoreAttacher.setLoadMoreEnabled(true);
                            mLoadMoreAttacher.start();
                        }
                    } else {
                        // A null or empty page also turns paging off, so scrolling stops asking
                        // for more.
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    }
                }

                // An empty list after a successful load shows the no-data view instead of hiding
                // the loading view.
                if (!mShareBeans.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("暂时没有数据噢");
                }

                // Resets the footer text that onStart switched to loading.
                mLoadMoreView.noMoreText();

                // The next request's cursor comes from the response's time field, not from a page
                // counter. Later pages are keyed by that value, and the first-page checks rely on
                // it being greater than 1. A null result leaves the cursor unchanged.
                if (result != null) {
                    mPageNextNo = result.time;
                }

                // Cleared only after the cursor has moved, so the next onLoadMore uses the updated
                // value.
                isLoading = false;

                if (mOnRefreshListener != null) {
                    mOnRefreshListener.onRefreshComplete(mShareBeans.isEmpty());
                }
            }
        }

        @Override
        public void onFail(Controller controller, ClientException error) {
            if (getContext() != null) {
                // With nothing on screen, the failure appears in the loading view, whose tap
                // handler retries through refreshData. If items are already shown, only a toast
                // appears.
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
                // Paging is re-enabled so a later scroll can retry the page that failed.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                isLoading = false;

                if (mOnRefreshListener != null) {
                    mOnRefreshListener.onRefreshComplete(mShareBeans.isEmpty());
                }
            }
        }
    };

    private void loadData(boolean needCache) {
        mPetId = getArguments().getLong("petId");

        if (mLastController != null) {
            mLastController.cancelController();
        }

        // Each request asks for 32 shares starting at the current cursor, with needCache chosen by
        // the caller.
        mLastController = ShareController.getInstance().getPetShares(getLoginAccount(), needCache, mPetId, mPageNextNo, mPageSize, mPetSharesListener);
    }

    private long[] getShareIds() {
        // Copies share ids into an array in the same order as the list.
        long[] shareIds = new long[mShareBeans.size()];
        for (int i = 0; i < shareIds.length; i++) {
            shareIds[i] = mShareBeans.get(i).id;
        }
        return shareIds;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SharePublicEvent event) {
        // A newly published share for this pet goes to the front, which shifts every cell one slot
        // along the rows.
        if (event.share.pet.id == mPetId) {
            mShareBeans.addFirst(event.share);
            mSharesRecyclerAdapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ShareDeleteEvent event) {
        if (event.share.pet.id == mPetId) {
            // The iterator's own remove is used so the list can be changed during the loop without
            // a ConcurrentModificationException. The loop stops after the first share with a
            // matching id.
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

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public static interface OnRefreshListener {

        public void onRefreshBegin();

        public void onRefreshComplete(boolean isEmpty);

        public void onRefreshFail();

    }

    /**
     * Holds the four cell slots of one row. It is stored in the row view's tag so recycled rows
     * skip the findViewById lookups.
     */
    private class ShareViewHolder {
        public ImageView play1;
        public ImageView play2;
        public ImageView play3;
        public ImageView play4;
        public SimpleDraweeView icon1;
        public SimpleDraweeView icon2;
        public SimpleDraweeView icon3;
        public SimpleDraweeView icon4;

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

    private class SharesRecyclerAdapter extends BaseAdapter {

        // Each row holds four shares.
        @Override
        public int getCount() {
            // For example, 9 shares give 9 % 4 = 1, so 9 / 4 + 1 = 3 rows; 8 shares give exactly 2
            // rows.
            return mShareBeans.size() % 4 > 0 ? mShareBeans.size() / 4 + 1 : mShareBeans.size() / 4;
        }

        @Override
        public ShareBean getItem(int position) {
            // The index here is a share index, not a row index. getView passes position * 4 plus
            // the slot offset.
            return mShareBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ShareViewHolder viewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.share_grid_item, null);
                viewHolder = new ShareViewHolder(convertView);
                // An aspect ratio of 1 makes each thumbnail square, with its height following the
                // width of its cell.
                viewHolder.icon1.setAspectRatio(1);
                viewHolder.icon2.setAspectRatio(1);
                viewHolder.icon3.setAspectRatio(1);
                viewHolder.icon4.setAspectRatio(1);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ShareViewHolder) convertView.getTag();
            }

            // The row's first share index. For example, row 2 with 9 shares covers indices 8 to
            // 11, so only slot 1 is filled and slots 2 to 4 are hidden below.
            int nPostion = position * 4;
            if (nPostion < mShareBeans.size()) {
                final ShareBean shareBean = getItem(nPostion);
                // Type 1 loads its image from url and hides the play overlay. Type 3 loads from
                // attachment and shows the overlay. Other types set neither the image nor the
                // overlay here.
                int viewType = shareBean.type;
                if (viewType == 1) {
                    viewHolder.play1.setVisibility(View.GONE);
                    // The size variant is chosen on every bind from Helper.useHighImage.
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
                // The click handler captures this final shareBean, so a tap opens the share that
                // was bound, even after the row is recycled.
                viewHolder.icon1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareDetailActivity.launch(getActivity(), shareBean.id);
                    }
                });
                viewHolder.icon1.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE, not GONE, keeps the empty cell's space so a partly filled last row
                // stays aligned. Clearing the listener stops a recycled cell from opening a share
                // it no longer shows.
                viewHolder.play1.setVisibility(View.GONE);
                viewHolder.icon1.setVisibility(View.INVISIBLE);
                viewHolder.icon1.setOnClickListener(null);
            }

            // Slot 2 follows the same rules as slot 1, using share index nPostion + 1.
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

            // Slot 3 follows the same rules, using share index nPostion + 2.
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

            // Slot 4 follows the same rules, using share index nPostion + 3. It is the last share
            // a row can show.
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

            // The same view comes back whether it was newly inflated or recycled, now with all
            // four slots rebound.
            return convertView;
        }

    }
}
