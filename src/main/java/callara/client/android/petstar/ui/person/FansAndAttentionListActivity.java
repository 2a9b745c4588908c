/*
 * Shows two swipeable tabs for the uid passed to launch: page 0 lists the accounts that user
 * follows and page 1 lists the user's fans. onCreate closes the screen if the uid is missing,
 * clamps the start tab, wires the tab strip to the pager and selects that tab. The pager adapter
 * stores the two UsersListFragment instances in the activity fields as they are created or
 * restored. Selecting a page, and the retrying initData call, then ask the matching fragment to
 * load its data.
 */
package callara.client.android.petstar.ui.person;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;

public class FansAndAttentionListActivity extends PetstarActivity {
	
	/**
	 * Tab indices in the adapter's page order; launch takes one of them as defaultTabIndex.
	 */
	public static final int DEFAULT_INDEX_ATTENTION = 0;
	public static final int DEFAULT_INDEX_FANS = 1;
	
	private ViewPager mViewPager;
	private TitleBar mTitleBar;
	private PagerSlidingTabStrip mPagerSlidingTabStrip;
	private UserFragmentAdapter mViewPagerAdapter;
	private UsersListFragment mFansUsersListFragment;
	private UsersListFragment mAttentionsUsersListFragment;
	
	private long mUid;
	
	private int mDefaultTabIndex;
	
	public static void launch(Activity activity, long uid, int defaultTabIndex){
		if(activity != null){
			activity.startActivity(new Intent(activity, FansAndAttentionListActivity.class)
			.putExtra("uid", uid).putExtra("defaultTabIndex", defaultTabIndex));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The -1 default means no uid extra. Any uid of zero or below closes the screen before a
		// layout is set.
		mUid = getIntent().getLongExtra("uid", -1);
		if (mUid <= 0) {
			finish();
			return;
		}
		
		// A missing or out-of-range tab index falls back to 1, the fans tab.
		mDefaultTabIndex = getIntent().getIntExtra("defaultTabIndex", 1);
		if(mDefaultTabIndex != 1 && mDefaultTabIndex != 0) {
			mDefaultTabIndex = 1;
		}
		setContentView(R.layout.activity_fans_attention);
		initTitleBar();
		
		mPagerSlidingTabStrip = (PagerSlidingTabStrip)findViewById(R.id.pager_tabstrip);
		mViewPager = (ViewPager)findViewById(R.id.view_pager);
		mViewPagerAdapter = new UserFragmentAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mViewPagerAdapter);
		//为TabStrip关联ViewPager
		mPagerSlidingTabStrip.setViewPager(mViewPager);
		//添加Page改变的监听
		mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Position 1 is the fans page and 0 is the attention page, the same order as
				// TITLES.
				if (position == 1) {
					if (mFansUsersListFragment != null) {
						mFansUsersListFragment.initData();
					}
				} else if (position == 0) {
					if (mAttentionsUsersListFragment != null) {
						mAttentionsUsersListFragment.initData();
					}
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});		
		mViewPager.setCurrentItem(mDefaultTabIndex);
		
		initData();
	}
	
	/**
	 * Keeps re-posting itself through the base activity's two-argument runOnUiThread with 500
	 * until the default tab's fragment field is set. It then asks that fragment to load once.
	 */
	private void initData(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// onCreate limits mDefaultTabIndex to 0 or 1, so one of these branches always
				// runs.
				if (mDefaultTabIndex == 1) {
					if (mFansUsersListFragment != null) {
						mFansUsersListFragment.initData();
					}else{
						initData();
					}
				}else if (mDefaultTabIndex == 0) {
					if (mAttentionsUsersListFragment != null) {
						mAttentionsUsersListFragment.initData();
					}else{
						initData();
					}
				}
			}
		}, 500);
	}

	private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
		mTitleBar.setLeftViewIsBack();
		mTitleBar.setRightViewIsGone();
		mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
	
	public class UserFragmentAdapter extends FragmentPagerAdapter {
		
			/**
			 * Page titles, with index 0 for attention and 1 for fans. getCount follows this
			 * array's length, so the only positions are 0 and 1.
			 */
			private final String[] TITLES = { "关注", "粉丝" };
			
			public UserFragmentAdapter(FragmentManager fm) {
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
			public Object instantiateItem(ViewGroup container, int position) {
				// Restored fragments are returned here without getItem, so the fields are set here too.
				Object item = super.instantiateItem(container, position);
				// Any position other than 0 is stored as the fans fragment.
				if (position == 0) {
					mAttentionsUsersListFragment = (UsersListFragment) item;
				} else {
					mFansUsersListFragment = (UsersListFragment) item;
				}
				return item;
			}
			
			@Override
			public Fragment getItem(int position) {
				// getItem runs only when the FragmentManager has no fragment for the position.
				// instantiateItem then assigns the same object to the field again.
				if (position == 0) {
					//关注
					mAttentionsUsersListFragment = UsersListFragment.newAttentionUsersInstance(mUid);
					return mAttentionsUsersListFragment;
				}
				//位置1是粉丝
				mFansUsersListFragment = UsersListFragment.newFansUsersInstance(mUid);
				return mFansUsersListFragment;
			}
		}
}
