/*
 * Shows another user's profile page: a header with avatar, nickname, level, uid and follow, fan
 * and like counts, above a three-page pager of shares, pets and basic info. The static launch
 * methods send the current account to its own page, and uids 1 to 20000 to SpecialSpaceActivity,
 * instead of opening this screen. onCreate fills the header from the intent's UserBean, then
 * refreshData fetches a UserInfoBean that refreshInfo spreads into the header and the pet and info
 * fragments. The pager and pull-to-refresh stay disabled until that fetch finishes or fails.
 * jumpTab moves off the shares page once both the profile and the share grid report loaded and the
 * grid is empty.
 */
package callara.client.android.petstar.ui.person.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.drawee.view.SimpleDraweeView;
import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.person.FansAndAttentionListActivity;
import callara.client.android.petstar.ui.person.LikeUserListActivity;
import callara.client.android.petstar.ui.person.me.MeActivity;
import callara.client.android.petstar.ui.pet.other.OtherPetListFragment;
import callara.client.android.petstar.ui.publicview.LevelView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.StikkyViewUtils;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.CustomDurationViewPager;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.AndroidUtils;
import callara.client.android.utils.android.ScreenUtils;

import java.util.List;

/**
 * 他人主页
 */
public class OtherSpaceActivity extends PetstarActivity implements StikkyViewUtils.GetStikkyAnimationViewCallBack {

    private TitleBar mTitleBar;

    private SimpleDraweeView mIconImageView;
    private LevelView mLevelTextView;
    private TextView mNicknameSexTextView;
    private TextView mUidTextView;
    private TextView mAttentionNumTextView, mFansNumTextView, mLikeNumTextView;

    private TextView mIsAttentionView;
    private LinearLayout mSendMsgTextViewLayout;

    private CustomDurationViewPager mViewPager;

    /**
     * Cached at creation so the nickname width limit can be derived from it.
     */
    private int mScreenWidth;

    /**
     * Positive uid taken from the intent; onCreate finishes the activity if it is missing or not
     * positive.
     */
    private long mUserId;
    /**
     * Latest profile from cache or network; null until the first getUserInfo callback, so most
     * handlers check it before use.
     */
    private UserInfoBean mUserInfoBean;

    private PullToRefreshView mPullToRefreshView;
    private View mAccountInfoLayout;

    private UserInfoFragment mUserInfoFragment;
    private OtherPetListFragment mPetListFragment;
    private OtherSpaceShareGridFragment mShareGridFragment;

    /**
     * Initial pager page from the "showTab" extra, defaulting to 0 (shares).
     */
    private int mShowTab;

    private ImageView mTabSharesBgView, mTabPetsBgView, mTabInfoBgView;
    private TextView mTabSharesTitleView, mTabPetsTitleView, mTabInfoTitleView;
    private View mTabSharesView, mTabPetsView, mTabInfoView;

    private UserInfoFragmentAdapter mViewPagerAdapter;

    /**
     * Routes by uid: the logged-in user's own uid goes to MeActivity, uids 1 through 20000 go to
     * SpecialSpaceActivity, and any other uid opens this activity with the uid and optional
     * UserBean. A null activity does nothing.
     */
    public static void launch(Activity activity, long uid, UserBean userBean) {
        if (activity != null) {
            Account account = AccountManager.getInstance().getLoginAccount();
            if (account.getUid() == uid) {
                MeActivity.launch(activity);
            } else {
                if ((uid >= 1 && uid <= 20000)) {
                    SpecialSpaceActivity.launch(activity, uid);
                } else {
                    activity.startActivity(new Intent(activity, OtherSpaceActivity.class)
                            .putExtra("uid", uid).putExtra("user", userBean));
                }
            }
        }
    }

