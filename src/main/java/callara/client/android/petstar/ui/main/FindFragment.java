/*
 * Builds a discovery screen with three parts: an ad banner that scrolls on its own, a grid of
 * tiles that each launch an activity, and inner command handler classes that each open one screen
 * for a routed alias. The banner is driven by ReceiveAdEvent. onEventMainThread fills mAdBeans,
 * sizes mAdViews to match and swaps in a fresh AdsViewPagerAdapter. That adapter maps its endless
 * positions back onto mAdBeans and caches one inflated view per slot. Bus registration happens in
 * onViewCreated and is undone in onDestroyView, while auto-scrolling follows onResume and onPause.
 */
package callara.client.android.petstar.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.imasson.commandrouter.CommandHandler;
import com.imasson.commandrouter.annotation.CommandAlias;
import com.imasson.commandrouter.annotation.HandlerAlias;
import com.imasson.commandrouter.annotation.ParamAlias;
import com.viewpagerindicator.CirclePageIndicator;

import callara.client.android.library.bean.AdBean;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.library.events.message.ReceiveAdEvent;
import callara.client.android.petstar.R;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.petstar.ui.find.app.AppActivity;
import callara.client.android.petstar.ui.find.game.GameActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpDetailActivity;
import callara.client.android.petstar.ui.find.help.ExpertSpaceActivity;
import callara.client.android.petstar.ui.find.news.MultipageNewsActivity;
import callara.client.android.petstar.ui.find.news.NewsActivity;
import callara.client.android.petstar.ui.find.shop.ShopMainActivity;
import callara.client.android.petstar.ui.find.square.SquareActivity;
import callara.client.android.petstar.ui.find.square.SquareNearPetActivity;
import callara.client.android.petstar.ui.find.square.SquareShareRankActivity;
import callara.client.android.petstar.ui.find.tools.ToolsActivity;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.widget.AutoScrollViewPager;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.IntentUtils;
import callara.client.android.utils.android.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared with the inner adapter: while ads are shown, mAdBeans and mAdViews have the same
 * length, because the adapter indexes both with the same pos % size.
 */
public class FindFragment extends ClientFragment {

    private TitleBar mTitleBar;

    private CirclePageIndicator mCirclePageIndicator;
    private AutoScrollViewPager mAdViewPager;
    /**
     * One cached banner view per entry of mAdBeans, filled lazily by instantiateItem. It is null
     * while no ads are shown and rebuilt whole on each ad event that carries ads.
     */
    private View[] mAdViews;

    /**
     * Divider shown in the banner's place when there are no ads, and hidden whenever the banner is
     * shown.
     */
    private View mLineFlagView;
    private View mHelpLayout;
    private View mShopLayout;
    private View mNewsLayout;
    private View mSquareLayout;
    private View mToolsLayout;
    /**
     * True when the ad list had four or more entries and was used as is; false when it was
     * repeated four times. Only the indicator count reads it.
     */
    private boolean mIsMoreThree;
    /**
     * Runs the redirect string of an ad whose openType is 2; created again on each onViewCreated.
     */
    private YourPetCommandHandlers mYourPetCommandHandlers;
    /**
     * Kept from onCreateView so the adapter can inflate banner items later, outside the view
     * callbacks.
     */
    private LayoutInflater mLayoutInflater;

    /**
     * Ads currently backing the banner, possibly repeated; final, so the adapter and the event
     * handler always work on the same list instance.
     */
    private final List<AdBean> mAdBeans = new ArrayList<>();

    /**
     * Public no-argument constructor, which Android needs to re-create the fragment.
     */
    public FindFragment() {
    }

