/*
 * Shows a paged feed of pet shares, either the curated feed or shares from followed users, in a
 * list with sticky headers. When ads exist, the first row is an auto-scrolling ad carousel.
 * ShareController requests are answered by a listener that fills mShareBeans, hands a copy to
 * SharesListAdapter and stores the next-page cursor. Pull-to-refresh resets the cursor, and
 * scrolling near the end requests the next page. Each row has a header with the author and a
 * follow button, and a body bound by ShareViewHolder with like, share and pet links. Like,
 * comment, follow and delete events from the event buses patch mShareBeans in place and rebind.
 * When scrolling stops, checkPlay picks one visible row to auto-play. The first load only starts
 * when initData is called, after onViewCreated has run.
 */
package callara.client.android.petstar.ui.main.share;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.viewpagerindicator.CirclePageIndicator;
import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.AdBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.library.events.ShareDelReviewEvent;
import callara.client.android.library.events.ShareDeleteEvent;
import callara.client.android.library.events.ShareLikeEvent;
import callara.client.android.library.events.ShareReviewEvent;
import callara.client.android.library.events.ShareUnLikeEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.events.message.ReceiveAdEvent;
import callara.client.android.library.http.bean.AttentionSharesBean;
import callara.client.android.library.http.bean.ChoiceSharesBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.petstar.ui.event.VideoAutoPlayEvent;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.petstar.ui.pet.other.OtherPetSpaceActivity;
import callara.client.android.petstar.ui.publicview.ShareView;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.petstar.ui.share.ShareLikesActivity;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareOtherFragment;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.utils.StikkyViewUtils;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.AutoScrollViewPager;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.AndroidUtils;
import callara.client.android.utils.android.IntentUtils;
import callara.client.android.utils.android.NetworkUtils;
import callara.client.android.utils.android.ScreenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * The fragment is its own listener for item clicks, header clicks and sticky-header changes. Rows
 * are an optional ad row at position 0, then one share per row. getHeaderId returns the row
 * position, so every share gets its own header that sticks above it. Sharing to outside services
 * goes through the shareTo* helpers inherited from ShareOtherFragment.
 */