    /**
     * Same routing as the other launch, but also passes showTab so the pager opens on that page (0
     * shares, 1 pets, 2 info).
     */
    public static void launch(Activity activity, long uid, UserBean userBean, int showTab) {
        if (activity != null) {
            Account account = AccountManager.getInstance().getLoginAccount();
            if (account.getUid() == uid) {
                MeActivity.launch(activity);
            } else {
                if ((uid >= 1 && uid <= 20000)) {
                    SpecialSpaceActivity.launch(activity, uid);
                } else {
                    activity.startActivity(new Intent(activity, OtherSpaceActivity.class)
                            .putExtra("uid", uid).putExtra("user", userBean).putExtra("showTab", showTab));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShowTab = getIntent().getIntExtra("showTab", 0);
        mUserId = getIntent().getLongExtra("uid", -1);
        // A missing uid reads back as -1 and fails this check, so the screen closes before any
        // layout or request is made.
        if (mUserId <= 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_other_space);
        initTitleBar();
        mScreenWidth = ScreenUtils.getScreenWidth(this);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A pull reloads the profile here and, separately, the share grid's own data.
                refreshData();
                if (mShareGridFragment != null) {
                    mShareGridFragment.refreshData();
                }
            }
        });
        // Gives the pull view the scrollable content of the current page, so a pull only starts
        // when that list is at its top. Page 2 (info) returns null.
        mPullToRefreshView.setListenerScrollerTargetCallBack(new PullToRefreshView.ListenerScrollerTargetCallBack() {
            @Override
            public View getScrollerTarget() {
                if (mViewPager != null) {
                    if (mViewPager.getCurrentItem() == 0 && mShareGridFragment != null) {
                        return mShareGridFragment.getScrollTargerView();
                    } else if (mViewPager.getCurrentItem() == 1 && mPetListFragment != null) {
                        return mPetListFragment.getScrollTargerView();
                    }
                }
                return null;
            }
        });
        mAccountInfoLayout = findViewById(R.id.account_info_layout);
        mIconImageView = (SimpleDraweeView) findViewById(R.id.icon);
        mNicknameSexTextView = (TextView) findViewById(R.id.nickname);
        // Caps the nickname so the gender icon and surrounding header items still fit; for
        // example, a 1080px screen at density 3 leaves 1080 - 570 = 510px.
        mNicknameSexTextView.setMaxWidth(mScreenWidth - ScreenUtils.dp2px(this, 190));
        mLevelTextView = (LevelView) findViewById(R.id.level);
        mUidTextView = (TextView) findViewById(R.id.uid);
        mAttentionNumTextView = (TextView) findViewById(R.id.attention_num);
        mFansNumTextView = (TextView) findViewById(R.id.fans_num);
        mLikeNumTextView = (TextView) findViewById(R.id.like_num);
        mIsAttentionView = (TextView) findViewById(R.id.isAttention);
        mTabSharesBgView = (ImageView) findViewById(R.id.tab_shares_bg);
        mTabPetsBgView = (ImageView) findViewById(R.id.tab_pets_bg);
        mTabInfoBgView = (ImageView) findViewById(R.id.tab_info_bg);
        mTabSharesTitleView = (TextView) findViewById(R.id.tab_shares_title);
        mTabPetsTitleView = (TextView) findViewById(R.id.tab_pets_title);
        mTabInfoTitleView = (TextView) findViewById(R.id.tab_info_title);
        mTabSharesView = findViewById(R.id.tab_shares_layout);
        mTabPetsView = findViewById(R.id.tab_pets_layout);
        mTabInfoView = findViewById(R.id.tab_info_layout);
        mTabSharesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0);
            }
        });
        mTabPetsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
            }
        });
        mTabInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(2);
            }
        });
        // Hidden until refreshInfo knows the follow state, so no wrong button state shows before
        // data arrives.
        mIsAttentionView.setVisibility(View.INVISIBLE);
        mIsAttentionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Updates the button and mUserInfoBean.isAttention first, then sends the follow or
                // unfollow request with no listener, so the UI does not wait for the server. The
                // follow branch is taken unless isAttention is 1; unfollowing stores 2.
                if (!AndroidUtils.isFastDoubleClick()) {
                    if (mUserInfoBean == null || mUserInfoBean.isAttention != 1) {
                        mIsAttentionView.setText("已关注");
                        mIsAttentionView.setBackgroundResource(R.drawable.corners_stroke_gray_transparent_bg_small);
                        mIsAttentionView.setTextColor(getResources().getColor(R.color.c999999));
                        mUserInfoBean.isAttention = 1;
                        UserController.getInstance().addFriend(getLoginAccount(), mUserInfoBean.user, null);
                    } else {
                        mIsAttentionView.setBackgroundResource(R.drawable.corners_stroke_vi_transparent_bg_small);
                        mIsAttentionView.setTextColor(getResources().getColor(R.color.vi));
                        mIsAttentionView.setText("+关注");
                        mUserInfoBean.isAttention = 2;
                        UserController.getInstance().delFriend(getLoginAccount(), mUserInfoBean.user, null);
                    }
                }
            }
        });
        mSendMsgTextViewLayout = (LinearLayout) findViewById(R.id.send_msg_layout);
        mViewPager = (CustomDurationViewPager) findViewById(R.id.view_pager);
        // With three pages and a limit of 2, all three fragments stay alive, so the stored
        // fragment fields keep pointing at live pages.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Both list headers are reset on every page change before the tab styling
                // switches.
                if (mShareGridFragment != null) {
                    mShareGridFragment.resetHeaderAnim();
                }
                if (mPetListFragment != null) {
                    mPetListFragment.resetHeaderAnim();
                }
                if (position == 0) {
                    switchToSharesTab();
                } else if (position == 1) {
                    switchToPetsTab();
                    // Pushes the current profile's pets into the pet list each time its page is
                    // shown, in case the fragment was created after the profile arrived.
                    if (mPetListFragment != null && mUserInfoBean != null) {
                        mPetListFragment.setData(mUserInfoBean.user, mUserInfoBean.pets);
                    }
                } else if (position == 2) {
                    switchToInfoTab();
                    if (mUserInfoFragment != null && mUserInfoBean != null) {
                        mUserInfoFragment.setData(mUserInfoBean);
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
        mViewPagerAdapter = new UserInfoFragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);
        // Selecting the start page here triggers the page listener above, which styles the
        // matching tab.
        mViewPager.setCurrentItem(mShowTab);
        mAttentionNumTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AndroidUtils.isFastDoubleClick()) {
                    if (mUserInfoBean != null) {
                        // The last argument picks the list: 0 for the user's follows, 1 for the
                        // user's fans (see the next handler).
                        FansAndAttentionListActivity.launch(getActivity(), mUserInfoBean.user.uid, 0);
                    }
                }
            }
        });
        mFansNumTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AndroidUtils.isFastDoubleClick()) {
                    if (mUserInfoBean != null) {
                        FansAndAttentionListActivity.launch(getActivity(), mUserInfoBean.user.uid, 1);
                    }
                }
            }
        });
        mLikeNumTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AndroidUtils.isFastDoubleClick()) {
                    if (mUserInfoBean != null) {
                        LikeUserListActivity.launch(getActivity(), mUserInfoBean.user.uid);
                    }
                }
            }
        });
        mSendMsgTextViewLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AndroidUtils.isFastDoubleClick()) {
                    // The analytics event is posted on every non-double click, even when the
                    // profile has not loaded and nothing opens.
                    EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "others_message"));
                    if (mUserInfoBean != null) {
                        UserMessageActivity.launch(getActivity(), mUserInfoBean.user);
                    }
                }
            }
        });
        mIconImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AndroidUtils.isFastDoubleClick()) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "others_headclick"));
                    // The full-size viewer only opens when the loaded profile has a non-empty
                    // icon.
                    if (mUserInfoBean != null && !TextUtils.isEmpty(mUserInfoBean.user.icon)) {
                        ShowImagesActivity.launch(getActivity(), mUserInfoBean.user.icon);
                    }
                }
            }
        });
        // Subscribes this activity so the onEventMainThread handlers at the end of the class
        // receive follow and unfollow events.
        registerCommonEventBus();
        // Pull-to-refresh and paging are locked until refreshData's first onComplete or onFail
        // re-enables them.
        mPullToRefreshView.setEnabled(false);
        UserBean user = (UserBean) getIntent().getSerializableExtra("user");
        // Fills the header right away from the UserBean passed by the caller; refreshAccountInfo
        // ignores null, so the header stays empty until the fetch if none was passed.
        refreshAccountInfo(user);
        mViewPager.setEnabled(false);
        refreshData();
    }

    /**
     * Highlights the shares tab: its background shows, its title turns white with the selected
     * icon, and the other two tabs get gray titles and unselected icons.
     */
    private void switchToSharesTab() {
        mTabSharesBgView.setVisibility(View.VISIBLE);
        mTabPetsBgView.setVisibility(View.INVISIBLE);
        mTabInfoBgView.setVisibility(View.INVISIBLE);
        mTabSharesTitleView.setTextColor(getResources().getColor(R.color.white));
        mTabPetsTitleView.setTextColor(getResources().getColor(R.color.c999999));
        mTabInfoTitleView.setTextColor(getResources().getColor(R.color.c999999));
        ViewUtils.setLeftDrawable(mTabSharesTitleView, R.drawable.space_other_tab_share_select);
        ViewUtils.setLeftDrawable(mTabPetsTitleView, R.drawable.space_other_tab_pet_no_select);
        ViewUtils.setLeftDrawable(mTabInfoTitleView, R.drawable.space_other_tab_info_no_select);
    }

    private void switchToPetsTab() {
        mTabSharesBgView.setVisibility(View.INVISIBLE);
        mTabPetsBgView.setVisibility(View.VISIBLE);
        mTabInfoBgView.setVisibility(View.INVISIBLE);
        mTabSharesTitleView.setTextColor(getResources().getColor(R.color.c999999));
        mTabPetsTitleView.setTextColor(getResources().getColor(R.color.white));
        mTabInfoTitleView.setTextColor(getResources().getColor(R.color.c999999));
        ViewUtils.setLeftDrawable(mTabSharesTitleView, R.drawable.space_other_tab_share_no_select);
        ViewUtils.setLeftDrawable(mTabPetsTitleView, R.drawable.space_other_tab_pet_select);
        ViewUtils.setLeftDrawable(mTabInfoTitleView, R.drawable.space_other_tab_info_no_select);
    }

    /**
     * Unlike the other two tab switches, this one also posts an analytics event each time the info
     * page is selected.
     */
    private void switchToInfoTab() {
        EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "others_information"));
        mTabSharesBgView.setVisibility(View.INVISIBLE);
        mTabPetsBgView.setVisibility(View.INVISIBLE);
        mTabInfoBgView.setVisibility(View.VISIBLE);
        mTabSharesTitleView.setTextColor(getResources().getColor(R.color.c999999));
        mTabPetsTitleView.setTextColor(getResources().getColor(R.color.c999999));
        mTabInfoTitleView.setTextColor(getResources().getColor(R.color.white));
        ViewUtils.setLeftDrawable(mTabSharesTitleView, R.drawable.space_other_tab_share_no_select);
        ViewUtils.setLeftDrawable(mTabPetsTitleView, R.drawable.space_other_tab_pet_no_select);
        ViewUtils.setLeftDrawable(mTabInfoTitleView, R.drawable.space_other_tab_info_select);
    }

    /**
     * Sets up the title bar with a back button that finishes the activity, a fixed title, and the
     * "more" button added by initRightTitle.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("详细资料");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AndroidUtils.isFastDoubleClick()) {
                    finish();
                }
            }
        });
        initRightTitle();
    }

    /**
     * The right title button opens the blacklist and report menu in showActionMenu.
     */
    private void initRightTitle() {
        mTitleBar.setRightView(R.drawable.icon_title_bar_more);
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AndroidUtils.isFastDoubleClick()) {
                    setMobclickAgentEvent("others_more");
                    showActionMenu();
                }
            }
        });
    }
    /**
     * These three flags gate jumpTab. The first is set by the profile fetch and the other two by
     * the share grid's onInitComplete.
     */
    private boolean isLoadedBaseData;
    private boolean isLoadedShareData;
    private boolean isShareDataEmpty;

    /**
     * Loads the profile for mUserId. A cached result only updates the views, while the network
     * result also sets isLoadedBaseData, re-enables paging and pull, ends the pull animation and
     * tries jumpTab. A failure shows the HTTP error detail, or a generic message for other errors,
     * and also re-enables both.
     */
    private void refreshData() {
        UserController.getInstance().getUserInfo(getLoginAccount(), mUserId, new Listener<UserInfoBean>() {

            @Override
            public void onCacheComplete(Controller controller, UserInfoBean data, Object... attachs) {
                mUserInfoBean = data;
                refreshInfo();
            }

            @Override
            public void onComplete(Controller controller, UserInfoBean data, Object... attachs) {
                mUserInfoBean = data;
                refreshInfo();
                isLoadedBaseData = true;
                mPullToRefreshView.setEnabled(true);
                mPullToRefreshView.setRefreshComplete();
                mViewPager.setEnabled(true);
                jumpTab();
            }

            @Override
            public void onFail(Controller controller, ClientException exception) {
                if (exception instanceof HttpException) {
                    ToastUtils.show(getApplicationContext(), exception.getDetail());
                } else {
                    ToastUtils.show(getApplicationContext(), "加载失败");
                }
                mPullToRefreshView.setEnabled(true);
                mPullToRefreshView.setRefreshFail();
                mViewPager.setEnabled(true);
            }
        });
    }

    /**
     * Called from both the profile fetch and the share grid's first load. Whichever finishes
     * second finds all flags set and moves the pager. Example: shares are empty and the profile
     * lists two pets, so the pager goes to page 1; with a null or empty pet list it goes to page
     * 2. The scroll duration factor is set to 2 for this move and back to 1 afterward, so later
     * swipes use the normal speed.
     */
    private void jumpTab() {
        if (isLoadedBaseData && isLoadedShareData && isShareDataEmpty) {
            mViewPager.setScrollDurationFactor(2);
            if (mUserInfoBean != null && mUserInfoBean.pets == null || mUserInfoBean.pets.isEmpty()) {
                mViewPager.setCurrentItem(2);
            } else {
                mViewPager.setCurrentItem(1);
            }
            mViewPager.setScrollDurationFactor(1);
        }
    }

    /**
     * Builds a two-item sheet. Item 0 adds or removes the user from the blacklist, depending on
     * the loaded profile's current state. Item 1 reports the user.
     */
    private void showActionMenu() {
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles(mUserInfoBean != null && mUserInfoBean.isBlack()
                        ? "移除黑名单"
                        : "加入黑名单", "举报")
                .setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        if (!AndroidUtils.isFastDoubleClick()) {
                            if (index == 0 && mUserInfoBean != null) {
                                EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "others_blacklist"));
                                // The local flag is flipped before the request, which has no
                                // listener, so the next menu label reflects the change even if the
                                // server call fails.
                                if (mUserInfoBean.isBlack()) {
                                    mUserInfoBean.setBlack(false);
                                    UserController.getInstance().cancelBlack(getLoginAccount(), mUserId, null);
                                } else {
                                    mUserInfoBean.setBlack(true);
                                    UserController.getInstance().setBlack(getLoginAccount(), mUserId, null);
                                }
                            } else if (index == 1) {
                                EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "others_report"));
                                // Only success is handled; the toast appears when the report
                                // completes.
                                BusinessControllers.getInstance().reportUser(getLoginAccount(), mUserId, "", new Listener<Boolean>() {
                                    @Override
                                    public void onComplete(Controller controller, Boolean result, Object... attachs) {
                                        ToastUtils.show(getContext(), "举报成功");
                                    }
                                });
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Redraws everything that depends on mUserInfoBean: the header, the three counts, the follow
     * button state and style, and the data in the pet and info fragments if they exist. Does
     * nothing while the profile is null.
     */
    private void refreshInfo() {
        if (mUserInfoBean != null) {
            refreshAccountInfo(mUserInfoBean.user);
            mAttentionNumTextView.setText("关注" + String.valueOf(mUserInfoBean.attNum));
            mFansNumTextView.setText("粉丝" + String.valueOf(mUserInfoBean.fansNum));
            mLikeNumTextView.setText("被赞" + String.valueOf(mUserInfoBean.likeNum));
            // The follow button becomes visible here, once the follow state is known.
            mIsAttentionView.setVisibility(View.VISIBLE);
            if (mUserInfoBean.isAttention()) {
                mIsAttentionView.setText("已关注");
                mIsAttentionView.setBackgroundResource(R.drawable.corners_stroke_gray_transparent_bg_small);
                mIsAttentionView.setTextColor(getResources().getColor(R.color.c999999));
            } else {
                mIsAttentionView.setText("+关注");
                mIsAttentionView.setBackgroundResource(R.drawable.corners_stroke_vi_transparent_bg_small);
                mIsAttentionView.setTextColor(getResources().getColor(R.color.vi));
            }
            if (mPetListFragment != null && mUserInfoBean != null) {
                mPetListFragment.setData(mUserInfoBean.user, mUserInfoBean.pets);
            }
            if (mUserInfoFragment != null && mUserInfoBean != null) {
                mUserInfoFragment.setData(mUserInfoBean);
            }
        }
    }

    /**
     * Draws the header from a UserBean, using the 200-size icon URL and a boy or girl icon beside
     * the nickname. A null user leaves the header unchanged.
     */
    private void refreshAccountInfo(UserBean user) {
        if (user != null) {
            mIconImageView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(user.icon)));
            mNicknameSexTextView.setText(user.nickName);
            ViewUtils.setRightDrawable(mNicknameSexTextView,
                    user.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
            mLevelTextView.setLevel(user.level);
            mUidTextView.setText(String.valueOf(user.uid));

        }
    }

    /**
     * Called by the sticky-header animation shared with the list fragments: pull-to-refresh is
     * allowed only while the header is shown and is turned off once it is hidden.
     */
    private StikkyViewUtils.OnStikkyListener mOnStikkyListener = new StikkyViewUtils.OnStikkyListener() {

        @Override
        public void onShow() {
            mPullToRefreshView.setEnabled(true);
        }

        @Override
        public void onHide() {
            mPullToRefreshView.setEnabled(false);
        }
    };

    @Override
    public StikkyViewUtils.OnStikkyListener listener() {
        return mOnStikkyListener;
    }

    /**
     * No views fade or scale with the sticky animation; only the account info layout moves, as
     * returned by translation below.
     */
    @Override
    public List<View> alpha() {
        return null;
    }

    @Override
    public List<View> scale() {
        return null;
    }

    @Override
    public View translation() {
        return mAccountInfoLayout;
    }

    /**
     * The account info layout moves by 106dp during the sticky animation.
     */
    @Override
    public int translationHeight() {
        return ScreenUtils.dp2px(getContext(), 106);
    }

    /**
     * Supplies the three pages in the order shares, pets, info; the page count is the number of
     * titles. Each fragment is created on first request, given its callbacks and kept in the
     * activity's fields so other handlers can reach it.
     */
    public class UserInfoFragmentAdapter extends FragmentStatePagerAdapter {

        private final String[] TITLES = {"分享", "宠物", "基本资料"};

        public UserInfoFragmentAdapter(FragmentManager fm) {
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
            if (position == 0) {
                if (mShareGridFragment == null) {
                    mShareGridFragment = OtherSpaceShareGridFragment.newUserSharesInstance(mUserId);
                    mShareGridFragment.setGetStikkyAnimationViewCallBack(OtherSpaceActivity.this);
                    // The share grid's first load marks share data as loaded and records whether
                    // it was empty, then calls jumpTab. The flag changes run in the Runnable
                    // passed to the base activity's runOnUiThread overload along with 500.
                    mShareGridFragment.setOnRefreshListener(new OtherSpaceShareGridFragment.OnRefreshListener() {
                        @Override
                        public void onInitComplete(final boolean isEmpty) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    isLoadedShareData = true;
                                    isShareDataEmpty = isEmpty;
                                    jumpTab();
                                }
                            }, 500);
                        }
                    });
                }
                return mShareGridFragment;
            } else if (position == 1) {
                if (mPetListFragment == null) {
                    mPetListFragment = OtherPetListFragment.newUserPetsInstance(true);
                    // When the pet list starts a refresh it is given the pets from the activity's
                    // current profile rather than fetching them itself.
                    mPetListFragment.setOnRefreshListener(new OtherPetListFragment.OnRefreshListener() {
                        @Override
                        public void onRefreshBegin() {
                            if (mPetListFragment != null && mUserInfoBean != null) {
                                mPetListFragment.setData(mUserInfoBean.user, mUserInfoBean.pets);
                            }
                        }

                        @Override
                        public void onRefreshComplete(boolean isEmpty) {

                        }
                    });
                    mPetListFragment.setGetStikkyAnimationViewCallBack(OtherSpaceActivity.this);
                }
                return mPetListFragment;
            } else {
                if (mUserInfoFragment == null) {
                    mUserInfoFragment = UserInfoFragment.newInstance();
                    // The info page likewise refreshes from the activity's profile; a null profile
                    // is passed through as is.
                    mUserInfoFragment.setOnRefreshListener(new UserInfoFragment.OnRefreshListener() {
                        @Override
                        public void onRefreshBegin() {
                            if (mUserInfoFragment != null) {
                                mUserInfoFragment.setData(mUserInfoBean);
                            }
                        }

                        @Override
                        public void onRefreshComplete(boolean isEmpty) {

                        }
                    });
                }
                return mUserInfoFragment;
            }
        }
    }

    /**
     * Another screen followed this user: sets the stored flag to 1 and redraws, but only when the
     * event's uid matches the loaded profile.
     */
    public void onEventMainThread(AttentionEvent event) {
        if (mUserInfoBean != null && mUserInfoBean.user.uid == event.user.uid) {
            mUserInfoBean.isAttention = 1;
            refreshInfo();
        }
    }

    /**
     * Another screen unfollowed this user: sets the stored flag to 0 and redraws, under the same
     * uid match.
     */
    public void onEventMainThread(UnAttentionEvent event) {
        if (mUserInfoBean != null && mUserInfoBean.user.uid == event.user.uid) {
            mUserInfoBean.isAttention = 0;
            refreshInfo();
        }
    }
}
