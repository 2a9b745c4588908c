/*
 * Shows one user's shares as list rows of four square thumbnails, fetching pages from
 * ShareController and fetching more as the user scrolls near the end. The uid comes from the
 * arguments set by newUserSharesInstance. onActivityCreated runs initData, which starts the first
 * refreshData once. loadData cancels any request still running before it starts a new one.
 * mUserSharesListener fills mShareBeans from cached and network results and keeps mPageNextNo,
 * which serves both as the next-page cursor and as the first-page test. Event bus handlers add or
 * remove shares of the same user as they are published or deleted.
 */
package callara.client.android.petstar.ui.person.other;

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
import callara.client.android.uilibrary.utils.StikkyViewUtils;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;

import java.util.Iterator;
import java.util.LinkedList;

import org.valtarex.loadingview.LoadingView;

public class OtherSpaceShareGridFragment extends ClientFragment {
	/**
	 * Kept from onCreateView because the adapter inflates rows with it, so getView needs
	 * onCreateView to have run first.
	 */
	private LayoutInflater mLayoutInflater;

	private ListView mRecyclerView;
	private LoadingView mLoadingView;
	private BaseAttacher mLoadMoreAttacher;
	
	private final SharesRecyclerAdapter mSharesRecyclerAdapter = new SharesRecyclerAdapter();
	/**
	 * Holds the loaded shares in display order; the adapter reads them in groups of four per row.
	 * addFirst lets a new share go to the front.
	 */
	private final LinkedList<ShareBean> mShareBeans = new LinkedList<ShareBean>();
	/**
	 * refreshData sets this to 0 and each non-null network result replaces it with result.time.
	 * Checks of "<= 1" treat the next response as the first page.
	 */
	private long mPageNextNo = 1;
	private final int mPageSize = 32;

	/**
	 * Returned to Mugen so scrolling starts no second load while one runs. onStart sets it;
	 * onComplete and onFail clear it.
	 */
	private boolean isLoading;
	/**
	 * Makes initData start the first refresh only once per fragment instance.
	 */
	private boolean	mInitData;
	/**
	 * The request now in flight. Cancelling it before a new request keeps an older page from
	 * landing after a refresh.
	 */
	private Controller mLastController;
	private long mUid;

	private OnRefreshListener mOnRefreshListener;

	public static OtherSpaceShareGridFragment newUserSharesInstance(long uid) {
		Bundle bundle = new Bundle();
		bundle.putLong("uid",uid);
		OtherSpaceShareGridFragment shareGridFragment = new OtherSpaceShareGridFragment();
		shareGridFragment.setArguments(bundle);
		return shareGridFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		mLayoutInflater = inflater;
		View view = mLayoutInflater.inflate(R.layout.fragment_other_space_share_grid, null);
		return view;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mRecyclerView = (ListView) view.findViewById(R.id.share_grid_recycler_view);
		// The header takes list position 0, so ListView positions run one ahead of the adapter's
		// row indices.
		mRecyclerView.addHeaderView(mLayoutInflater.inflate(R.layout.other_space_share_grid_header,null));
		mRecyclerView.addFooterView(mLayoutInflater.inflate(R.layout.other_space_share_grid_footer,null));
		mRecyclerView.setDividerHeight(0);
		mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);
		// hasLoadedAllItems always answers false. The listener stops further loads through
		// setLoadMoreEnabled instead.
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
		mLoadMoreAttacher.setLoadMoreOffset(12);

