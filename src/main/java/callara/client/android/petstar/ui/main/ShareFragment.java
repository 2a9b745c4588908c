/*
 * Shows a three-tab home feed of shares in a ViewPager with a sliding tab strip, and lets the user
 * retry or drop shares whose publish failed. The adapter creates or reuses the tab fragments and
 * stores them in fields. The page-change listener, tab-click listener, back-key handler and
 * delayed initData all read those fields, and each checks for null first. Selecting a page stops
 * video, resets both list headers, loads the chosen tab and posts an analytics event, while
 * tapping the tab already shown scrolls it to the top. Failed shares are reloaded on every resume
 * and after each retry or delete, and they feed the title-bar counter and the action-sheet menus.
 */
package callara.client.android.petstar.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.baoyz.actionsheet.ActionSheet;

import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.library.http.bean.AddShareBean;
import callara.client.android.library.store.db.model.ShareModel;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.event.JumpToNewEvent;
import callara.client.android.petstar.ui.event.VideoAutoPlayEvent;
import callara.client.android.petstar.ui.main.share.ShareGridFragment;
import callara.client.android.petstar.ui.main.share.ShareListFragment;
import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.StikkyViewUtils;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.android.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareFragment extends ClientFragment implements StikkyViewUtils.GetStikkyAnimationViewCallBack{
    private ViewPager mViewPager;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private ShareFragmentAdapter mViewPagerAdapter;
    private LayoutInflater mLayoutInflater;
    private TitleBar mTitleBar;
    private ShareGridFragment mNewSharesFragment;
    private ShareListFragment mChoiceSharesFragment;
    private ShareListFragment mAttentionSharesFragment;
    private View mTitleBarRightTextView;
    private View mFragmentSharedLayout;
    /**
     * Snapshot of the shares whose publish failed, rebuilt in place by refreshPendingShares. The
     * title-bar counter and the picker sheet read it.
     */
    private final List<ShareModel> mPendingShares = new ArrayList<ShareModel>();

    public static ShareFragment newInstance() {
        return new ShareFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        // Inflated without a parent, so the root is not attached here and the fragment manager
        // adds it to the container.
        return mLayoutInflater.inflate(R.layout.fragment_shared, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFragmentSharedLayout = view.findViewById(R.id.fragment_shared_layout);
        mTitleBarRightTextView = view.findViewById(R.id.rightTextView);
        // The right-hand text view is the failed-publish counter. Tapping it opens the list of
        // those shares.
        mTitleBarRightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPendingShares();
            }
        });
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // A limit of two on each side keeps all three pages alive at once, so the fragment fields
        // stay set while the user switches tabs.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.margin_20));
        // The adapter uses the fragment manager from getFragmentManager, the same one later passed
        // to the action sheets.
        mViewPagerAdapter = new ShareFragmentAdapter(getFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);

        mPagerSlidingTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.pager_tabstrip);
        mPagerSlidingTabStrip.setViewPager(mViewPager);
        mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Playback is stopped and both list headers are reset before the new page loads.
                // Without this, a video or header animation from the page just left could keep
                // running.
                stopAllPlayVideo();
                if(mChoiceSharesFragment != null){
                    mChoiceSharesFragment.resetHeaderAnim();
                }
                if(mAttentionSharesFragment != null){
                    mAttentionSharesFragment.resetHeaderAnim();
                }
                // Page positions map to tabs as 0 = choice list, 1 = attention list, 2 = new grid.
                // This matches the order in the adapter's getItem.
                if(position == 0){
                    if(mChoiceSharesFragment != null){
                        mChoiceSharesFragment.initData();
                        EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "home_selection"));
                    }

                }else if(position == 1){
                    if(mAttentionSharesFragment != null){
                        mAttentionSharesFragment.initData();
                        EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "home_following"));
                    }
                }else if(position == 2){
                    if(mNewSharesFragment != null){
                        mNewSharesFragment.initData();
                        EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "home_latest"));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mPagerSlidingTabStrip.setOnTabItemClickListener(new PagerSlidingTabStrip.OnTabItemClickListener() {
            @Override
            public void onTabItemClick(int oldPosition, int newPosition) {
                // Only a tap on the tab already selected does anything here. A tap on another tab
                // changes the page, which onPageSelected handles.
                if(oldPosition == newPosition){
                    if(newPosition == 0){
                        if(mChoiceSharesFragment != null){
                            mChoiceSharesFragment.gotoListTop();
                            EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "home_selection"));
                        }
                    }else if(newPosition == 1){
                        if(mAttentionSharesFragment != null){
                            mAttentionSharesFragment.gotoListTop();
                            EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "home_following"));
                        }
                    }else if(newPosition == 2){
                        if(mNewSharesFragment != null){
                            mNewSharesFragment.gotoListTop();
                            EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "home_latest"));
                        }
                    }
                }
            }
        });

        initTitleBar(view);

        // Loads the first tab, which is selected at start, so onPageSelected does not fire for it.
        initData();
        // Registered here and unregistered in onDestroy, so JumpToNewEvent is received only within
        // that span.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so shares that failed while another screen was shown are counted
        // when this one returns.
        refreshPendingShares();
    }

    /** The publishes that failed (status -1 in the local shares table) show as a count in the title bar. */
    private void refreshPendingShares() {
        ShareController.getInstance().getPublicShares(getLoginAccount(), 0, new Listener<List<ShareModel>>() {
            @Override
            public void onComplete(Controller controller, List<ShareModel> result, Object... otherResults) {
                // The list is cleared and refilled from the full result, so each call replaces the
                // previous snapshot rather than adding to it.
                mPendingShares.clear();
                for (ShareModel share : result) {
                    if (share.status == -1) {
                        mPendingShares.add(share);
                    }
                }
                // The view is only touched once onViewCreated has bound it.
                if (mTitleBarRightTextView != null) {
                    ((TextView) mTitleBarRightTextView).setText("发布失败(" + mPendingShares.size() + ")");
                    // The label carries the count in parentheses, for example 3 failed shares give
                    // a count of 3. It is hidden when the count is zero.
                    mTitleBarRightTextView.setVisibility(mPendingShares.isEmpty() ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    /** A failed publish can be sent again (it is then kept anew until it succeeds) or dropped. */
    private void showPendingShares() {
        // The sheet works on a copy, so a click index still maps to the share it showed even if a
        // refresh rebuilds mPendingShares while the sheet is open.
        final List<ShareModel> shares = new ArrayList<ShareModel>(mPendingShares);
        String[] titles = new String[shares.size()];
        for (int i = 0; i < titles.length; i++) {
            ShareModel share = shares.get(i);
            // Each button shows the share's text. A share with empty content shows a type label
            // instead, which is the video label when its type equals ShareBean.TYPE_VIDEO and the
            // image label otherwise.
            titles[i] = !TextUtils.isEmpty(share.content) ? share.content : share.type == ShareBean.TYPE_VIDEO ? "视频" : "图片";
        }
        ActionSheet.createBuilder(getActivity(), getFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles(titles)
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // Picking a share opens a second sheet for that share alone.
                        showPendingShareMenu(shares.get(index));
                    }
                })
                .show();
    }

    private void showPendingShareMenu(final ShareModel share) {
        ActionSheet.createBuilder(getActivity(), getFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("重新发送", "删除")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // addShare keeps the share again under a new row, so the old row goes either way
                        ShareController.getInstance().delPublicShare(getLoginAccount(), share._id, new Listener<Boolean>() {
                            @Override
                            public void onComplete(Controller controller, Boolean result, Object... otherResults) {
                                refreshPendingShares();
                            }
                        });
                        // Index 0 is the resend button and index 1 is delete. For delete, only the
                        // removal started above takes place.
                        if (index == 0) {
                            // The delete and the republish run side by side, and each callback
                            // refreshes the counter, so the list settles after the last one
                            // returns.
                            ShareController.getInstance().publicPendingShare(getLoginAccount(), share, new Listener<AddShareBean>() {
                                @Override
                                public void onComplete(Controller controller, AddShareBean result, Object... otherResults) {
                                    ToastUtils.show(getContext(), "发布成功");
                                    refreshPendingShares();
                                }

                                @Override
                                public void onFail(Controller controller, ClientException error) {
                                    // On failure the error detail is shown, and the counter is
                                    // refreshed as well.
                                    ToastUtils.show(getContext(), error.getDetail());
                                    refreshPendingShares();
                                }
                            });
                        }
                    }
                })
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    // Retries every 200 ms until the choice list fragment has been created by the adapter
    private void initData(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A field set by the adapter during layout may still be null on the first check.
                // In that case the method calls itself again to schedule another check.
                if(mChoiceSharesFragment != null){
                    mChoiceSharesFragment.initData();
                }else{
                    initData();
                }
            }
        }, 200L);

    }

    public void stopAllPlayVideo(){
        // Called on every page change. The event carries 0L and goes to whatever subscribers
        // handle video playback on the common bus.
        EventBusUtil.getInstance().getCommonEventBus().post(new VideoAutoPlayEvent(0L));
    }

    private void initTitleBar(View view) {
        mTitleBar = (TitleBar) view.findViewById(R.id.titleBar);
        // The left view and the title are hidden, so the bar shows only the photo icon on the
        // right.
        mTitleBar.setLeftViewIsGone();
        mTitleBar.setRightView(R.drawable.icon_photo);
        mTitleBar.setTitleViewIsGone();

        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                // Only a MainActivity host can show the hover. Under any other host the tap does
                // nothing.
                if (activity != null && activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.showHover();
                }
            }
        });
    }

    public class ShareFragmentAdapter extends FragmentStatePagerAdapter {

        /**
         * The array length sets the page count, and each index is also the page position used
         * throughout the listeners.
         */
        private final String[] TITLES = { "精选", "关注", "最新"};

        public ShareFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            ClientFragment fragment = null;
            if(position == 0){
                // Positions 0 and 1 reuse the instance held in the field and wire it to this
                // fragment's sticky-animation callback. Position 2 builds a fresh grid on every
                // call and sets no callback.
                if(mChoiceSharesFragment == null){
                    mChoiceSharesFragment = ShareListFragment.newChoiceSharesInstance();
                    mChoiceSharesFragment.setGetStikkyAnimationViewCallBack(ShareFragment.this);
                }
                fragment = mChoiceSharesFragment;
            }else if(position == 1){
                if(mAttentionSharesFragment == null){
                    mAttentionSharesFragment = ShareListFragment.newAttentionSharesInstance();
                    mAttentionSharesFragment.setGetStikkyAnimationViewCallBack(ShareFragment.this);
                }
                fragment = mAttentionSharesFragment;
            }else{
                mNewSharesFragment = ShareGridFragment.newInstance();
                fragment = mNewSharesFragment;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Restored fragments are returned here without getItem, so the fields are set here too.
            Object item = super.instantiateItem(container, position);
            // Casts follow the same position mapping as getItem, so every position other than 0
            // and 1 must hold a ShareGridFragment.
            if (position == 0) {
                mChoiceSharesFragment = (ShareListFragment) item;
            } else if (position == 1) {
                mAttentionSharesFragment = (ShareListFragment) item;
            } else {
                mNewSharesFragment = (ShareGridFragment) item;
            }
            return item;
        }

    }

    @Override
    public StikkyViewUtils.OnStikkyListener listener() {
        // No sticky listener is supplied. Only the views and height below are given to the
        // callback.
        return null;
    }

    @Override
    public List<View> alpha() {
        // The tab strip and the failed-publish counter are returned for the alpha effect. scale
        // returns the same pair.
        ArrayList<View> list = new ArrayList<View>();
        list.add(mPagerSlidingTabStrip);
        list.add(mTitleBarRightTextView);
        return list;
    }

    @Override
    public List<View> scale() {
        ArrayList<View> list = new ArrayList<View>();
        list.add(mPagerSlidingTabStrip);
        list.add(mTitleBarRightTextView);
        return list;
    }

    @Override
    public View translation() {
        // The whole shared layout is the view that gets translated.
        return mFragmentSharedLayout;
    }

    @Override
    public int translationHeight() {
        // The translation height is 48 dp, converted to pixels for the current screen.
        return ScreenUtils.dp2px(getContext(), 48.0f);
    }

    public void onEventMainThread(JumpToNewEvent event) {
        // Switches to page 2, the new grid. This triggers onPageSelected, which loads that tab and
        // stops video.
        mViewPager.setCurrentItem(2);
    }

    public boolean onBackKeyDown() {
        // The choice list is asked first. The attention list is asked only if the choice list does
        // not consume the key, and the new grid is never asked.
        return (mChoiceSharesFragment != null && mChoiceSharesFragment.onBackKeyDown()) || (mAttentionSharesFragment != null && mAttentionSharesFragment.onBackKeyDown());
    }
}