public class ShareListFragment extends ShareOtherFragment implements
        AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener,
        StickyListHeadersListView.OnStickyHeaderOffsetChangedListener, StickyListHeadersListView.OnStickyHeaderChangedListener {

    /**
     * Feed kinds, passed in the "type" argument; onViewCreated maps any other value to
     * TYPE_CHOICE_SHARE. TYPE_ATTENTION_SHARE also shows each share's time and hides the follow
     * button. Only TYPE_CHOICE_SHARE reacts to ReceiveAdEvent.
     */
    public static final int TYPE_CHOICE_SHARE = 0;
    public static final int TYPE_ATTENTION_SHARE = 1;

    private int mType = TYPE_CHOICE_SHARE;

    private YourPetCommandHandlers mYourPetCommandHandlers;

    /**
     * uid of the logged-in account, read once in onViewCreated. Header rows compare it with each
     * author so the follow button is hidden on the user's own shares.
     */
    private long mAccountUid;

    private LayoutInflater mLayoutInflater;

    private StickyListHeadersListView mShareListView;

    private AutoScrollViewPager mAdViewPager;
    private CirclePageIndicator mCirclePageIndicator;

    /**
     * Carousel page views cached by ad index and sized to mAdBeans by the ReceiveAdEvent handler.
     * Null means no ads, which makes AdsViewPagerAdapter report zero pages. Entries are inflated
     * lazily in instantiateItem and then reused.
     */
    private View[] mAdViews = null;

    private LoadMoreView mLoadMoreView;

    /**
     * May hold every received ad four times; see the ReceiveAdEvent handler. Whether it is empty
     * decides if the adapter adds the ad row at position 0.
     */
    private final List<AdBean> mAdBeans = new ArrayList<>();
    private final SharesListAdapter mSharesListAdapter = new SharesListAdapter();
    /**
     * Master list edited by the listeners and event handlers. The adapter only sees a copy, so
     * every change here must be followed by setData before it shows up.
     */
    private final List<ShareBean> mShareBeans = new ArrayList<>();
    private LoadingView mLoadingView;
    /**
     * True from a listener's onStart until its onComplete or onFail. Mugen reads it through
     * isLoading() so a second page request does not start while one is pending.
     */
    private boolean isLoading;

    /**
     * Most recent request, kept so loadData and onDestroyView can cancel it.
     */
    private Controller mLastController;
    /**
     * Paging cursor sent to the controller. refreshData sets it to 0, and after each successful
     * page it becomes result.time, so it is a value taken from the server, not a page counter.
     * While it is 0 or 1, the next result replaces the list instead of being appended.
     */
    private long mPageNextNo = 1;
    private final int mPageSize = 10;
    private BaseAttacher mLoadMoreAttacher;
    private PullToRefreshView mPullToRefreshView;

    /**
     * True when at least four distinct ads arrived. When false, mAdBeans holds each ad four times,
     * so indicator counts are divided by 4.
     */
    private boolean mIsMoreThree = false;

    private StikkyViewUtils mStikkyViewUtils;

    /**
     * Number of avatar slots that fit in a row's likes strip, set in onViewCreated.
     * LikeUsersAdapter caps the users to this count and turns the last slot into a "more" button.
     */
    private int mLikeItemMaxNum;
    private int mItemWidth;
    private int mItemHeight;

    /**
     * Only one like or unlike animation runs at a time: each show method cancels both sets before
     * building and storing a new one.
     */
    private AnimatorSet mShowLikeAnimatorSet;
    private AnimatorSet mHideLikeAnimatorSet;

    /**
     * The share action sheet while it is open. It is cleared when an entry is picked or the sheet
     * is cancelled, so onBackKeyDown only dismisses a sheet that is still showing.
     */
    private ActionShareView mActionShareView;

    /**
     * Set by the first initData call, so every later call does nothing.
     */
    private boolean isInitData = false;

    private boolean mLoadFull = true;

    /**
     * Builds a fragment for the curated feed. The type travels in the arguments Bundle, which the
     * framework restores when it re-creates the fragment.
     */
    public static ShareListFragment newChoiceSharesInstance() {
        Bundle bundle = new Bundle();
        bundle.putInt("type", TYPE_CHOICE_SHARE);
        ShareListFragment usersListFragment = new ShareListFragment();
        usersListFragment.setArguments(bundle);
        return usersListFragment;
    }

    /**
     * Same as newChoiceSharesInstance, but for shares from followed users.
     */
    public static ShareListFragment newAttentionSharesInstance() {
        Bundle bundle = new Bundle();
        bundle.putInt("type", TYPE_ATTENTION_SHARE);
        ShareListFragment usersListFragment = new ShareListFragment();
        usersListFragment.setArguments(bundle);
        return usersListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        // Inflated without a parent, so the root element's layout_ attributes are not resolved
        // against the container.
        return mLayoutInflater.inflate(R.layout.fragment_choice_share, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads the feed kind here rather than in a constructor, because fragments are created
        // through the factory methods with arguments.
        mType = getArguments().getInt("type");
        if (mType != TYPE_ATTENTION_SHARE && mType != TYPE_CHOICE_SHARE) {
            mType = TYPE_CHOICE_SHARE;
        }
        // Slot count is (screen width − 20dp) / 28dp with integer division. For example, on a
        // 1080px screen at 3x density: (1080 − 60) / 84 = 12 slots.
        mLikeItemMaxNum = ScreenUtils.getScreenWidth(getContext());
        mLikeItemMaxNum -= ScreenUtils.dp2px(getContext(), 20);
        mLikeItemMaxNum /= ScreenUtils.dp2px(getContext(), 28);

        // Each avatar is a 24dp square (72px at 3x), so the 28dp slot used above is 4dp wider than
        // the avatar itself.
        mItemWidth = ScreenUtils.dp2px(getContext(), 24);
        mItemHeight = mItemWidth;
        mAccountUid = getLoginAccount().getUid();
        mYourPetCommandHandlers = new YourPetCommandHandlers(getActivity());
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);
        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);
        mShareListView = (StickyListHeadersListView) view.findViewById(R.id.choice_shares_list_view);
        // Two footers are added: first the load-more indicator, hidden until a later page is
        // requested, then a fixed footer view. Because they are footers, getItem returns null for
        // their positions.
        mShareListView.addFooterView(mLoadMoreView);
        mShareListView.addFooterView(mLayoutInflater.inflate(R.layout.choice_share_footview, null));
        // Removes the press highlight and dividers from the wrapped ListView, so rows butt
        // directly against their headers.
        mShareListView.getWrappedList().setDrawingCacheEnabled(false);
        mShareListView.getWrappedList().setSelector(R.color.transparent);
        mShareListView.getWrappedList().setCacheColorHint(0x0000000);
        mShareListView.getWrappedList().setDividerHeight(0);

        mShareListView.setOnItemClickListener(this);
        mShareListView.setOnHeaderClickListener(this);
        mShareListView.setOnStickyHeaderChangedListener(this);
        mShareListView.setOnStickyHeaderOffsetChangedListener(this);
        mShareListView.setDrawingListUnderStickyHeader(true);
        mShareListView.setAreHeadersSticky(true);

        if (mGetStikkyAnimationViewCallBack != null) {
        }

        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        // Pulling restarts from the first page through refreshData.
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        // Mugen calls onLoadMore near the end of the list while isLoading() is false.
        // hasLoadedAllItems always answers false, so the end of the feed is enforced only by
        // setLoadMoreEnabled(false) in the listeners.
        mLoadMoreAttacher = Mugen.with(mShareListView, new MugenCallbacks() {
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

        // Loading starts once the user is within 4 items of the bottom, rather than waiting for
        // the very last row.
        mLoadMoreAttacher.setLoadMoreOffset(4);

        // Registered on the attacher, which forwards scroll callbacks, rather than on the list,
        // because Mugen uses the list's own scroll listener slot.
        mLoadMoreAttacher.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 停止滚动才开始检查播放列表
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Auto-play chooses a row by where its flag views sit in the window, and those
                    // positions are only stable once the list is idle.
                    checkPlay();
                    mLoadFull = true;
                } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    mLoadFull = true;
                } else {
                    mLoadFull = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Ads arrive on the message bus as sticky events, so an ad event posted before this
        // fragment existed is still delivered when it registers. Share and follow events come on
        // the common bus. Both registrations are undone in onDestroyView.
        EventBusUtil.getInstance().getMessageEventBus().registerSticky(this);
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
        // Fades the stuck header as the next one pushes it out: alpha drops in proportion to the
        // offset as a fraction of the header's measured height.
        header.setAlpha(1.0f - (float) offset / header.getMeasuredHeight());
    }

    @Override
    public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
        // A header that has just become sticky starts fully opaque, undoing any fade left over
        // from the previous one.
        header.setAlpha(1.0f);
    }

    @Override
    public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
        // Opens the author's space. For the ad row, getItem returns null and the click is ignored.
        ShareBean bean = mSharesListAdapter.getItem(itemPosition);
        if (bean != null) {
            EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "post_masterhead"));
            OtherSpaceActivity.launch(getActivity(), bean.user.uid, bean.user);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0 || position < parent.getAdapter().getCount()) {
            // With ads present, position 0 is the ad row, where getItem gives null; the carousel's
            // own image listeners handle ad taps. Footer positions also give null, so only real
            // shares open the detail screen.
            ShareBean share = mSharesListAdapter.getItem(position);
            if (share != null) {
                ShareDetailActivity.launch(getActivity(), share.id, share);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here, after onViewCreated has added the footers; older ListView versions require
        // footers to be added before setAdapter.
        mShareListView.setAdapter(mSharesListAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters from both buses and cancels the pending request, so no listener callback or
        // event touches views that are being destroyed.
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The carousel scrolls only while the fragment is resumed and the pager is visible;
        // onPause mirrors this check.
        if (mAdViewPager != null && mAdViewPager.getVisibility() == View.VISIBLE) {
            mAdViewPager.startAutoScroll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops every playing video, so nothing keeps playing while the fragment is paused.
        stopAllPlayVideo();
        if (mAdViewPager != null && mAdViewPager.getVisibility() == View.VISIBLE) {
            mAdViewPager.stopAutoScroll();
        }
    }

    public void resetHeaderAnim() {
        if (mStikkyViewUtils != null) {
            mStikkyViewUtils.reset();
        }
    }

    public void gotoListTop() {
        if (mShareListView != null) {
            // Beyond the 5th row the list jumps straight to the top, where a smooth scroll would
            // run through many rows. Closer to the top it scrolls smoothly.
            if (mShareListView.getWrappedList().getFirstVisiblePosition() > 5) {
                mShareListView.getWrappedList().setSelection(0);
            } else {
                mShareListView.getWrappedList().smoothScrollToPosition(0);
            }
        }
    }

    /**
     * Starts the first load, at most once per fragment and only if nothing has been loaded yet.
     * Pull-to-refresh is disabled until that load ends; both listeners' onComplete and onFail turn
     * it back on.
     */
    public void initData() {
        if (!isInitData) {
            isInitData = true;
            if (mShareBeans.isEmpty()) {
                mPullToRefreshView.setEnabled(false);
                refreshData();
            }
        }
    }

    /**
     * Resetting the cursor to 0 makes onStart hide the load-more footer and makes onComplete
     * replace the list. The cache flag is true only when the list is empty, that is, on a first
     * load.
     */
    private void refreshData() {
        mPageNextNo = 0;
        loadData(mShareBeans.isEmpty());
    }

    /**
     * Continues from the current cursor without the cache flag; the results are appended.
     */
    private void loadMoreData() {
        loadData(false);
    }

    /**
     * Cancels the earlier request before starting a new one, then asks for 10 shares of the feed
     * selected by mType. Both feeds update the same mShareBeans and adapter.
     */
    private void loadData(boolean needCache) {
        if (mLastController != null) {
            mLastController.cancelController();
        }
        if (mType == TYPE_CHOICE_SHARE) {
            mLastController = ShareController.getInstance().getChoiceShares(getLoginAccount(), needCache, mPageNextNo, 10, mGetChoiceSharesListener);
        } else {
            mLastController = ShareController.getInstance().getAttentionShares(getLoginAccount(), needCache, mPageNextNo, 10, mGetAttentionSharesListener);
        }
    }

    /**
     * Handles curated-feed results. Every callback except onCacheFail first checks getContext(),
     * so results that arrive after the fragment is detached are dropped.
     */
    private Listener<ChoiceSharesBean> mGetChoiceSharesListener = new Listener<ChoiceSharesBean>() {
        @Override
        public void onStart(Controller controller) {
            if (getContext() != null) {
                isLoading = true;
                // A cursor above zero means a later page, so the footer shows its loading text. On
                // a refresh (cursor 0) the footer stays hidden.
                if (mPageNextNo > 0) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onCacheComplete(Controller controller, ChoiceSharesBean result, Object... otherResults) {
            if (getContext() != null) {
                // Cached data for a first page (cursor 0 or 1) replaces the list; otherwise it is
                // appended. The adapter is only updated when the cache held shares.
                if (mPageNextNo <= 1) {
                    mShareBeans.clear();
                }
                if (result.shares != null && !result.shares.isEmpty()) {
                    mShareBeans.addAll(result.shares);
                    mSharesListAdapter.setData(mShareBeans);
                }
                if (mStikkyViewUtils != null) {
                    if (mShareBeans.size() <= 3) {
                        mStikkyViewUtils.setEnable(false);
                    } else {
                        mStikkyViewUtils.setEnable(true);
                    }
                }
            }
        }

        @Override
        public void onCacheFail(Controller controller) {
            // Without cached data on a fresh load, the full loading view covers the empty list
            // until the network answers.
            if (mPageNextNo <= 0) {
                mLoadingView.setLoading("正在载入中,请稍候...");
            }
        }

        @Override
        public void onComplete(Controller controller, ChoiceSharesBean result, Object... otherResults) {
            if (getContext() != null) {
                if (mPageNextNo <= 1) {
                    mShareBeans.clear();
                }
                if (result != null) {
                    if (result.shares != null && !result.shares.isEmpty()) {
                        mShareBeans.addAll(result.shares);
                    }
                    mSharesListAdapter.setData(mShareBeans);
                    if (result.shares != null && !result.shares.isEmpty()) {
                        // Load-more stays on until the accumulated list reaches result.count. For
                        // example, with count 25, pages of 10 give 10 and then 20, both below 25,
                        // so it continues; the third page reaches 25 and turns it off. An empty
                        // page also turns it off.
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
                if (!mShareBeans.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    // The empty-state text depends on the feed; the followed feed asks the user to
                    // follow people.
                    if (mType == TYPE_CHOICE_SHARE) {
                        mLoadingView.setNoDataVisible("暂时没有数据哦");
                    } else if (mType == TYPE_ATTENTION_SHARE) {
                        mLoadingView.setNoDataVisible("您还没有关注好友哦，赶紧去添加关注吧");
                    }
                }
                if (mStikkyViewUtils != null) {
                    if (mShareBeans.size() <= 3) {
                        mStikkyViewUtils.setEnable(false);
                    } else {
                        mStikkyViewUtils.setEnable(true);
                    }
                }
                // After each page the footer switches to its end text; onStart switches it back to
                // loading text for the next page.
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setEnabled(true);
                mPullToRefreshView.setRefreshComplete();
                if (result != null) {
                    // The next request continues from the time value the server returned.
                    mPageNextNo = result.time;
                }
                isLoading = false;
            }
        }

        @Override
        public void onFail(Controller controller, ClientException error) {
            if (getContext() != null) {
                // With nothing on screen, the full failure view appears, and tapping it calls
                // refreshData. Otherwise the current list stays and the error detail is shown as a
                // toast.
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
                // Load-more is turned back on, so scrolling to the end again retries with the
                // unchanged cursor.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                isLoading = false;
            }
        }
    };

    /**
     * Same steps as mGetChoiceSharesListener, for AttentionSharesBean results. A change to either
     * flow needs the same change in the other, since both write mShareBeans and the cursor.
     */
    private Listener<AttentionSharesBean> mGetAttentionSharesListener = new Listener<AttentionSharesBean>() {
        @Override
        public void onStart(Controller controller) {
            if (getContext() != null) {
                isLoading = true;
                if (mPageNextNo > 0) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onCacheComplete(Controller controller, AttentionSharesBean result, Object... otherResults) {
            if (getContext() != null) {
                // A first page (cursor 0 or 1) from the cache replaces the list; later pages
                // append.
                if (mPageNextNo <= 1) {
                    mShareBeans.clear();
                }
                if (result.shares != null && !result.shares.isEmpty()) {
                    mShareBeans.addAll(result.shares);
                    mSharesListAdapter.setData(mShareBeans);
                }
                if (mStikkyViewUtils != null) {
                    if (mShareBeans.size() <= 3) {
                        mStikkyViewUtils.setEnable(false);
                    } else {
                        mStikkyViewUtils.setEnable(true);
                    }
                }
            }
        }

        @Override
        public void onCacheFail(Controller controller) {
            if (mPageNextNo <= 0) {
                mLoadingView.setLoading("正在载入中,请稍候...");
            }
        }

        @Override
        public void onComplete(Controller controller, AttentionSharesBean result, Object... otherResults) {
            if (getContext() != null) {
                if (mPageNextNo <= 1) {
                    mShareBeans.clear();
                }
                if (result != null) {
                    if (result.shares != null && !result.shares.isEmpty()) {
                        mShareBeans.addAll(result.shares);
                    }
                    mSharesListAdapter.setData(mShareBeans);
                    if (result.shares != null && !result.shares.isEmpty()) {
                        // Stops loading more once the list holds result.count shares; an empty
                        // page stops it as well.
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
                if (!mShareBeans.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    // The followed feed's empty state asks the user to follow people.
                    if (mType == TYPE_ATTENTION_SHARE) {
                        mLoadingView.setNoDataVisible("您还没有关注好友哦，赶紧去添加关注吧");
                    } else {
                        if (mType == TYPE_CHOICE_SHARE) {
                            mLoadingView.setNoDataVisible("暂时没有数据噢");
                        }
                    }
                }
                if (mStikkyViewUtils != null) {
                    if (mShareBeans.size() <= 3) {
                        mStikkyViewUtils.setEnable(false);
                    } else {
                        mStikkyViewUtils.setEnable(true);
                    }
                }
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setEnabled(true);
                mPullToRefreshView.setRefreshComplete();
                if (result != null) {
                    // The next request continues from the returned time value.
                    mPageNextNo = result.time;
                }
                isLoading = false;
            }
        }

        @Override
        public void onFail(Controller controller, ClientException error) {
            if (getContext() != null) {
                // First-load failure shows the retry view; later failures only show a toast and
                // keep the list.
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
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                isLoading = false;
            }
        }
    };

    /**
     * Shows a snapshot of the shares plus an optional ad row. With ads, position 0 is the ad row
     * and share i is at i + 1; without ads, share i is at i. The ad row's header is hidden, so
     * only shares show an info bar.
     */
    private class SharesListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        private List<ShareBean> shareBeans;

        public void setData(List<ShareBean> shareBeans) {
            // Copies the list, so later edits to mShareBeans are not seen until setData is called
            // again. The ShareBean objects themselves are shared, not copied.
            this.shareBeans = new ArrayList<>(shareBeans);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // For example, 3 shares with ads present gives 4 rows; the footers are added by the
            // list itself.
            int count = (shareBeans != null ? shareBeans.size() : 0);
            if (!mAdBeans.isEmpty()) {
                count++;
            }
            return count;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is the ad carousel and type 1 is a share; the list only recycles a
            // convertView between rows of the same type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (!mAdBeans.isEmpty() && position == 0) {
                return 0;
            }
            return 1;
        }

        @Override
        public ShareBean getItem(int position) {
            // Returns null for the ad row and for positions past the shares. For example, with ads
            // and 3 shares, position 2 gives shareBeans.get(1) and position 4 gives null.
            ShareBean bean = null;
            if (mAdBeans.isEmpty()) {
                if (position < shareBeans.size()) {
                    bean = shareBeans.get(position);
                }
            } else if (position != 0 && position - 1 < shareBeans.size()) {
                bean = shareBeans.get(position - 1);
            }
            return bean;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            // The pager and indicator are built only when the ad row is first inflated, and kept
            // in fields. On reuse, the indicator is recounted and a fresh AdsViewPagerAdapter is
            // installed so the pager picks up changes to mAdBeans.
            if (viewType == 0) {
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.choice_share_adview, null);
                    mCirclePageIndicator = (CirclePageIndicator) convertView.findViewById(R.id.indicator);
                    mAdViewPager = (AutoScrollViewPager) convertView.findViewById(R.id.ad_view_pager);
                    mAdViewPager.setSlideBorderMode(2);
                    // The carousel height is 23/60 of the screen width; on a 1080px screen that is
                    // 414px.
                    mAdViewPager.setLayoutParams(new RelativeLayout.LayoutParams(
                            ScreenUtils.getScreenWidth(getContext()), (ScreenUtils.getScreenWidth(getContext()) * 23 / 60)));
                    mAdViewPager.setAdapter(new AdsViewPagerAdapter());
                    // Advances one page every 5000 ms.
                    mAdViewPager.setInterval(5000);
                    mAdViewPager.startAutoScroll();
                    if (mIsMoreThree) {
                        mCirclePageIndicator.setCount(mAdBeans.size());
                    } else {
                        mCirclePageIndicator.setCount(mAdBeans.size() / 4);
                    }
                    // Starts at ads × 100, a multiple of the ad count, so page % count is 0 and
                    // the first ad shows, with plenty of pages to swipe back through. For example,
                    // 8 entries give page 800, and 800 % 8 = 0.
                    mAdViewPager.setCurrentItem(mAdBeans.size() * 100);
                    mCirclePageIndicator.setViewPager(mAdViewPager);
                } else {
                    if (mIsMoreThree) {
                        mCirclePageIndicator.setCount(mAdBeans.size());
                    } else {
                        mCirclePageIndicator.setCount(mAdBeans.size() / 4);
                    }
                    mAdViewPager.setAdapter(new AdsViewPagerAdapter());
                }
            } else if (viewType == 1) {
                ShareViewHolder viewHolder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.share_list_item, null);
                    viewHolder = new ShareViewHolder(convertView);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ShareViewHolder) convertView.getTag();
                }
                // The holder records the adapter position so fullRefresh and checkPlay can map
                // on-screen views back to beans and sort them.
                viewHolder.position = position;
                final ShareBean shareBean = getItem(position);
                if (shareBean != null) {
                    viewHolder.fullBind(shareBean);
                }
            }
            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // The ad row also gets a header view, but it is hidden (GONE) so the carousel has no
            // info bar.
            final int viewType = getItemViewType(position);
            ShareTitleViewHolder viewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.share_list_item_info_bar, null);
                viewHolder = new ShareTitleViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ShareTitleViewHolder) convertView.getTag();
            }
            if (viewType == 0) {
                viewHolder.rootView.setVisibility(View.GONE);
            } else if (viewType == 1) {
                viewHolder.rootView.setVisibility(View.VISIBLE);
                final ShareBean shareBean = getItem(position);
                if (shareBean != null) {
                    viewHolder.userIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(shareBean.user.icon)));
                    viewHolder.name.setText(shareBean.user.nickName);
                    viewHolder.location.setText(shareBean.address);
                    // The avatar keeps its user in the tag, and the click listener reads it from
                    // there to open that user's space.
                    viewHolder.userIcon.setTag(shareBean.user);
                    viewHolder.userIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserBean b = (UserBean) v.getTag();
                            EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "post_masterhead"));
                            OtherSpaceActivity.launch(getActivity(), b.uid, b);
                        }
                    });
                    // The follow button is made INVISIBLE, keeping its space, on the followed
                    // feed, on the user's own shares, and for authors UserController reports as
                    // special admins.
                    if ((mType == TYPE_ATTENTION_SHARE)
                            || (shareBean.user.uid == mAccountUid)
                            || (UserController.getInstance().isSpecialUserAdmin(shareBean.user.uid))) {
                        viewHolder.attention.setVisibility(View.INVISIBLE);
                    } else {
                        viewHolder.attention.setVisibility(View.VISIBLE);
                        viewHolder.attention.setTag(shareBean);
                        // A followed author shows the muted style, and a tap unfollows; otherwise
                        // a tap follows. Only failures are handled here. The button changes when
                        // AttentionEvent or UnAttentionEvent reaches this fragment and the rows
                        // rebind.
                        if (shareBean.isAttention == 1) {
                            viewHolder.attention.setBackgroundResource(R.drawable.corners_stroke_gray_transparent_bg_small);
                            viewHolder.attention.setTextColor(getResources().getColor(R.color.c999999));
                            viewHolder.attention.setText("已关注");
                            viewHolder.attention.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ShareBean b = (ShareBean) v.getTag();
                                    UserController.getInstance().delFriend(getLoginAccount(), b.user, new Listener<Boolean>() {
                                        @Override
                                        public void onFail(Controller controller, ClientException error) {
                                            ToastUtils.show(getContext(), error.getDetail());
                                        }
                                    });
                                }
                            });
                        } else {
                            viewHolder.attention.setBackgroundResource(R.drawable.corners_stroke_vi_transparent_bg_small);
                            viewHolder.attention.setTextColor(getResources().getColor(R.color.vi));
                            viewHolder.attention.setText("+关注");
                            viewHolder.attention.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ShareBean b = (ShareBean) v.getTag();
                                    UserController.getInstance().addFriend(getLoginAccount(), b.user, b.pet, new Listener<Boolean>() {
                                        @Override
                                        public void onFail(Controller controller, ClientException error) {
                                            ToastUtils.show(getContext(), error.getDetail());
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // One header id per row, so each share's header is separate and sticks only above its
            // own row.
            return position;
        }
    }

    /**
     * Views of one row's info bar, kept as the header convertView's tag.
     */
    private static class ShareTitleViewHolder {

        public View rootView;
        public TextView location;
        public TextView name;
        public SimpleDraweeView userIcon;
        public TextView attention;

        public ShareTitleViewHolder(View view) {
            rootView = view.findViewById(R.id.info_layout);
            location = (TextView) view.findViewById(R.id.location);
            name = (TextView) view.findViewById(R.id.user_name);
            userIcon = (SimpleDraweeView) view.findViewById(R.id.user_icon);
            attention = (TextView) view.findViewById(R.id.attention);
        }
    }

    /**
     * Views of one share row body, kept as the convertView's tag. fullBind resets every view and
     * listener, so a recycled row keeps nothing from the share it showed before.
     */
    private class ShareViewHolder {

        /**
         * Adapter position last bound through getView.
         */
        public int position;
        public ShareView content;

        public SimpleDraweeView petIcon;
        public TextView petName;
        public RoundLetterView petType;
        public TextView time;
        public TextView shareContent;
        public SimpleListView likesUserListLayout;
        public TextView like;
        public TextView comment;
        public TextView share;
        /**
         * Marker views whose window positions checkPlay reads to measure how much of two
         * neighbouring rows is on screen.
         */
        public View topFlag;
        public View bottomFlag;
        /**
         * Whole and split heart overlays animated by showLikeAnim and showUnLikeAnim.
         */
        public View heart;
        public View heartLeft;
        public View heartRight;

        public boolean fullLoad;

        public ShareViewHolder(View view) {
            content = (ShareView) view.findViewById(R.id.video);

            petIcon = (SimpleDraweeView) view.findViewById(R.id.pet_icon);
            petName = (TextView) view.findViewById(R.id.pet_name);
            petType = (RoundLetterView) view.findViewById(R.id.pet_type);
            time = (TextView) view.findViewById(R.id.time);
            shareContent = (TextView) view.findViewById(R.id.share_content);

            likesUserListLayout = (SimpleListView) view.findViewById(R.id.horizontal_user_list);
            like = (TextView) view.findViewById(R.id.like_text);
            comment = (TextView) view.findViewById(R.id.comment_text);
            share = (TextView) view.findViewById(R.id.share_text);

            topFlag = view.findViewById(R.id.topFlag);
            bottomFlag = view.findViewById(R.id.bottomFlag);

            heart = view.findViewById(R.id.share_like_heart);
            heartLeft = view.findViewById(R.id.share_like_heart_left);
            heartRight = view.findViewById(R.id.share_like_heart_right);
        }

        public void sampleBind(ShareBean shareBean) {
            fullLoad = false;

            content.setTag(null);
            content.setOnShareViewListener(null);
            petIcon.setImageURI(null);
            petIcon.setOnClickListener(null);

            petName.setText(shareBean.pet.name);
            petName.setVisibility(View.VISIBLE);
            ViewUtils.setRightDrawable(petName, shareBean.pet.isBoy() ? R.drawable.space_pet_sex_boy : R.drawable.space_pet_sex_girl);
            petName.setOnClickListener(null);

            if (shareBean.pet.breed != null) {
                petType.setTitleText(shareBean.pet.breed.name);
                petType.setTitleColor(parseBreedColor(shareBean.pet.breed.color));
                petType.setBackgroundColor(parseBreedColor(shareBean.pet.breed.color));
                petType.setOnClickListener(null);
                petType.setVisibility(View.VISIBLE);
            } else {
                petType.setVisibility(View.GONE);
            }

            comment.setText(String.valueOf(shareBean.reviewNum));
            like.setText(String.valueOf(shareBean.likeNum));
            like.setTag(null);
            like.setOnClickListener(null);
            share.setOnClickListener(null);

            content.changeShareBean(shareBean, false, 0);

            if (mType == TYPE_ATTENTION_SHARE) {
                time.setText(TimeUtils.timeFormat(shareBean.createTime));
                time.setVisibility(View.VISIBLE);
            } else {
                time.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(shareBean.content)) {
                shareContent.setText(shareBean.content);
                shareContent.setVisibility(View.VISIBLE);
            } else {
                shareContent.setVisibility(View.GONE);
            }

            if (shareBean.likes != null && !shareBean.likes.isEmpty()) {
                likesUserListLayout.setVisibility(View.INVISIBLE);
            } else {
                likesUserListLayout.setVisibility(View.GONE);
            }
        }

        public void fullBind(final ShareBean shareBean) {
            // Clears avatars left from a previous share, because the row may be recycled.
            likesUserListLayout.removeAllViews();
            if (shareBean.likes != null && !shareBean.likes.isEmpty()) {
                likesUserListLayout.setVisibility(View.VISIBLE);
                likesUserListLayout.setDividerView(R.layout.simple_layout_divider);
                likesUserListLayout.setAdapter(new LikeUsersAdapter(shareBean.likes));
                likesUserListLayout.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(Object item, View view, int position) {
                        // The last slot (index mLikeItemMaxNum − 1) is the "more" button from
                        // LikeUsersAdapter and opens the full likes list; any other slot opens
                        // that user's space. With 12 slots and 20 likers, index 11 is "more"; with
                        // 5 likers it never appears.
                        if (position == mLikeItemMaxNum - 1) {
                            ShareLikesActivity.launch(getActivity(), shareBean);
                        } else {
                            UserBean user = (UserBean) item;
                            EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "post_masterhead"));
                            OtherSpaceActivity.launch(getActivity(), user.uid, user);
                        }
                    }
                });
            } else {
                likesUserListLayout.setVisibility(View.GONE);
            }

            comment.setText(String.valueOf(shareBean.reviewNum));
            like.setText(String.valueOf(shareBean.likeNum));
            // The click only plays the animation and calls the controller. isLike, likeNum and the
            // listener change only when ShareLikeEvent or ShareUnLikeEvent reaches this fragment
            // and rebinds. isFastDoubleClick drops rapid repeat taps, and the tag carries this
            // holder to the animation.
            if (shareBean.isLike == 1) {
                ViewUtils.setLeftDrawable(like, R.drawable.share_praise_light);
                like.setTag(this);
                like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!AndroidUtils.isFastDoubleClick()) {
                            showUnLikeAnim((ShareViewHolder) v.getTag(), null);
                            ShareController.getInstance().unlikeShare(getLoginAccount(), shareBean, null);
                        }
                    }
                });
            } else {
                ViewUtils.setLeftDrawable(like, R.drawable.share_praise_grey);
                like.setTag(this);
                like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!AndroidUtils.isFastDoubleClick()) {
                            showLikeAnim((ShareViewHolder) v.getTag(), null);
                            ShareController.getInstance().likeShare(getLoginAccount(), shareBean, null);
                        }
                    }
                });
            }

            content.changeShareBean(shareBean, true, 0);

            // Only the followed feed shows when each share was created.
            if (mType == TYPE_ATTENTION_SHARE) {
                time.setText(TimeUtils.timeFormat(shareBean.createTime));
                time.setVisibility(View.VISIBLE);
            } else {
                time.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(shareBean.content)) {
                shareContent.setText(shareBean.content);
                shareContent.setVisibility(View.VISIBLE);
            } else {
                shareContent.setVisibility(View.GONE);
            }

            // The content's tag is this holder. onClickLike reads it to play the content's own
            // like animation and light the icon at once. It does nothing when the share is already
            // liked, so this gesture can only like.
            content.setTag(this);
            content.setOnShareViewListener(new ShareView.OnShareViewListener() {
                @Override
                public void onClickContent(View v) {
                    ShareDetailActivity.launch(getActivity(), shareBean.id, shareBean);
                }

                @Override
                public void onClickLike(View v) {
                    if (shareBean.isLike != 1) {
                        ShareViewHolder shareViewHolder = (ShareViewHolder) v.getTag();
                        shareViewHolder.content.showLikeAnim();
                        ViewUtils.setLeftDrawable(shareViewHolder.like, R.drawable.share_praise_light);
                        ShareController.getInstance().likeShare(getLoginAccount(), shareBean, null);
                    }
                }
            });

            // The avatar, the name and the breed badge all open the pet's space and log
            // "post_pethead".
            petIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(shareBean.pet.icon)));
            petIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "post_pethead"));
                    OtherPetSpaceActivity.launch(getActivity(), shareBean.pet.id, shareBean.user, true);
                }
            });

            petName.setText(shareBean.pet.name);
            petName.setVisibility(View.VISIBLE);
            ViewUtils.setRightDrawable(petName, shareBean.pet.isBoy() ? R.drawable.space_pet_sex_boy : R.drawable.space_pet_sex_girl);
            petName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "post_pethead"));
                    OtherPetSpaceActivity.launch(getActivity(), shareBean.pet.id, shareBean.user, true);
                }
            });

            if (shareBean.pet.breed != null) {
                petType.setTitleText(shareBean.pet.breed.name);
                petType.setTitleColor(parseBreedColor(shareBean.pet.breed.color));
                petType.setBackgroundColor(parseBreedColor(shareBean.pet.breed.color));
                petType.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "post_pethead"));
                        OtherPetSpaceActivity.launch(getActivity(), shareBean.pet.id, shareBean.user, true);
                    }
                });
                petType.setVisibility(View.VISIBLE);
            } else {
                petType.setVisibility(View.GONE);
            }

            // Opens the share sheet for this share; the chosen target continues in
            // downloadPicAndShare.
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showShareView(shareBean);
                }
            });
        }
    }

    /**
     * Adapter for one row's likes strip. It keeps at most mLikeItemMaxNum users, in list order.
     */
    private class LikeUsersAdapter extends BaseAdapter {

        private final List<UserBean> mUsers = new ArrayList<>();

        public LikeUsersAdapter(List<UserBean> users) {
            mUsers.clear();
            if (users != null && !users.isEmpty()) {
                for (UserBean user : users) {
                    mUsers.add(user);
                    // Stops copying once every slot is filled, so long likes lists cost only one
                    // row of views.
                    if (mUsers.size() == mLikeItemMaxNum) {
                        break;
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return mUsers.size();
        }

        @Override
        public UserBean getItem(int position) {
            return mUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            // The last slot is replaced by a "more" icon whatever user sits there; it is reached
            // only when the list was cut at the cap.
            if (position == mLikeItemMaxNum - 1) {
                ImageView imageView = (ImageView) mLayoutInflater.inflate(R.layout.space_pet_list_item_more, null);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                // Inflated without a parent, so params are usually null; either way the view is
                // forced to the 24dp square.
                if (params == null) {
                    params = new LinearLayout.LayoutParams(mItemWidth, mItemHeight);
                } else {
                    params.width = mItemWidth;
                    params.height = mItemHeight;
                }
                imageView.setLayoutParams(params);
                imageView.setImageResource(R.drawable.icon_more_2);
                v = imageView;
            } else {
                SimpleDraweeView imageView = (SimpleDraweeView) mLayoutInflater.inflate(R.layout.space_pet_list_item, null);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                if (params == null) {
                    params = new LinearLayout.LayoutParams(mItemWidth, mItemHeight);
                } else {
                    params.width = mItemWidth;
                    params.height = mItemHeight;
                }
                imageView.setLayoutParams(params);
                // Likes-strip avatars use the smaller s60 image URL, where header avatars use
                // s100.
                imageView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS60PicUrl(mUsers.get(position).icon)));
                v = imageView;
            }
            return v;
        }
    }

    private StikkyViewUtils.GetStikkyAnimationViewCallBack mGetStikkyAnimationViewCallBack;

    public void setGetStikkyAnimationViewCallBack(StikkyViewUtils.GetStikkyAnimationViewCallBack callBack) {
        mGetStikkyAnimationViewCallBack = callBack;
    }

    /**
     * Plays one floating heart. It fades from 0.25 to 0.8 and rises 48dp over 1200 ms, and grows
     * to 1.2x over 800 ms. It also shakes sideways from −10 to 15px: a 400 ms run played 4 times
     * (3 reversing repeats) after a 300 ms delay, so the shake lasts until about 1900 ms.
     */
    private void showLikeAnim(final ShareViewHolder holder, final Animator.AnimatorListener listener) {
        if (mShowLikeAnimatorSet != null) {
            mShowLikeAnimatorSet.cancel();
        }
        if (mHideLikeAnimatorSet != null) {
            mHideLikeAnimatorSet.cancel();
        }

        ObjectAnimator alpha = ObjectAnimator.ofFloat(holder.heart, "alpha", 0.25f, 0.8f);
        alpha.setDuration(1200);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(holder.heart, "scaleX", 1f, 1.2f);
        scaleX.setDuration(800);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(holder.heart, "scaleY", 1f, 1.2f);
        scaleY.setDuration(800);

        ObjectAnimator shake = ObjectAnimator.ofFloat(holder.heart, "translationX", -10f, 15f);
        shake.setRepeatCount(3);
        shake.setRepeatMode(ObjectAnimator.REVERSE);
        shake.setDuration(400);
        shake.setStartDelay(300);

        ObjectAnimator transY = ObjectAnimator.ofFloat(holder.heart, "translationY", 0, -ScreenUtils.dp2px(getContext(), 48));
        transY.setDuration(1200);
        // Visibility and the like button's enabled state hang only on transY. It starts with the
        // set and ends at 1200 ms, when the heart is hidden even though the shake may still be
        // running. Disabling the like button meanwhile stops overlapping taps. Each step runs
        // through runOnUiThread, and exceptions are swallowed.
        transY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (holder.like != null) {
                                holder.like.setEnabled(false);
                            }
                            if (holder.heart != null) {
                                holder.heart.setVisibility(View.VISIBLE);
                            }
                            if (listener != null) {
                                listener.onAnimationStart(animation);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (holder.like != null) {
                                holder.like.setEnabled(true);
                            }
                            if (holder.heart != null) {
                                holder.heart.setVisibility(View.INVISIBLE);
                            }
                            if (listener != null) {
                                listener.onAnimationEnd(animation);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }

            // A cancel, for example from the next like or unlike, hides the heart but leaves the
            // like button as it was.
            @Override
            public void onAnimationCancel(final Animator animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (holder.heart != null) {
                                holder.heart.setVisibility(View.INVISIBLE);
                            }
                            if (listener != null) {
                                listener.onAnimationCancel(animation);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (holder.heart != null) {
                                holder.heart.setVisibility(View.INVISIBLE);
                            }
                            if (listener != null) {
                                listener.onAnimationRepeat(animation);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
        // Stored so the next like or unlike can cancel it; cancelling fires onAnimationCancel,
        // which hides the heart.
        mShowLikeAnimatorSet = new AnimatorSet();
        mShowLikeAnimatorSet.playTogether(alpha, scaleX, scaleY, shake, transY);
        mShowLikeAnimatorSet.start();
    }

    /**
     * Splits the heart in two halves. The left half rotates to −90° and the right half to +90°,
     * and both fade from 0.8 to 0 over 600 ms. Over 1200 ms they drift 80px down and outward to
     * −100 and +100px. Only the left half's listener toggles the like button and calls the
     * caller's listener; the right half only shows and hides itself.
     */
    private void showUnLikeAnim(final ShareViewHolder holder, final Animator.AnimatorListener listener) {
        if (mShowLikeAnimatorSet != null) {
            mShowLikeAnimatorSet.cancel();
        }
        if (mHideLikeAnimatorSet != null) {
            mHideLikeAnimatorSet.cancel();
        }

        ObjectAnimator roteLeft = ObjectAnimator.ofFloat(holder.heartLeft, "rotation", 0f, -90f).setDuration(600);
        ObjectAnimator alphaLeft = ObjectAnimator.ofFloat(holder.heartLeft, "alpha", .8f, 0.0f).setDuration(600);
        ObjectAnimator translationXLeft = ObjectAnimator.ofFloat(holder.heartLeft, "translationX", -10f, -100f).setDuration(1200);

        ObjectAnimator translationYLeft = ObjectAnimator.ofFloat(holder.heartLeft, "translationY", 0f, 80f).setDuration(1200);
        translationYLeft.setDuration(1200);
        translationYLeft.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (holder.like != null) {
                                holder.like.setEnabled(false);
                            }
                            if (holder.heartLeft != null) {
                                holder.heartLeft.setVisibility(View.VISIBLE);
                            }
                            if (listener != null) {
                                listener.onAnimationStart(animation);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (holder.like != null) {
                                holder.like.setEnabled(true);
                            }
                            if (holder.heartLeft != null) {
                                holder.heartLeft.setVisibility(View.INVISIBLE);
                            }
                            if (listener != null) {
                                listener.onAnimationEnd(animation);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (holder.heartLeft != null) {
                                holder.heartLeft.setVisibility(View.INVISIBLE);
                            }
                            if (listener != null) {
                                listener.onAnimationCancel(animation);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (holder.heartLeft != null) {
                                holder.heartLeft.setVisibility(View.INVISIBLE);
                            }
                            if (listener != null) {
                                listener.onAnimationRepeat(animation);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });

        ObjectAnimator alphaRight = ObjectAnimator.ofFloat(holder.heartRight, "alpha", .8f, 0.0f).setDuration(600);
        ObjectAnimator translationXRight = ObjectAnimator.ofFloat(holder.heartRight, "translationX", 10f, 100f).setDuration(1200);
        ObjectAnimator roteRight = ObjectAnimator.ofFloat(holder.heartRight, "rotation", 0f, 90f).setDuration(600);
        ObjectAnimator translationYRight = ObjectAnimator.ofFloat(holder.heartRight, "translationY", 0f, 80f).setDuration(1200);
        translationYRight.setDuration(1200);
        translationYRight.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (holder.heartRight != null) {
                                holder.heartRight.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (holder.heartRight != null) {
                                holder.heartRight.setVisibility(View.INVISIBLE);
                            }
                        } catch (Exception e) {
                        }
                    }
                });

            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (holder.heartRight != null) {
                                holder.heartRight.setVisibility(View.INVISIBLE);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (holder.heartRight != null) {
                                holder.heartRight.setVisibility(View.INVISIBLE);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });

        // Both halves play in one set, so a single cancel stops them together.
        mHideLikeAnimatorSet = new AnimatorSet();
        mHideLikeAnimatorSet.playTogether(roteLeft, alphaLeft, translationXLeft, translationYLeft,
                roteRight, alphaRight, translationXRight, translationYRight);
        mHideLikeAnimatorSet.start();
    }


    /**
     * Only the curated feed shows ads, and a null choiceAds leaves the current ads in place. Fewer
     * than 4 ads are added four times. For example, 2 ads give 8 entries and an indicator count of
     * 8 / 4 = 2, so pages cycle A, B, A, B over 8 cached views. This repetition means neighbouring
     * pages map to different cached views; with one ad, pages n and n + 1 would both ask for
     * mAdViews[0].
     */
    public void onEventMainThread(ReceiveAdEvent event) {
        if (mType == TYPE_CHOICE_SHARE) {
            if (event.choiceAds != null) {
                mAdBeans.clear();
                if (event.choiceAds.ads != null && !event.choiceAds.ads.isEmpty()) {
                    if (event.choiceAds.ads.size() < 4) {
                        mIsMoreThree = false;
                        mAdBeans.addAll(event.choiceAds.ads);
                        mAdBeans.addAll(event.choiceAds.ads);
                        mAdBeans.addAll(event.choiceAds.ads);
                        mAdBeans.addAll(event.choiceAds.ads);
                    } else {
                        mIsMoreThree = true;
                        mAdBeans.addAll(event.choiceAds.ads);
                    }
                    // A new view array drops the old page views, so the new ads are inflated on
                    // demand.
                    mAdViews = new View[mAdBeans.size()];
                    // If the carousel row already exists it is refreshed here; otherwise getView
                    // builds it from the current data.
                    if (mAdViewPager != null) {
                        mAdViewPager.setAdapter(new AdsViewPagerAdapter());
                        mAdViewPager.setCurrentItem(mAdBeans.size() * 100);
                        if (mIsMoreThree) {
                            mCirclePageIndicator.setCount(mAdBeans.size());
                        } else {
                            mCirclePageIndicator.setCount(mAdBeans.size() / 4);
                        }
                        mAdViewPager.startAutoScroll();
                    }
                    mSharesListAdapter.notifyDataSetChanged();
                } else {
                    // With no ads, mAdBeans stays empty, so getCount drops the ad row and the
                    // pager shows nothing.
                    mAdViews = null;
                    if (mAdViewPager != null) {
                        mAdViewPager.stopAutoScroll();
                        mAdViewPager.setAdapter(null);
                    }
                    mSharesListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Endless pager: reports Integer.MAX_VALUE pages while mAdViews is set, and maps page p to
     * mAdViews[p % length].
     */
    private class AdsViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mAdViews != null ? Integer.MAX_VALUE : 0;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the page view but keeps it in mAdViews, so the same index reuses it later.
            final int i = position % mAdViews.length;
            container.removeView(mAdViews[i]);
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            final int i = position % mAdViews.length;
            View v = mAdViews[i];
            // Inflated once per index. A tap acts on openType: 1 opens an in-app web page, 2 runs
            // redirectUrl through YourPetCommandHandlers, and 3 opens it as an external link; any
            // other value does nothing.
            if (v == null) {
                v = mLayoutInflater.inflate(R.layout.choice_share_ad_item, null);
                mAdViews[i] = v;
                SimpleDraweeView adImageView = (SimpleDraweeView) v.findViewById(R.id.img);
                // Width-to-height ratio of 2.6 for ad images.
                adImageView.setAspectRatio(2.6f);
                if (i >= 0 && i < mAdBeans.size()) {
                    final AdBean adBean = mAdBeans.get(i);
                    adImageView.setImageURI(UriUtils.parseUri(adBean.imageUrl));
                    adImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (adBean.openType == 1) {
                                PublicWebViewActivity.launch(getActivity(), adBean.redirectUrl, adBean.content);
                            } else if (adBean.openType == 2) {
                                mYourPetCommandHandlers.executeCommand(adBean.redirectUrl);
                            } else if (adBean.openType == 3) {
                                Intent intent = IntentUtils.openLink(adBean.redirectUrl);
                                startActivity(intent);
                            }
                        }
                    });
                }
            }
            view.addView(v);
            // The view itself is the page key, matching the identity test in isViewFromObject.
            return mAdViews[i];
        }
    }


    /**
     * Adds one to the review count of the first share with the event's id and rebinds; if no share
     * matches, nothing changes.
     */
    public void onEventMainThread(ShareReviewEvent event) {
        for (ShareBean sb : mShareBeans) {
            if (sb.id == event.share.id) {
                sb.reviewNum++;
                mSharesListAdapter.setData(mShareBeans);
                break;
            }
        }
    }

    public void onEventMainThread(ShareDelReviewEvent event) {
        for (ShareBean sb : mShareBeans) {
            if (sb.id == event.share.id) {
                // Clamped so the count never goes below 0.
                sb.reviewNum = Math.max(0, sb.reviewNum - 1);
                mSharesListAdapter.setData(mShareBeans);
                break;
            }
        }
    }

    /**
     * Marks the share liked, adds one to likeNum, and puts the current user at the front of likes
     * so their avatar shows first. The likes list is created if it was null.
     */
    public void onEventMainThread(ShareLikeEvent event) {
        Account account = getLoginAccount();
        for (ShareBean sb : mShareBeans) {
            if (sb.id == event.share.id) {
                sb.isLike = 1;
                sb.likeNum++;
                if (sb.likes == null) {
                    sb.likes = new LinkedList<>();
                }
                sb.likes.addFirst(account.makeUserBean());
                mSharesListAdapter.setData(mShareBeans);
                break;
            }
        }
    }

    /**
     * Removes every like entry with the current account's uid, and clamps likeNum at 0.
     */
    public void onEventMainThread(ShareUnLikeEvent event) {
        Account account = getLoginAccount();
        for (ShareBean sb : mShareBeans) {
            if (sb.id == event.share.id) {
                sb.isLike = 0;
                sb.likeNum = Math.max(0, sb.likeNum - 1);
                if (sb.likes != null) {
                    for (Iterator<UserBean> likes = sb.likes.iterator(); likes.hasNext(); ) {
                        UserBean like = likes.next();
                        if (like.uid == account.getUid()) {
                            likes.remove();
                        }
                    }
                }
                mSharesListAdapter.setData(mShareBeans);
                break;
            }
        }
    }

    /**
     * Follow state belongs to the author, so every share by that user is updated, and the adapter
     * rebinds once after the loop.
     */
    public void onEventMainThread(AttentionEvent event) {
        for (ShareBean sb : mShareBeans) {
            if (sb.user.uid == event.user.uid) {
                sb.isAttention = 1;
            }
        }
        mSharesListAdapter.setData(mShareBeans);
    }


    public void onEventMainThread(UnAttentionEvent event) {
        for (ShareBean sb : mShareBeans) {
            if (sb.user.uid == event.user.uid) {
                sb.isAttention = 0;
            }
        }
        mSharesListAdapter.setData(mShareBeans);
    }


    /**
     * Removes the deleted share through the iterator, which avoids
     * ConcurrentModificationException, then rebinds.
     */
    public void onEventMainThread(ShareDeleteEvent event) {
        for (Iterator<ShareBean> iter = mShareBeans.iterator(); iter.hasNext(); ) {
            ShareBean sb = iter.next();
            if (sb.id == event.share.id) {
                iter.remove();
                mSharesListAdapter.setData(mShareBeans);
                break;
            }
        }
    }

    private void showShareView(final ShareBean shareBean) {
        // Closes when touched outside; each list entry's index is passed on to
        // downloadPicAndShare.
        mActionShareView = ActionShareView.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                .setCancelableOnTouchOutside(true)
                .show();
        mActionShareView.setActionShareListener(new ActionShareView.ActionShareListener() {
            @Override
            public void onItemClick(final int position) {
                mActionShareView = null;
                downloadPicAndShare(shareBean, position);
            }

            @Override
            public void onCancle() {
                mActionShareView = null;
                // A cancelled sheet is logged with value 6, next to values 1 to 5 for the five
                // targets.
                setMobclickAgentEvent("post_share", 6);
            }
        });
    }

    /**
     * The image is url for type 1 and attachment for type 3; other types or an empty URL share
     * nothing. Positions 0, 3 and 4 pass a local file to share, so the s100 image is downloaded
     * first and sharing runs in onComplete. No onFail is given, so a failed download shares
     * nothing.
     */
    private void downloadPicAndShare(final ShareBean shareBean, final int position) {
        if (shareBean != null) {
            String shareImageUrl = null;
            if (shareBean.type == 1) {
                shareImageUrl = shareBean.url;
            } else if (shareBean.type == 3) {
                shareImageUrl = shareBean.attachment;
            }
            if (!TextUtils.isEmpty(shareImageUrl)) {
                if (position == 0 || position == 4 || position == 3) {
                    BusinessControllers.getInstance().downloadPic(getLoginAccount(),
                            ImageDisplayer.getS100PicUrl(shareImageUrl),
                            new Listener<File>() {
                                @Override
                                public void onComplete(Controller controller, File result, Object... otherResults) {
                                    share(shareBean, result, position);
                                }
                            });
                } else {
                    share(shareBean, null, position);
                }
            }
        }
    }

    /**
     * Maps the sheet index to a target: 0 shareToWeibo with composed text and the local file, 1
     * shareToQQ, 2 shareToQZone, 3 shareToWechat, 4 shareToWechatMoments. Each target is logged
     * with value position + 1 and gets a web URL with its own source constant. Title and default
     * text depend on whether the share is a video (type 3) or an image (type 1).
     */
    private void share(ShareBean shareBean, File pictureFile, int position) {
        String shareTitle = "";
        String imageUrl = "";
        String shareContent = shareBean.content;
        if (shareBean.type == 3) {
            shareTitle = "视频";
            imageUrl = ImageDisplayer.getS100PicUrl(shareBean.attachment);
            if (TextUtils.isEmpty(shareContent)) {
                shareContent = "分享视频";
            }
        } else if (shareBean.type == 1) {
            imageUrl = ImageDisplayer.getS100PicUrl(shareBean.url);
            shareTitle = "图片";
            if (TextUtils.isEmpty(shareContent)) {
                shareContent = "分享图片";
            }
        }
        if (position == 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("分享有宠的").append(shareTitle).append("“").append(shareContent).append("”").append(" ")
                    .append(WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_WEIBO))
                    .append(" @有宠官方微博");
            setMobclickAgentEvent("post_share", 1);
            shareToWeibo(sb.toString(), pictureFile.getAbsolutePath());
        } else if (position == 1) {
            setMobclickAgentEvent("post_share", 2);
            shareToQQ("我分享了有宠的" + shareTitle, shareContent, imageUrl,
                    WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_QQ), false);
        } else if (position == 2) {
            setMobclickAgentEvent("post_share", 3);
            shareToQZone("", shareContent + "(来自有宠)", imageUrl,
                    WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_QZONE), false);
        } else if (position == 3) {
            setMobclickAgentEvent("post_share", 4);
            shareToWechat("分享有宠的" + shareTitle + "，快来看看~", shareContent,
                    pictureFile.getAbsolutePath(),
                    WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_WECHAT), 4);
        } else if (position == 4) {
            setMobclickAgentEvent("post_share", 5);
            shareToWechatMoments(shareContent, "",
                    pictureFile.getAbsolutePath(),
                    WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4);
        }
    }


    /**
     * Rebinds every visible share row in place without notifying the adapter. Both indices are
     * shifted by 1, but the child index i − first still runs from 0 to last − first, so every
     * attached child is visited.
     */
    public void fullRefresh() {
        int first = mShareListView.getWrappedList().getFirstVisiblePosition() - 1;
        int last = mShareListView.getWrappedList().getLastVisiblePosition() - 1;

        List<ShareViewHolder> visibleShareViewHolder = new ArrayList<>();

        for (int i = first; i <= last; i++) {
            View view = mShareListView.getWrappedList().getChildAt(i - first);

            // The sticky list wraps each row in a WrapperView together with its header. The holder
            // sits on the item child, so the children are scanned for a ShareViewHolder tag.
            if (view != null && view instanceof WrapperView) {
                WrapperView wrapperView = (WrapperView) view;
                int count = wrapperView.getChildCount();
                for (int j = 0; j < count; j++) {
                    View v = wrapperView.getChildAt(j);
                    Object viewHolder = v.getTag();
                    if (viewHolder != null) {
                        if (viewHolder instanceof ShareViewHolder) {
                            visibleShareViewHolder.add((ShareViewHolder) viewHolder);
                            break;
                        }
                    }
                }
            }
        }

        for (ShareViewHolder shareViewHolder : visibleShareViewHolder) {
            ShareBean shareBean = mSharesListAdapter.getItem(shareViewHolder.position);
            if (shareBean != null) {
                shareViewHolder.fullBind(shareBean);
            }
        }
    }

    /**
     * When canAutoPlay allows it, collects the visible share holders, sorts them by position and
     * picks one. With one visible it plays that one, with two the one more on screen, with three
     * the middle one, and with none or four or more nothing.
     */
    public void checkPlay() {
        if (canAutoPlay()) {
            int first = mShareListView.getWrappedList().getFirstVisiblePosition() - 1;
            int last = mShareListView.getWrappedList().getLastVisiblePosition() - 1;

            List<ShareViewHolder> visibleShareViewHolder = new ArrayList<>();
            LogUtils.d("VideoAutoPlay", first + "--------------------" + last);
            for (int i = first; i <= last; i++) {
                View view = mShareListView.getWrappedList().getChildAt(i - first);

                if (view != null && view instanceof WrapperView) {
                    WrapperView wrapperView = (WrapperView) view;
                    int count = wrapperView.getChildCount();
                    for (int j = 0; j < count; j++) {
                        View v = wrapperView.getChildAt(j);
                        Object viewHolder = v.getTag();
                        if (viewHolder != null) {
                            if (viewHolder instanceof ShareViewHolder) {
                                visibleShareViewHolder.add((ShareViewHolder) viewHolder);
                                break;
                            }
                        }
                    }
                }
            }
            LogUtils.d("VideoAutoPlay", "符合条件的position个数:" + visibleShareViewHolder.size());
            Collections.sort(visibleShareViewHolder, new Comparator<ShareViewHolder>() {
                @Override
                public int compare(ShareViewHolder lhs, ShareViewHolder rhs) {
                    return lhs.position - rhs.position;
                }
            });
            int playPosition = -1;
            ShareViewHolder playSurfaceView = null;
            if (visibleShareViewHolder.size() == 2) {
                LogUtils.d("VideoAutoPlay", "上面的position:" + visibleShareViewHolder.get(0).position);
                LogUtils.d("VideoAutoPlay", "下面的position:" + visibleShareViewHolder.get(1).position);
                int[] localtion1 = new int[2];
                int[] localtion2 = new int[2];
                // Compares how far the upper row's bottom flag reaches down with how much of the
                // lower row shows above the screen bottom. For example, on a 1920px screen with
                // the bottom flag at y 900 and the top flag at y 1200, 900 is greater than 1920 −
                // 1200 = 720, so the upper row plays.
                visibleShareViewHolder.get(0).bottomFlag.getLocationInWindow(localtion1);
                visibleShareViewHolder.get(1).topFlag.getLocationInWindow(localtion2);
                int topViewHeight = localtion1[1];
                int bottomViewHeight = localtion2[1];
                LogUtils.d("VideoAutoPlay", "上面的高度:" + topViewHeight);
                LogUtils.d("VideoAutoPlay", "下面的高度:" + (ScreenUtils.getScreenHeight(getContext()) - bottomViewHeight));
                if (topViewHeight > ScreenUtils.getScreenHeight(getContext()) - bottomViewHeight) {
                    playPosition = visibleShareViewHolder.get(0).position;
                    playSurfaceView = visibleShareViewHolder.get(0);
                } else {
                    playPosition = visibleShareViewHolder.get(1).position;
                    playSurfaceView = visibleShareViewHolder.get(1);
                }
            } else if (visibleShareViewHolder.size() == 1) {
                playPosition = visibleShareViewHolder.get(0).position;
                playSurfaceView = visibleShareViewHolder.get(0);
            } else if (visibleShareViewHolder.size() == 3) {
                playPosition = visibleShareViewHolder.get(1).position;
                playSurfaceView = visibleShareViewHolder.get(1);
            }
            LogUtils.d("VideoAutoPlay", "目标position:" + playPosition);
            if (playSurfaceView != null) {
                // The event carries the chosen row's auto-play key, for receivers to match
                // against.
                EventBusUtil.getInstance().getCommonEventBus().post(new VideoAutoPlayEvent(playSurfaceView.content.getAutoPlayKey()));
            }
        }
    }

    public void stopAllPlayVideo() {
        // Posts key 0 instead of a row's key, which onPause uses to stop every video.
        EventBusUtil.getInstance().getCommonEventBus().post(new VideoAutoPlayEvent(0));
    }

    /**
     * Setting 1 allows auto-play on any network, and setting 0 never allows it; any other value
     * allows it only on Wi-Fi. For example, setting 2 on mobile data gives false.
     */
    private boolean canAutoPlay() {
        boolean canAutoPlay = true;

        int setting = getLoginAccount().getVoicePlaySetting();
        if (setting == 1 || (NetworkUtils.isWifiConnected(getContext())
                && !(setting == 0 || setting == 1))) {
            LogUtils.d("VideoAutoPlay", "canAutoPlay");
            canAutoPlay = true;
        } else {
            LogUtils.d("VideoAutoPlay", "can not AutoPlay");
            canAutoPlay = false;
        }

        return canAutoPlay;
    }

    /**
     * Returns true only when it dismissed a visible share sheet, so the caller knows the back
     * press was used.
     */
    public boolean onBackKeyDown() {
        boolean b = false;
        if (mActionShareView != null) {
            if (mActionShareView.isShowing()) {
                mActionShareView.dismiss();
                b = true;
            }
        }
        return b;
    }


}
