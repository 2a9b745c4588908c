/*
 * Shows the logged-in user's profile screen: avatar, nickname with a sex icon, level, uid,
 * following, follower and like counts, share count and up to four pet icons, plus rows that each
 * open another screen. Views are bound in onViewCreated, then onActivityCreated fetches user info
 * and registers on the common event bus. The fetch callbacks and the two change events all repaint
 * from getLoginAccount() through refreshAccountInfo and refreshPetInfo. Every navigation click
 * first posts a MobclickAgentEvent with its own tag on the common bus, then launches the target
 * activity.
 */
package callara.client.android.petstar.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AccountInfoChangeEvent;
import callara.client.android.library.events.AccountPetInfoChangeEvent;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.find.shop.ShopAccountActivity;
import callara.client.android.petstar.ui.person.FansAndAttentionListActivity;
import callara.client.android.petstar.ui.person.LikeUserListActivity;
import callara.client.android.petstar.ui.person.me.AccountInfoActivity;
import callara.client.android.petstar.ui.person.me.MyFavoritesActivity;
import callara.client.android.petstar.ui.person.me.MyPetListActivity;
import callara.client.android.petstar.ui.person.me.MyPosterListActivity;
import callara.client.android.petstar.ui.person.me.MyShareListActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.petstar.ui.pet.me.MyPetSpaceActivity;
import callara.client.android.petstar.ui.publicview.LevelView;
import callara.client.android.petstar.ui.setting.SettingActivity;
import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.ScreenUtils;

public class MeFragment extends ClientFragment {

	/**
	 * Argument key read by initTitleBar to decide whether the title bar's left view becomes a back
	 * button.
	 */
	private static final String EXTRA_SHOW_BACK = "showBack";
    /**
     * Kept from onCreateView so addPetIconView can inflate pet icons later.
     */
    private LayoutInflater mLayoutInflater;

	private TitleBar mTitleBar;
	
	private SimpleDraweeView mIconImageView;
	private TextView mNicknameSexTextView;
	private LevelView mLevelTextView;
	private TextView mUidTextView;
	private TextView mAttentionNumTextView;
	private TextView mFansNumTextView;
	private TextView mLikeNumTextView;
	private TextView mShareCountTextView;
	private TextView mPetsTipTextView;

    private ViewGroup mPetsLayout;
	private ViewGroup mPetListLayout;
	private RelativeLayout mSharesLayout;
	private RelativeLayout mPostsLayout;
	private RelativeLayout mFavoritesLayout;
    private RelativeLayout mScoreLayout;
    private ViewGroup mSettingLayout;
    private RelativeLayout mAccountInfoLayout;

	/**
	 * Create the fragment through this factory: initTitleBar reads getArguments() unguarded, so an
	 * instance with no arguments bundle would fail there.
	 */
	public static MeFragment newInstance(boolean showBack) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(EXTRA_SHOW_BACK, showBack);
		MeFragment fragment = new MeFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		// With a null parent, the root's layout_ attributes from the XML are not resolved against
		// the container.
		return inflater.inflate(R.layout.fragment_me, null);
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mIconImageView = (SimpleDraweeView) view.findViewById(R.id.icon);
		mNicknameSexTextView = (TextView) view.findViewById(R.id.nickname);
		// Caps the nickname width at screen width minus 175 dp; for example, if 175 dp is 525 px
		// on a 1080 px screen, the nickname wraps or truncates at 555 px.
		mNicknameSexTextView.setMaxWidth(ScreenUtils.getScreenWidth(getActivity()) - ScreenUtils.dp2px(getActivity(), 175));
		mLevelTextView = (LevelView) view.findViewById(R.id.level);
		mUidTextView = (TextView) view.findViewById(R.id.uid);
		mAttentionNumTextView = (TextView) view.findViewById(R.id.attention_num);
		mFansNumTextView = (TextView) view.findViewById(R.id.fans_num);
		mLikeNumTextView = (TextView) view.findViewById(R.id.like_num);
		mShareCountTextView = (TextView) view.findViewById(R.id.photo_video_count);
		mPetsTipTextView = (TextView) view.findViewById(R.id.my_pet_tip);
		// Stored as a ViewGroup but must really be a LinearLayout, since addPetIconView adds
		// children with LinearLayout.LayoutParams.
		mPetListLayout = (LinearLayout) view.findViewById(R.id.add_pets_layout);
		
