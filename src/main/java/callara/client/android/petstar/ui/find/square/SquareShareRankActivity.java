/*
 * Hosts a two-tab pager of rank lists, a daily one built for today's end time and a history one,
 * with a tab strip above it and a back button that closes the screen. Tab clicks and page
 * selection both post an analytics event with a type code through the shared event bus helper.
 * Position 0 maps to type 2 and position 1 to type 1.
 */
package callara.client.android.petstar.ui.find.square;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;

import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.TimeUtils;

import java.util.HashMap;

public class SquareShareRankActivity extends PetstarActivity {
    private TitleBar mTitleBar;

    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private ViewPager mViewPager;
    private RankFragmentAdapter mViewPagerAdapter;

    /**
     * A null activity is ignored, so callers need no check; no extras are passed.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, SquareShareRankActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_square_share_rank);

        initTitleBar();

        mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.pager_tabstrip);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPagerAdapter = new RankFragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);

        // The strip must be bound after the adapter is set, because it reads the page count and
        // titles from the pager's adapter.
        mPagerSlidingTabStrip.setViewPager(mViewPager);

        mPagerSlidingTabStrip.setOnTabItemClickListener(new PagerSlidingTabStrip.OnTabItemClickListener() {
            @Override
            public void onTabItemClick(int oldPosition, int newPosition) {
                // Re-tapping the tab already shown posts nothing; only an actual change is
                // reported.
                if (oldPosition != newPosition) {
                    if (newPosition == 0) {//日榜
                        setMobclickAgentEvent(2);
                    } else if (newPosition == 1) {//历史榜
                        setMobclickAgentEvent(1);
                    }
                }
            }
        });

        // This is registered on the strip rather than the pager because the strip installs itself
        // as the pager's listener and forwards these callbacks. Unlike the tab click path, it also
        // fires on swipes.
        mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {//日榜
                    setMobclickAgentEvent(2);
                } else if (position == 1) {//历史榜
                    setMobclickAgentEvent(1);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Page count and titles come from TITLES, but getItem returns the history fragment for every
     * position other than 0, so a new tab needs both changed together.
     */
    public class RankFragmentAdapter extends FragmentPagerAdapter {
        private final String[] TITLES = {"日榜", "历史榜"};

        public RankFragmentAdapter(FragmentManager fm) {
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
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for that
            // position, so the day fragment keeps the end-of-today time taken when it was first
            // created.
            return position == 0 ? DayRankFragment.newInstance(TimeUtils.getTodayEndTime()) : HistoryRankFragment.newInstance();
        }
    }

    /**
     * The int is turned into a string in the "type" entry, so position 1 (history) posts "1" and
     * position 0 (daily) posts "2" under the "explore_record" event.
     */
    private void setMobclickAgentEvent(int type) {//1历史榜 2日榜
        HashMap<String, String> map = new HashMap<>();
        map.put("type", type + "");
        EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "explore_record", map));
    }
}