    /**
     * Takes no arguments, so the fragment carries no argument bundle.
     */
    public static FindFragment newInstance() {
        return new FindFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        // Inflates with a null parent, so the inflater applies no layout params from the root
        // element.
        return inflater.inflate(R.layout.fragment_find, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTitleBar(view);
        mCirclePageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        mAdViewPager = (AutoScrollViewPager) view.findViewById(R.id.ad_view_pager);
        // Sizes the banner to the full screen width and a height of width * 23 / 60. For a
        // 1080-pixel-wide screen that is 1080 * 23 / 60 = 414 pixels; multiplying before dividing
        // keeps integer division from losing the fraction early.
        mAdViewPager.setLayoutParams(new RelativeLayout.LayoutParams(ScreenUtils.getScreenWidth(getContext()), ScreenUtils.getScreenWidth(getContext()) * 23 / 60));
        // Auto-scroll waits 5000 ms between pages.
        mAdViewPager.setInterval(5000L);
        // This adapter is attached before any ad event, while mAdBeans is still empty, so it counts
        // no pages until onEventMainThread fills the list and swaps the adapter.
        mAdViewPager.setAdapter(new AdsViewPagerAdapter());
        mCirclePageIndicator.setViewPager(mAdViewPager);

        mYourPetCommandHandlers = new YourPetCommandHandlers(getActivity());

        mHelpLayout = view.findViewById(R.id.helper_layout);
        mHelpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpertHelpActivity.launch(getActivity());
            }
        });

        mNewsLayout = view.findViewById(R.id.news_layout);
        mNewsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsActivity.launch(getActivity());

                // After launching, a MobclickAgentEvent with a fixed key is posted on the common
                // bus so the tap can be counted.
                EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "explore_information"));
            }
        });

        mShopLayout = view.findViewById(R.id.shop_layout);
        mShopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShopMainActivity.launch(getActivity());

                EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "explore_POINTS"));
            }
        });

        mToolsLayout = view.findViewById(R.id.tools_layout);
        mToolsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolsActivity.launch(getActivity());
            }
        });

        mSquareLayout = view.findViewById(R.id.square_layout);
        mSquareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SquareActivity.launch(getActivity());
            }
        });
        // Its visibility is switched by onEventMainThread, opposite to the banner.
        mLineFlagView = view.findViewById(R.id.line_flag);

        // These tiles only launch screens and are never changed later, so no field keeps them.
        view.findViewById(R.id.game_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameActivity.launch(getActivity());
            }
        });
        view.findViewById(R.id.app_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppActivity.launch(getActivity());
            }
        });

        view.findViewById(R.id.like_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SquareShareRankActivity.launch(getActivity());
            }
        });

        view.findViewById(R.id.near_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SquareNearPetActivity.launch(getActivity());
            }
        });

        // Registered last, after every view field is assigned, because a sticky ad event may be
        // delivered during registration and onEventMainThread uses mAdViewPager,
        // mCirclePageIndicator and mLineFlagView.
        EventBusUtil.getInstance().getMessageEventBus().registerSticky(this);
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onViewCreated, so ad events stop reaching views that are
        // gone; a new view registers again.
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a visible banner auto-scrolls; after an empty ad list hid it, nothing restarts
        // here.
        if (mAdViewPager != null && mAdViewPager.getVisibility() == View.VISIBLE) {
            mAdViewPager.startAutoScroll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops paging while the fragment is not in the foreground; onResume restarts it under the
        // same visibility check.
        if (mAdViewPager != null && mAdViewPager.getVisibility() == View.VISIBLE) {
            mAdViewPager.stopAutoScroll();
        }
    }

    /**
     * Leaves only the centred title text, with both side views hidden.
     */
    private void initTitleBar(View rootView) {
        mTitleBar = (TitleBar) rootView.findViewById(R.id.titleBar);

        mTitleBar.setLeftViewIsGone();
        mTitleBar.setTitleView("发现");
        mTitleBar.setRightViewIsGone();
    }

    /**
     * Rebuilds the banner from the event's ad list. A null findAds leaves the banner exactly as it
     * was; a null or empty ads list hides it.
     */
    public void onEventMainThread(ReceiveAdEvent event) {
        if (event.findAds != null) {
            // With no ads the pager is detached before the list is emptied, and hidden, so the
            // modulo in the adapter is never reached with an empty list. The divider line takes
            // the banner's place.
            if ((event.findAds.ads == null) || (event.findAds.ads.isEmpty())) {
                mAdViewPager.stopAutoScroll();
                mAdViewPager.setAdapter(null);
                mAdBeans.clear();
                mAdViews = null;
                mAdViewPager.setVisibility(View.GONE);
                mCirclePageIndicator.setVisibility(View.GONE);
                mLineFlagView.setVisibility(View.VISIBLE);
            } else {
                // Cleared first so ads from an earlier event never stay behind.
                mAdBeans.clear();
                // Fewer than four ads are repeated four times so the endless pager always has enough pages
                if (event.findAds.ads.size() < 4) {
                    mIsMoreThree = false;
                    mAdBeans.addAll(event.findAds.ads);
                    mAdBeans.addAll(event.findAds.ads);
                    mAdBeans.addAll(event.findAds.ads);
                    mAdBeans.addAll(event.findAds.ads);
                } else {
                    mIsMoreThree = true;
                    mAdBeans.addAll(event.findAds.ads);
                }
                if (mIsMoreThree) {
                    // The indicator counts distinct ads. Five ads fill mAdBeans with 5 entries and
                    // show 5 dots, while three ads fill it with 12 entries and 12 / 4 = 3 dots.
                    mCirclePageIndicator.setCount(mAdBeans.size());
                } else {
                    mCirclePageIndicator.setCount(mAdBeans.size() / 4);
                }
                mAdViewPager.setVisibility(View.VISIBLE);
                mCirclePageIndicator.setVisibility(View.VISIBLE);
                mLineFlagView.setVisibility(View.GONE);
                // A new, all-null cache sized to the new list, so views built for earlier ads are
                // never shown for the new ones.
                mAdViews = new View[mAdBeans.size()];
                // A fresh adapter makes the pager build its pages again from the new list.
                mAdViewPager.setAdapter(new AdsViewPagerAdapter());
                // Starts at size * 100, a multiple of the list size, so the first page shown is
                // index 0 and about a hundred rounds can be swiped backwards. With 12 entries,
                // position 1200 maps to 1200 % 12 = 0.
                mAdViewPager.setCurrentItem(mAdBeans.size() * 100);
                mAdViewPager.startAutoScroll();
            }
        }
    }

    /**
     * Maps the pager's endless positions to mAdBeans by modulo. Positions that land on the same
     * slot share one cached view, so the pager must keep fewer live pages than mAdBeans has
     * entries. Repeating short lists to at least four entries keeps that true for the three pages
     * a ViewPager keeps around by default.
     */
    private class AdsViewPagerAdapter extends PagerAdapter {

        public AdsViewPagerAdapter() {
        }

        @Override
        public int getCount() {
            // With ads the count is effectively endless so the auto-scroll and swiping never reach
            // a last page, and with none it is zero. The real page is always pos % mAdBeans.size().
            return mAdBeans.isEmpty() ? 0 : Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the views themselves, since instantiateItem returns the view it added.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Uses the same modulo as instantiateItem, so the view removed is the one added for
            // that position.
            final int newPosition = position % mAdBeans.size();
            container.removeView(mAdViews[newPosition]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int pos) {
            // pos can approach Integer.MAX_VALUE; the modulo brings it into 0 to size - 1. With 12
            // entries, pos 1205 gives slot 5.
            final int position = pos % mAdBeans.size();

            View view = mAdViews[position];
            // Inflated once per slot and reused whenever the pager returns to a position with that
            // slot.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.choice_share_ad_item, null);
                SimpleDraweeView img = (SimpleDraweeView) view.findViewById(R.id.img);
                // Fixes width to height at 2.6, so the image height follows its width.
                img.setAspectRatio(2.6f);

                // Captured as final, so the click handler keeps the ad this slot was built for.
                final AdBean adBean = mAdBeans.get(position);
                img.setImageURI(UriUtils.parseUri(adBean.imageUrl));
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // openType picks the action. 1 opens the redirect URL in the in-app web
                        // view with content as the third argument, 2 runs it as a routed command,
                        // and 3 starts the intent IntentUtils.openLink builds from it. Any other
                        // value makes the tap do nothing.
                        if (adBean.openType == 1) {
                            PublicWebViewActivity.launch(getActivity(), adBean.redirectUrl, adBean.content);
                        } else if (adBean.openType == 2) {
                            mYourPetCommandHandlers.executeCommand(adBean.redirectUrl);
                        } else if (adBean.openType == 3) {
                            Intent browser = IntentUtils.openLink(adBean.redirectUrl);
                            startActivity(browser);
                        }
                    }
                });
                mAdViews[position] = view;
            } else {
                view = mAdViews[position];
            }
            container.addView(view);
            // Returns the same view that was added, which isViewFromObject relies on to match
            // pages.
            return mAdViews[position];
        }
    }

    /**
     * 新闻详情
     */
    @HandlerAlias("news")
    public class NewsInfoCommandHandler extends CommandHandler {

        /**
         * Alias news with command info reads a long newsId and opens the multipage news screen.
         * Each handler here is an inner class, so getActivity() refers to this fragment's host.
         */
        @CommandAlias("info")
        public void info(Object any, @ParamAlias("newsId") long newsId) {
            MultipageNewsActivity.launch(getActivity(), newsId);
        }
    }

    /**
     * 帮助 - 专家空间
     */
    @HandlerAlias("help")
    public class HelpExpertSpaceCommandHandler extends CommandHandler {

        /**
         * Three handlers share the help alias and differ only by command: expertDetail reads uid
         * and opens the expert's space.
         */
        @CommandAlias("expertDetail")
        public void info(Object any, @ParamAlias("uid") long uid) {
            ExpertSpaceActivity.launch(getActivity(), uid);
        }
    }

    /**
     * 帮助 - 详情
     */
    @HandlerAlias("help")
    public class HelpDetailCommandHandler extends CommandHandler {

        /**
         * Under help, info reads helpId and opens that help item's detail.
         */
        @CommandAlias("info")
        public void info(Object any, @ParamAlias("helpId") long helpId) {
            ExpertHelpDetailActivity.launch(getActivity(), helpId);
        }
    }

    /**
     * 帮助 - 首页
     */
    @HandlerAlias("help")
    public class HelpIndexCommandHandler extends CommandHandler {

        /**
         * Under help, index takes no parameters and opens the help home, the same screen as the
         * help tile.
         */
        @CommandAlias("index")
        public void info(Object any) {
            ExpertHelpActivity.launch(getActivity());
        }
    }

    /**
     * 商品详情
     */
    @HandlerAlias("goods")
    public class GoodsDetailCommandHandler extends CommandHandler {

        @CommandAlias("detail")
        public void info(Object any, @ParamAlias("goodsId") long goodsId) {

        }
    }

    /**
     * 商铺首页
     */
    @HandlerAlias("store")
    public class StoreIndexCommandHandler extends CommandHandler {

        /**
         * Alias store with command index opens the shop home, the same screen as the shop tile.
         */
        @CommandAlias("index")
        public void info(Object any) {
            ShopMainActivity.launch(getActivity());
        }
    }

    /**
     * 分享 - 详情
     */
    @HandlerAlias("share")
    public class ShareInfoCommandHandler extends CommandHandler {

        /**
         * Alias share with command info reads shareId and opens that share's detail.
         */
        @CommandAlias("info")
        public void info(Object any, @ParamAlias("shareId") long shareId) {
            ShareDetailActivity.launch(getActivity(), shareId);
        }
    }

    /**
     * 用户主页
     */
    @HandlerAlias("user")
    public class UserDetailCommandHandler extends CommandHandler {

        /**
         * Alias user with command detail reads uid into iUid and passes null as the third argument
         * of OtherSpaceActivity.launch.
         */
        @CommandAlias("detail")
        public void info(Object any, @ParamAlias("uid") long iUid) {
            OtherSpaceActivity.launch(getActivity(), iUid, null);
        }
    }
}