		mPetsLayout = (ViewGroup) view.findViewById(R.id.pets_layout);
		mSharesLayout = (RelativeLayout) view.findViewById(R.id.shares_layout);
		mScoreLayout = (RelativeLayout) view.findViewById(R.id.score_layout);
		mPostsLayout = (RelativeLayout) view.findViewById(R.id.posts_layout);
		mFavoritesLayout = (RelativeLayout) view.findViewById(R.id.favorites_layout);
		mSettingLayout = (RelativeLayout) view.findViewById(R.id.setting_layout);
		mAccountInfoLayout = (RelativeLayout) view.findViewById(R.id.account_info_layout);
		
		initTitleBar(view);

		mAttentionNumTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "me_following"));
				// The third argument, 0 here and 1 for the followers count below, tells
				// FansAndAttentionListActivity which of the two lists to open.
				FansAndAttentionListActivity.launch(getActivity(),
						getLoginAccount().getUid(), 0);
			}
		});
		mFansNumTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "me_followers"));
                FansAndAttentionListActivity.launch(getActivity(),
						getLoginAccount().getUid(), 1);
			}
		});
		mLikeNumTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "me_beliked"));
                LikeUserListActivity.launch(getActivity(),
						getLoginAccount().getUid());
			}
		});
		mPetsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Account account = getLoginAccount();
				// Same null-or-empty test as refreshPetInfo, so the row opens the add screen
				// exactly when it shows the add-pet tip.
				if (account.getPets() == null || account.getPets().isEmpty()) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "me_addpet"));
                    AddPetActivity.launch(getActivity(), false);
				} else {
                    EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "me_mypets"));
                    MyPetListActivity.launch(getActivity());
				}
			}
		});

		mPostsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "me_myposts"));
				MyPosterListActivity.launch(getActivity());
			}
		});
		mSettingLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "me_setting"));
				SettingActivity.launch(getActivity());
			}
		});
		
		mSharesLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "me_pic_video"));
				MyShareListActivity.launch(getActivity());
			}
		});

        mScoreLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "me_mymoney"));
                // The 1 is passed through to ShopAccountActivity as is.
                ShopAccountActivity.launch(getActivity(), 1);
            }
        });
		
		mFavoritesLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "me_favorite"));
				MyFavoritesActivity.launch(getActivity());
			}
		});
		
		mAccountInfoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "me_PI"));
				AccountInfoActivity.launch(getActivity());
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs after onViewCreated, so all view fields are bound before any callback repaints
		// them.
		refreshUserAndPetInfo();
		try {
			// Failures to register are swallowed; the screen still shows the fetched data but then
			// won't follow later change events.
			EventBusUtil.getInstance().getCommonEventBus().register(this);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Public so other code can force a reload. Both callbacks ignore result and re-read
	 * getLoginAccount(), so whichever of the cached or the final answer arrives repaints the
	 * screen, and both may run in turn.
	 */
	public void refreshUserAndPetInfo() {
		UserController.getInstance().getMyUserInfo(getLoginAccount(), new Listener<Boolean>() {
			
			@Override
			public void onComplete(Controller controller, Boolean result,
					Object... args) {
				// The answer is asynchronous; a null context means the fragment is no longer
				// attached, so the views are left alone.
				if (getContext() == null) {
					return;
				}
				refreshAccountInfo();
				refreshPetInfo();
			}

            @Override
            public void onCacheComplete(Controller controller, Boolean result, Object... args) {
                if (getContext() == null) {
                    return;
                }
                refreshAccountInfo();
                refreshPetInfo();
            }
        });
	}

	private void initTitleBar(View view) {
        mTitleBar = (TitleBar) view.findViewById(R.id.titleBar);
		// Shows a back button that finishes the host activity only when the factory asked for it;
		// otherwise the left slot is hidden.
		if (getArguments().getBoolean(EXTRA_SHOW_BACK)) {
			mTitleBar.setLeftViewIsBack();
			mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
		} else {
			mTitleBar.setLeftViewIsGone();
		}
		mTitleBar.setRightViewIsGone();
		mTitleBar.setTitleView("我的资料");
    }
	
	private void refreshAccountInfo() {
		Account account = getLoginAccount();
		// Loads the 150-size variant of the avatar URL through Fresco's SimpleDraweeView.
		mIconImageView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(account.getAvatar())));
		mNicknameSexTextView.setText(account.getNickName());
        ViewUtils.setRightDrawable(mNicknameSexTextView,
                account.isBoy() ?
                        R.drawable.icon_space_boy : R.drawable.icon_space_girl);
		mLevelTextView.setLevel(account.getLevel());
		mUidTextView.setText(String.valueOf(account.getUid()));
		// Counts above 9999 are capped: 12000 shows as "9999+", while 9999 stays "9999". The
		// ternary yields an Object, so String.valueOf prints either the string or the number.
		mAttentionNumTextView.setText("关注 " + String.valueOf(account.getAttNum() > 9999 ? "9999+" : account.getAttNum()));
		mFansNumTextView.setText("粉丝 " + String.valueOf(account.getFansNum() > 9999 ? "9999+" : account.getFansNum()));
		mLikeNumTextView.setText("被赞 " + String.valueOf(account.getLikeNum() > 9999 ? "9999+" : account.getLikeNum()));
		mShareCountTextView.setText(String.valueOf(account.getShareCount()));
	}
	private void refreshPetInfo(){
		Account account = getLoginAccount();
		// Clearing first keeps icons from piling up, since this runs again on each cache and
		// network callback and on each pet change event.
		mPetListLayout.removeAllViews();
		if (account.getPets() == null || account.getPets().isEmpty()) {
			mPetsTipTextView.setText("添加宠物");
		} else {
			mPetsTipTextView.setText("");
			// At most four icons are shown; with six pets only the first four in list order
			// appear.
			int count = Math.min(4, account.getPets().size());
			for (int i=0; i<count; i++) {
				addPetIconView(account.getPets().get(i));
			}  
		}
	}
	private void addPetIconView(final PetBean pet) {
		// Inflated with no parent, so getLayoutParams() normally returns null and the branch below
		// builds fresh params; either way the icon ends up square at img_size_26.
		SimpleDraweeView mPetViewItem = (SimpleDraweeView) mLayoutInflater.inflate(R.layout.space_pet_list_item, null);
		LinearLayout.LayoutParams petListItemLP = (LinearLayout.LayoutParams) mPetViewItem.getLayoutParams();
		if(petListItemLP == null){
			petListItemLP = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.img_size_26),
					getResources().getDimensionPixelSize(R.dimen.img_size_26));
		}else{
			petListItemLP.width = getResources().getDimensionPixelSize(R.dimen.img_size_26);
			petListItemLP.height = getResources().getDimensionPixelSize(R.dimen.img_size_26);
		}
		// The gap after each icon, applied to every icon including the last.
		petListItemLP.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_4);
		mPetListLayout.addView(mPetViewItem, petListItemLP);
		mPetViewItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The pet parameter is final so this listener can capture it and open that pet's
				// space by id and name.
				MyPetSpaceActivity.launch(getActivity(), pet.id, pet.name);
			}
		});
		mPetViewItem.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(pet.icon)));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Pairs with the registration in onActivityCreated, so the destroyed fragment stops
			// receiving events; exceptions here are ignored too.
			EventBusUtil.getInstance().getCommonEventBus().unregister(this);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Pet changes repaint only the pet row, leaving the account fields untouched.
	 */
	public void onEventMainThread(AccountPetInfoChangeEvent event) {
		refreshPetInfo();
	}
	
	/**
	 * Account changes repaint only the profile fields and counts, not the pet icons.
	 */
	public void onEventMainThread(AccountInfoChangeEvent event) {
		refreshAccountInfo();
	}
}
