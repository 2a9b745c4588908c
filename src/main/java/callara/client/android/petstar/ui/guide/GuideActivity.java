/*
 * Hosts a three-page onboarding guide: a JazzyViewPager swipes through the fragments held in
 * mFragmentList, and a circle indicator bound to the pager marks the current page. When a page is
 * selected, the listener tells that page's fragment to replay its show animation and tells the
 * other two to hide, so only the visible page animates. The adapter and the listener share
 * mFragmentList, and the adapter keeps it pointing at the fragment instances the FragmentManager
 * actually attaches.
 */
package callara.client.android.petstar.ui.guide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import callara.client.android.petstar.R;
import callara.client.android.uilibrary.ClientActivity;

import java.util.ArrayList;

public class GuideActivity extends ClientActivity {
    private JazzyViewPager mViewPager;
    private CirclePageIndicator mCirclePageIndicator;
    /**
     * Indexed by pager position and filled in onCreate before the adapter is set; instantiateItem
     * replaces entries with the instances really in use.
     */
    private final ArrayList<GuideFragment> mFragmentList = new ArrayList<GuideFragment>();

    /**
     * A null activity is ignored.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, GuideActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        mViewPager = (JazzyViewPager) findViewById(R.id.viewPager);
        mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.circlePageIndicator);
        mCirclePageIndicator.setStrokeWidth(0);
        mCirclePageIndicator.setFillColor(Color.parseColor("#A7A7A7"));
        mCirclePageIndicator.setPageColor(Color.parseColor("#E7E7E7"));
        mFragmentList.add(GuideOneFragment.newInstance());
        mFragmentList.add(GuideTwoFragment.newInstance());
        mFragmentList.add(GuideThreeFragment.newInstance());
        mViewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);
        mViewPager.setAdapter(new MyFragmentPagerAdapter());
        // The indicator registers itself as the pager's page-change listener, so page events reach
        // this code only through the listener set on the indicator.
        mCirclePageIndicator.setViewPager(mViewPager);
        mCirclePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Hard-wired to three pages at positions 0 to 2. Fires only when the page changes,
                // so the first page starts its own opening run; fragments whose views don't exist
                // yet ignore these calls.
                if (position == 0) {
                    mFragmentList.get(0).showAnim();
                    mFragmentList.get(1).hideAnim();
                    mFragmentList.get(2).hideAnim();
                } else if (position == 1) {
                    mFragmentList.get(0).hideAnim();
                    mFragmentList.get(1).showAnim();
                    mFragmentList.get(2).hideAnim();
                } else if (position == 2) {
                    mFragmentList.get(0).hideAnim();
                    mFragmentList.get(1).hideAnim();
                    mFragmentList.get(2).showAnim();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        public MyFragmentPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment the FragmentManager already holds for this
            // position rather than the one from getItem; storing it keeps showAnim and hideAnim
            // going to the attached instance.
            Object obj = super.instantiateItem(container, position);
            mFragmentList.set(position, (GuideFragment) obj);
            // JazzyViewPager needs each page object by position to apply its transition effect.
            mViewPager.setObjectForPosition(obj, position);
            return obj;
        }
    }
}