		// Only this point reads the callback, so it must be set before the view is created to have
		// any effect.
		if (mGetStikkyAnimationViewCallBack != null) {
			mStikkyViewUtils = StikkyViewUtils.stickTo(mRecyclerView)
					.listener(mGetStikkyAnimationViewCallBack.listener())
					.scale(mGetStikkyAnimationViewCallBack.scale())
					.alpha(mGetStikkyAnimationViewCallBack.alpha())
					.translation(mGetStikkyAnimationViewCallBack.translation())
					.translationHeight(mGetStikkyAnimationViewCallBack.translationHeight());
			mStikkyViewUtils.build();
		}
		// Header and footer go in before setAdapter, which ListView requires on platform versions
		// before API 19.
		mRecyclerView.setAdapter(mSharesRecyclerAdapter);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registration connects the two onEventMainThread handlers before the first load starts.
		registerCommonEventBus();
		initData();
	}


	/**
	 * Both null checks let a host call this before the view exists. setSelection(0) scrolls back
	 * to the header.
	 */
	public void resetHeaderAnim() {
		if (mStikkyViewUtils != null) {
			mStikkyViewUtils.reset();
		}
		if( mRecyclerView != null ) {
			mRecyclerView.setSelection(0);
		}
	}

	public View getScrollTargerView() {
		return mRecyclerView;
	}

	public void initData() {
		if( !mInitData ) {
			mInitData = true;
			refreshData();
		}
	}

	/**
	 * Cursor 0 makes the next response replace the list. The cache is asked for only while nothing
	 * is loaded, so refreshing a filled list goes straight to the network.
	 */
	public void refreshData() {
		if (mLastController != null) {
			mLastController.cancelController();
		}
		mPageNextNo = 0;
		loadData(mShareBeans.isEmpty());
	}

	private void loadMoreData() {
		loadData(false);
	}

	/**
	 * Each call re-reads the uid from the arguments, so it needs the Bundle built by
	 * newUserSharesInstance.
	 */
	private void loadData(boolean needCache) {
		mUid = getArguments().getLong("uid");
		if( mLastController != null ) {
			mLastController.cancelController();
		}
		// Each page asks for 32 shares, which fill 8 rows of four.
		mLastController = ShareController.getInstance().getUserShares(getLoginAccount(), needCache, mUid,mPageNextNo,mPageSize, mUserSharesListener);
	}

	private Listener<GetUserSharesBean> mUserSharesListener = new Listener<GetUserSharesBean>() {
		@Override
		public void onStart(Controller controller) {
			// A null context means the fragment is detached, so each callback returns before
			// touching views or state.
			if(getContext() == null){
				return;
			}
			isLoading = true;
		}

		@Override
		public void onCacheComplete(Controller controller, GetUserSharesBean result, Object... otherResults) {
			if(getContext() == null){
				return;
			}
			// A cached first page replaces the list, and an empty cached first page leaves it
			// cleared.
			if (mPageNextNo <= 1) {
				mShareBeans.clear();
				mSharesRecyclerAdapter.notifyDataSetInvalidated();
			}
			if(result.shares != null && !result.shares.isEmpty()) {
				mShareBeans.addAll(result.shares);
				mSharesRecyclerAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onCacheFail(Controller controller) {
			// The loading message shows only for a fresh refresh with nothing cached. This
			// callback has no detached check.
			if (mPageNextNo <= 0) {
				mLoadingView.setLoading("正在载入中,请稍候...");
			}
		}

		@Override
		public void onComplete(Controller controller, GetUserSharesBean result, Object... otherResults) {
			if(getContext() == null){
				return;
			}
			if (result != null) {
				if (result.shares != null && !result.shares.isEmpty()) {
					// The list is cleared only when the new page has shares. An empty network
					// first page therefore leaves any cached shares on screen.
					if (mPageNextNo <= 1) {
						mShareBeans.clear();
						mSharesRecyclerAdapter.notifyDataSetInvalidated();
					}
					mShareBeans.addAll(result.shares);
					mSharesRecyclerAdapter.notifyDataSetChanged();
				}

				if (result.shares != null && !result.shares.isEmpty()) {
					// For example, with count 70, pages of 32 give 32 and 64, both below 70, so
					// load-more stays on. A third page of 6 reaches 70 and turns it off. An empty
					// page also turns it off.
					if (mShareBeans.size() >= result.count) {
						mLoadMoreAttacher.setLoadMoreEnabled(false);
					} else {
						mLoadMoreAttacher.setLoadMoreEnabled(true);
						// start() re-arms Mugen so the next scroll to the end triggers
						// loadMoreData.
						mLoadMoreAttacher.start();
					}
				} else {
					mLoadMoreAttacher.setLoadMoreEnabled(false);
				}
			}

			// With shares present the spinner is hidden. Otherwise the no-data message shows,
			// including after an empty first page.
			if (!mShareBeans.isEmpty()) {
				mLoadingView.setLoading(false);
			} else {
				mLoadingView.setNoDataVisible("TA还没有发布分享哦~");
			}

			// This is read before result.time overwrites the cursor below, so it reflects the page
			// just loaded.
			boolean firstPage = mPageNextNo <= 1;
			if (result != null) {
				// A null result leaves the cursor unchanged, so the next load-more asks for the
				// same page again.
				mPageNextNo = result.time;
			}
			isLoading = false;
			// Tells the host that the first page has settled. The check uses the cursor from
			// before it was updated from result.time.
			if (firstPage && mOnRefreshListener != null) {
				mOnRefreshListener.onInitComplete(mShareBeans.isEmpty());
			}
		}

		@Override
		public void onFail(Controller controller, ClientException error) {
			if(getContext() == null){
				return;
			}
			// With nothing loaded, the failure view appears and a tap on it calls refreshData.
			// Otherwise a toast appears and the loaded shares stay visible.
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
			isLoading = false;
			// Load-more is re-enabled with the cursor unchanged, so scrolling to the end retries
			// the same page.
			mLoadMoreAttacher.setLoadMoreEnabled(true);

			// A failure leaves the cursor as it was, so a failed first page still reports
			// completion, with isNoData true when the list is empty.
			if (mPageNextNo <= 1 && mOnRefreshListener != null) {
				mOnRefreshListener.onInitComplete(mShareBeans.isEmpty());
			}
		}
	};

	/**
	 * Caches one row's four thumbnails and their play overlays, so a recycled row skips the
	 * findViewById lookups.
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

	/**
	 * Called once a first-page load ends, whether the network load succeeded or failed. isNoData
	 * is true when no shares are loaded.
	 */
	public interface OnRefreshListener {
		void onInitComplete(boolean isNoData);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	private StikkyViewUtils mStikkyViewUtils;
	private StikkyViewUtils.GetStikkyAnimationViewCallBack mGetStikkyAnimationViewCallBack;

	public void setGetStikkyAnimationViewCallBack(StikkyViewUtils.GetStikkyAnimationViewCallBack callBack) {
		mGetStikkyAnimationViewCallBack = callBack;
	}

	/**
	 * Copies the ids of the loaded shares in display order.
	 */
	private long[] getShareIds() {
		long[] shareIds = new long[mShareBeans.size()];
		for (int i = 0; i < shareIds.length; i++) {
			shareIds[i] = mShareBeans.get(i).id;
		}
		return shareIds;
	}

	private ShareBean[] getShares() {
		return mShareBeans.toArray(new ShareBean[0]);
	}
	/**
	 * Each row binds four consecutive shares; getView derives the first share index from the row
	 * position.
	 */
	private class SharesRecyclerAdapter extends BaseAdapter {

		// each row shows four shares
		@Override
		public int getCount() {
			// This is a rounded-up division, so 9 shares give 9/4 = 2 plus 1 for the remainder, 3
			// rows, and 8 shares give exactly 2.
			return mShareBeans.size() % 4 > 0? mShareBeans.size()/4 + 1: mShareBeans.size()/4;
		}

		@Override
		public ShareBean getItem(int i) {
			// Takes a share index, not a row index; getView passes position*4 plus the slot
			// offset.
			return mShareBeans.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ShareViewHolder viewHolder;
			if(view == null){
				view = mLayoutInflater.inflate(R.layout.share_grid_item,null);
				viewHolder  = new ShareViewHolder(view);
				// Setting the aspect ratio only on first inflation is enough, since a recycled row
				// keeps the square shape.
				viewHolder.icon1.setAspectRatio(1);
				viewHolder.icon2.setAspectRatio(1);
				viewHolder.icon3.setAspectRatio(1);
				viewHolder.icon4.setAspectRatio(1);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ShareViewHolder) view.getTag();
			}

			// For example, row 2 covers shares 8 to 11. With 10 shares, slots 1 and 2 show shares
			// 8 and 9, and slots 3 and 4 are hidden.
			final int nPostion = position * 4;
			if(nPostion < mShareBeans.size()){
				final ShareBean shareBean = getItem(nPostion);
				final int viewType = shareBean.type;
				// Type 1 takes its thumbnail from url with no overlay. Type 3 takes it from
				// attachment and shows the play overlay. Other type values set neither here.
				if(viewType == 1){
					viewHolder.play1.setVisibility(View.GONE);
					// useHighImage selects the 200-size thumbnail URL over the 150-size one.
					if (Helper.useHighImage(getContext())) {
						viewHolder.icon1.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.url)));
					} else {
						viewHolder.icon1.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.url)));
					}
				} else if( viewType == 3 ) {
					viewHolder.play1.setVisibility(View.VISIBLE);
					if (Helper.useHighImage(getContext())) {
						viewHolder.icon1.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.attachment)));
					} else {
						viewHolder.icon1.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.attachment)));
					}
				}
				// A fresh listener on each bind captures this slot's share, so a recycled row
				// opens the share it now shows.
				viewHolder.icon1. setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ShareDetailActivity.launch(getActivity(), shareBean.id);
					}
				});
				viewHolder.icon1.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE keeps the empty slot's space, and clearing the listener stops taps on
				// the blank cell.
				viewHolder.play1.setVisibility(View.GONE);
				viewHolder.icon1.setVisibility(View.INVISIBLE);
				viewHolder.icon1.setOnClickListener(null);
			}

			// The second slot repeats the first slot's binding for share nPostion+1.
			if(nPostion+1 < mShareBeans.size()){
				final ShareBean shareBean = getItem(nPostion+1);
				final int viewType = shareBean.type;
				if(viewType == 1){
					viewHolder.play2.setVisibility(View.GONE);
					if (Helper.useHighImage(getContext())) {
						viewHolder.icon2.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.url)));
					} else {
						viewHolder.icon2.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.url)));
					}
				} else if( viewType == 3 ) {
					viewHolder.play2.setVisibility(View.VISIBLE);
					if (Helper.useHighImage(getContext())) {
						viewHolder.icon2.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.attachment)));
					} else {
						viewHolder.icon2.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.attachment)));
					}
				}
				viewHolder.icon2. setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ShareDetailActivity.launch(getActivity(), shareBean.id);
					}
				});
				viewHolder.icon2.setVisibility(View.VISIBLE);
			}else{
				viewHolder.play2.setVisibility(View.GONE);
				viewHolder.icon2.setVisibility(View.INVISIBLE);
				viewHolder.icon2.setOnClickListener(null);
			}

			// The third slot binds share nPostion+2 the same way.
			if(nPostion+2 < mShareBeans.size()){
				final ShareBean shareBean = getItem(nPostion+2);
				final int viewType = shareBean.type;
				if(viewType == 1){
					viewHolder.play3.setVisibility(View.GONE);
					if (Helper.useHighImage(getContext())) {
						viewHolder.icon3.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.url)));
					} else {
						viewHolder.icon3.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.url)));
					}
				} else if( viewType == 3 ) {
					viewHolder.play3.setVisibility(View.VISIBLE);
					if (Helper.useHighImage(getContext())) {
						viewHolder.icon3.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.attachment)));
					} else {
						viewHolder.icon3.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.attachment)));
					}
				}
				viewHolder.icon3. setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ShareDetailActivity.launch(getActivity(), shareBean.id);
					}
				});
				viewHolder.icon3.setVisibility(View.VISIBLE);
			}else{
				viewHolder.play3.setVisibility(View.GONE);
				viewHolder.icon3.setVisibility(View.INVISIBLE);
				viewHolder.icon3.setOnClickListener(null);
			}

			// The fourth slot binds share nPostion+3 the same way.
			if(nPostion+3 < mShareBeans.size()){
				final ShareBean shareBean = getItem(nPostion+3);
				final int viewType = shareBean.type;
				if(viewType == 1){
					viewHolder.play4.setVisibility(View.GONE);
					if (Helper.useHighImage(getContext())) {
						viewHolder.icon4.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.url)));
					} else {
						viewHolder.icon4.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.url)));
					}
				} else if( viewType == 3 ) {
					viewHolder.play4.setVisibility(View.VISIBLE);
					if (Helper.useHighImage(getContext())) {
						viewHolder.icon4.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.attachment)));
					} else {
						viewHolder.icon4.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.attachment)));
					}
				}
				viewHolder.icon4. setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ShareDetailActivity.launch(getActivity(), shareBean.id);
					}
				});
				viewHolder.icon4.setVisibility(View.VISIBLE);
			}else{
				viewHolder.play4.setVisibility(View.GONE);
				viewHolder.icon4.setVisibility(View.INVISIBLE);
				viewHolder.icon4.setOnClickListener(null);
			}
			return view;
		}


	}

	/**
	 * A share published by this user goes to the front, so it appears first in the top row and the
	 * rest shift by one slot.
	 */
	public void onEventMainThread(SharePublicEvent event) {
		if(event.share.user .uid == mUid){
			mShareBeans.addFirst(event.share);
			mSharesRecyclerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only shares of this user are checked. The first entry with a matching id is removed, and the
	 * loop stops there.
	 */
	public void onEventMainThread(ShareDeleteEvent event) {
		if (event.share.user .uid == mUid) {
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
}
