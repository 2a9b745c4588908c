/*
 * Shows the logged-in user's avatar, nickname and coin balance above a three-page ViewPager
 * holding the task, statement and orders fragments, opening on the page given by the showIndex
 * extra. The pager adapter records each fragment as it is created or restored. The activity uses
 * those references to call initData on the page first shown and on every page selected later. Tab
 * taps and swipes both end in changeItemColor, which highlights the active tab. The balance is
 * fetched in onCreate and again whenever a SynTaskEvent arrives on the common event bus, which the
 * activity joins in onCreate and leaves in onDestroy.
 */
package callara.client.android.petstar.ui.find.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.library.http.bean.UserWealthBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.petstar.ui.event.SynTaskEvent;
import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;

public class ShopAccountActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private View mRootLayout;
    private SimpleDraweeView mIconImageView;
    private TextView mNicknameSexTextView;
    private TextView mScoreTextView;
    private TextView mTabTaskView;
    private TextView mTabExchangeView;
    private TextView mTabDetailView;
    private ViewPager mViewPager;
    private ScoreFragmentAdapter mScoreFragmentAdapter;
    /**
     * Page to open first, read from the showIndex extra; it also picks which fragment initData
     * waits for.
     */
    private int mShowIndex;

    /**
     * References to the pager's fragments, null until the adapter creates or restores each one;
     * onPageSelected and initData null-check them.
     */
    private ScoreTaskFragment mScoreTaskFragment;
    private ScoreStatementFragment mScoreStatementFragment;
    private OrdersFragment mOrdersFragment;

    /**
     * Pager positions are 0 for tasks, 1 for statements and 2 for orders, the same order the
     * adapter's getItem uses.
     */
    public static final int SHOW_INDEX_SCORE_TASKS = 0;
    public static final int SHOW_INDEX_SCORE_STATEMENTS = SHOW_INDEX_SCORE_TASKS + 1;
    public static final int SHOW_INDEX_SCORE_ORDERS = SHOW_INDEX_SCORE_TASKS + 2;

    /**
     * Does nothing when from is null; a showIndex outside 0 to 2 leaves initData with no page to
     * initialise.
     */
    public static void launch(Activity from, int showIndex) {
        if (from != null) {
            Intent intent = new Intent(from, ShopAccountActivity.class);
            intent.putExtra("showIndex", showIndex);
            from.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop_account);

        // Joined here and left in onDestroy, so SynTaskEvent reaches this activity for its whole
        // lifetime.
        EventBusUtil.getInstance().getCommonEventBus().register(this);

        // Defaults to the task page when the extra is missing.
        mShowIndex = getIntent().getIntExtra("showIndex", 0);

        mRootLayout = findViewById(R.id.all_layout);
        mIconImageView = (SimpleDraweeView) findViewById(R.id.icon);
        mNicknameSexTextView = (TextView) findViewById(R.id.nickname);
        mScoreTextView = (TextView) findViewById(R.id.score_count);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mTabTaskView = (TextView) findViewById(R.id.tab_task);
        mTabExchangeView = (TextView) findViewById(R.id.tab_exchange);
        mTabDetailView = (TextView) findViewById(R.id.tab_detail);

        initTitleBar();

        refreshAccountInfo();

        mScoreFragmentAdapter = new ScoreFragmentAdapter(getSupportFragmentManager());
        // With three pages, a limit of 2 keeps every page alive once created, so the stored
        // fragment references stay valid while switching pages.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mScoreFragmentAdapter);
        // The page-change listener is attached later in setListener, so this call does not reach
        // onPageSelected. That is why the tab colour is set on the next line and the start page is
        // initialised through initData.
        mViewPager.setCurrentItem(mShowIndex);
        changeItemColor(mShowIndex);

        // The balance arrives asynchronously and is written to the score text when the request
        // completes.
        getUserVealth();

        setListener();

        initData();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    /**
     * Refetches the coin balance on each SynTaskEvent from the common event bus.
     */
    public void onEventMainThread(SynTaskEvent event) {
        getUserVealth();
    }


    private void getUserVealth() {
        UserController.getInstance().getUserWealth(getLoginAccount(), new Listener<UserWealthBean>() {
            @Override
            public void onComplete(Controller controller, UserWealthBean result, Object... otherResults) {
                refreshGodInfo(result.coinCount);
            }
        });
    }

    private void setListener() {
        // Logs the consume event, opens the shop main screen and closes this one.
        findViewById(R.id.exchange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "mymoney_consume"));
                ShopMainActivity.launch(getActivity());
                finish();
            }
        });
        mTabTaskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0);
                changeItemColor(0);
            }
        });
        // The detail tab maps to page 1 and the exchange tab to page 2, matching changeItemColor's
        // colouring.
        mTabDetailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
                changeItemColor(1);
            }
        });
        mTabExchangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(2);
                changeItemColor(2);
            }
        });
        // Swipes and tab taps both land in onPageSelected, which recolours the tabs and tells the
        // newly shown fragment to initialise; a fragment not yet created is skipped.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                changeItemColor(position);
                if (position == 0) {
                    if (mScoreTaskFragment != null) {
                        mScoreTaskFragment.initData();
                    }
                } else if (position == 1) {
                    if (mScoreStatementFragment != null) {
                        mScoreStatementFragment.initData();
                    }
                } else if (position == 2) {
                    if (mOrdersFragment != null) {
                        mOrdersFragment.initData();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    // Pager fragments are created lazily; retry after a delay until the shown one exists.
    private void initData() {
        // Each attempt checks the fragment for mShowIndex. If it is still null, the method calls
        // itself and queues another delayed attempt, so it keeps trying until the pager
        // instantiates that page. An mShowIndex outside 0 to 2 stops after one attempt.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mShowIndex == 0) {
                    if (mScoreTaskFragment != null) {
                        mScoreTaskFragment.initData();
                    } else {
                        initData();
                    }
                } else if (mShowIndex == 1) {
                    if (mScoreStatementFragment != null) {
                        mScoreStatementFragment.initData();
                    } else {
                        initData();
                    }
                } else if (mShowIndex == 2) {
                    if (mOrdersFragment != null) {
                        mOrdersFragment.initData();
                    } else {
                        initData();
                    }
                }
            }
        }, 500);
    }

    /**
     * Highlights one tab with the vi colour and sets the others to black: 0 is the task tab, 1 the
     * detail tab, and any other index, including 2, the exchange tab.
     */
    private void changeItemColor(int index) {
        if (index == 0) {
            mTabTaskView.setTextColor(getResources().getColor(R.color.vi));
            mTabExchangeView.setTextColor(getResources().getColor(R.color.black));
            mTabDetailView.setTextColor(getResources().getColor(R.color.black));

        } else if (index == 1) {
            mTabTaskView.setTextColor(getResources().getColor(R.color.black));
            mTabExchangeView.setTextColor(getResources().getColor(R.color.black));
            mTabDetailView.setTextColor(getResources().getColor(R.color.vi));
        } else {
            mTabTaskView.setTextColor(getResources().getColor(R.color.black));
            mTabExchangeView.setTextColor(getResources().getColor(R.color.vi));
            mTabDetailView.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * Back finishes the activity, and the right-hand help entry opens the shop help page in the
     * shared web view.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("我的宠币");
        mTitleBar.setRightView("帮助");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PublicWebViewActivity.launch(ShopAccountActivity.this, WebUrlConfig.SHOP_HELPER, "帮助");
            }
        });
    }

    /**
     * Shows the raw count without formatting; for example, 1200 appears as 1200.
     */
    private void refreshGodInfo(long godCount) {
        mScoreTextView.setText(String.valueOf(godCount));
    }

    private void refreshAccountInfo() {
        final Account account = getLoginAccount();
        // The avatar URL goes through ImageDisplayer.getS100PicUrl before being parsed into a URI
        // for the drawee view.
        mIconImageView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(account.getAvatar())));
        mNicknameSexTextView.setText(account.getNickName());
    }

    /**
     * A state pager adapter drops fragments outside the offscreen limit, but the limit of 2 keeps
     * all three, so the stored references do not point at destroyed pages.
     */
    private class ScoreFragmentAdapter extends FragmentStatePagerAdapter {

        public ScoreFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at three pages, matching the three SHOW_INDEX constants and tabs.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a new fragment for the position and records it; any position other than 0 or
            // 1 yields the orders page.
            ClientFragment fragment;
            if (position == 0) {
                mScoreTaskFragment = ScoreTaskFragment.newInstance();
                fragment = mScoreTaskFragment;
            } else if (position == 1) {
                mScoreStatementFragment = ScoreStatementFragment.newInstance();
                fragment = mScoreStatementFragment;
            } else {
                mOrdersFragment = OrdersFragment.newInstance();
                fragment = mOrdersFragment;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns an existing fragment when one was restored from saved state,
            // and getItem is not called in that case. Capturing the result here keeps the
            // references correct after the activity is recreated.
            Object item = super.instantiateItem(container, position);
            if (position == 0) {
                mScoreTaskFragment = (ScoreTaskFragment) item;
            } else if (position == 1) {
                mScoreStatementFragment = (ScoreStatementFragment) item;
            } else {
                mOrdersFragment = (OrdersFragment) item;
            }
            return item;
        }
    }
}
