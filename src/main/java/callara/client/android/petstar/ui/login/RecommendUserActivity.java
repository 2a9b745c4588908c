/*
 * Shows recommended users in pages of five, fetched through UserController; each row has avatar,
 * nickname with gender icon, level, city and a strip of at most four pet thumbnails. The
 * next-batch button runs loadData, which replaces mUser with the returned page and advances
 * mNextPageNo. The follow-all button passes the users on screen to attentionUsers and finishes.
 * finish cancels the last request and, when the share checkbox is visible and checked, posts a
 * Weibo share. The share needs data from initInviteShareViewComplete, so that method and finish
 * use isInitInviteShareView as a handshake, and the share is sent by whichever of them runs
 * second.
 */
package callara.client.android.petstar.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetRecommendUsersBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.pet.other.OtherPetListActivity;
import callara.client.android.petstar.ui.pet.other.OtherPetSpaceActivity;
import callara.client.android.petstar.ui.publicview.LevelView;
import callara.client.android.sharelib.ShareActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class RecommendUserActivity extends ShareActivity {

    private TitleBar mTitleBar;
    private Button mCloseButton;
    private ListView mRecyclerView;
    private Button mAttentionButton;
    private Button mNextBatchUserButton;
    private LoadingView mLoadingView;
    /**
     * Set to true by whichever of finish or initInviteShareViewComplete runs first. When the other
     * one runs later and sees it already true, that one sends the share.
     */
    private boolean isInitInviteShareView;
    /**
     * Cached by initInviteShareViewComplete when it runs before finish, so that finish can build
     * the share text on its own; mPetName below is kept for the same reason.
     */
    private String mInviteImagePath;
    private String mPetName;

    private CheckBox mShareButton;
    private LayoutInflater mLayoutInflater;
    private final UsersRecyclerAdapter mUsersRecyclerAdapter = new UsersRecyclerAdapter();
    /**
     * Holds only the current batch, because each successful load clears it first. Follow-all
     * therefore acts on exactly the users on screen, not on every page seen so far.
     */
    private final List<UserBean> mUser = new ArrayList<UserBean>();

    /**
     * Page number for the next request. It starts at 1 and advances only in onComplete, so after a
     * failure the retry asks for the same page again.
     */
    private int mNextPageNo = 1;
    /**
     * Each loadData call overwrites this handle, so finish can cancel only the most recent
     * request.
     */
    private Controller mLastController;

    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, RecommendUserActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_user);
        initTitleBar();
        mLayoutInflater = LayoutInflater.from(this);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mRecyclerView = (ListView) findViewById(R.id.users_recycler_view);
        mRecyclerView.setDividerHeight(0);
        mRecyclerView.setAdapter(mUsersRecyclerAdapter);

        mCloseButton = (Button) findViewById(R.id.close);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the main screen without calling finish, so this path neither cancels the
                // request nor triggers the share.
                MainActivity.launch(RecommendUserActivity.this);
            }
        });

        mAttentionButton = (Button) findViewById(R.id.attentionAll);
        mAttentionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is null, so the outcome is not observed. finish runs right after,
                // which may send the share.
                UserController.getInstance().attentionUsers(getLoginAccount(), mUser, null);
                finish();
            }
        });

        mNextBatchUserButton = (Button) findViewById(R.id.nextbatch);
        mNextBatchUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });

        mShareButton = (CheckBox) findViewById(R.id.share);
        // Only login type 2 shows the checkbox, checked by default. Every other type hides and
        // unchecks it, so finish skips the share.
        if (getLoginAccount().getLoginType() == 2) {
            mShareButton.setVisibility(View.VISIBLE);
            mShareButton.setChecked(true);
        } else {
            mShareButton.setVisibility(View.GONE);
            mShareButton.setChecked(false);
        }

        // Loads page 1 through the same click path the button uses.
        mNextBatchUserButton.performClick();
        initInviteShareView();
    }

    @Override
    public void initInviteShareViewComplete(String petName, String inviteImagePath) {
        // If finish has already flagged a pending share, it is sent now with the arguments just
        // received. Otherwise they are cached and the flag is set, so a later finish can share
        // directly.
        if (isInitInviteShareView) {
            shareToWeibo("我刚刚带着“肉球”（" + petName + "）到有宠落户啦，在这里认识好多萌友。" +
                    WebUrlConfig.getShareUrl(WebUrlConfig.SHARE_FROM_WEIBO), inviteImagePath);
        } else {
            mPetName = petName;
            mInviteImagePath = inviteImagePath;
            isInitInviteShareView = true;
        }
    }

    @Override
    public void finish() {
        // super.finish only marks the activity for closing, so the cleanup and share below still
        // run.
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
        }
        if (mShareButton.isChecked() && mShareButton.getVisibility() == View.VISIBLE) {
            if (isInitInviteShareView) {
                shareToWeibo("我刚刚带着“肉球”（" + mPetName + "）到有宠落户啦，在这里认识好多萌友。" +
                        WebUrlConfig.getShareUrl(WebUrlConfig.SHARE_FROM_WEIBO), mInviteImagePath);
            } else {
                // Share view not ready yet: the share is sent once initInviteShareViewComplete is called
                isInitInviteShareView = true;
            }
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);

        mTitleBar.setLeftViewIsGone();

        mTitleBar.setTitleView("推荐关注");

        mTitleBar.setRightViewIsGone();

        // The left view was hidden above, but its click still goes through finish and its cancel
        // and share steps.
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadData() {
        // Asks for five users on page mNextPageNo and keeps the returned controller so finish can
        // cancel it.
        mLastController = UserController.getInstance().getRecommendUsers(getLoginAccount(), mNextPageNo,
                5, new Listener<GetRecommendUsersBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        mLoadingView.setLoading("正在载入中,请稍候...");
                    }

                    @Override
                    public void onComplete(Controller controller, GetRecommendUsersBean result, Object... backDatas) {
                        // Replaces the list instead of appending to it. A null result or null
                        // users leaves it empty, which shows the no-data message.
                        mUser.clear();
                        if (result != null && result.users != null) {
                            mUser.addAll(result.users);
                        }
                        mUsersRecyclerAdapter.notifyDataSetChanged();
                        if (!mUser.isEmpty()) {
                            mLoadingView.setLoading(false);
                        } else {
                            mLoadingView.setNoDataVisible("暂时没有推荐的用户");
                        }
                        // Increments even when the page was empty. For example, an empty page 3
                        // shows no data and the next tap asks for page 4.
                        mNextPageNo++;
                    }

                    @Override
                    public void onFail(Controller controller, ClientException error) {
                        // With nothing on screen, the full-screen failure view appears and tapping
                        // it retries the same page. When users are already shown, they stay
                        // visible and the error detail appears as a toast.
                        if (mUser.isEmpty()) {
                            mLoadingView.setLoadFailVisible(error.getDetail());
                            mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
                                @Override
                                public void onClickFailView() {
                                    loadData();
                                }
                            });
                        } else {
                            mLoadingView.setLoading(false);
                            ToastUtils.show(getContext(), error.getDetail());
                        }
                    }
                });
    }

    /**
     * Caches one row's subviews and is stored as the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    private class UserViewHolder {
        public LevelView level;
        public SimpleDraweeView icon;
        public TextView nickname;
        public TextView location;
        public SimpleListView horizontalPetListLayout;

        public UserViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            nickname = (TextView) view.findViewById(R.id.nickname);
            level = (LevelView) view.findViewById(R.id.level);
            location = (TextView) view.findViewById(R.id.location);
            horizontalPetListLayout = (SimpleListView) view.findViewById(R.id.horizontal_pet_list);
        }
    }

    private class UsersRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mUser.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            UserViewHolder holder;
            // A null convertView means a new row is inflated and tagged. Otherwise the recycled
            // row's holder is reused and every field below is overwritten.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(
                        R.layout.recomment_user_list_item, null);
                holder = new UserViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (UserViewHolder) convertView.getTag();
            }
            final UserBean user = mUser.get(position);
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(user.icon)));
            holder.nickname.setText(user.nickName);
            // Uses the boy icon when isBoy is true and the girl icon in every other case.
            ViewUtils.setRightDrawable(holder.nickname, user.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
            holder.level.setLevel(user.level);
            holder.location.setText(user.cityName);

            // Clears pet views left by whatever user this recycled row last showed, before the new
            // adapter fills it.
            holder.horizontalPetListLayout.removeAllViews();
            if (user.pets != null && !user.pets.isEmpty()) {
                holder.horizontalPetListLayout.setVisibility(View.VISIBLE);
                holder.horizontalPetListLayout.setDividerView(R.layout.simple_layout_divider);

                // A fresh adapter is created on each bind and keeps at most four of the user's
                // pets.
                holder.horizontalPetListLayout.setAdapter(new UserPetsAdapter(user.pets));
                holder.horizontalPetListLayout.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
                    // This position is the index inside the pet strip, not the list row; user is
                    // the final row value captured at bind time.
                    @Override
                    public void onItemClick(Object data, View view, int position) {
                        // The fourth item is the "more" entry leading to the full pet list
                        if (position == 3) {
                            OtherPetListActivity.launch(getActivity(), user.uid, user.nickName);
                        } else {
                            // Positions 0 to 2 are pets, so data is cast to PetBean to get the pet
                            // id.
                            OtherPetSpaceActivity.launch(getActivity(), ((PetBean) data).id, user, true);
                        }
                    }
                });
            } else {
                holder.horizontalPetListLayout.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    private class UserPetsAdapter extends BaseAdapter {
        /**
         * Capped at four entries by the constructor, matching the three pet avatars plus the more
         * icon that getView draws.
         */
        private final List<PetBean> mPets = new ArrayList<PetBean>();
        private int mItemWidth;
        private int mItemHeight;

        public UserPetsAdapter(List<PetBean> petBeans) {
            mPets.clear();
            if (petBeans != null && !petBeans.isEmpty()) {
                for (PetBean serverPetBean : petBeans) {
                    // Adds the same PetBean reference, not a copy.
                    PetBean localPetBean = serverPetBean;
                    mPets.add(localPetBean);
                    // Stops after four entries. For example, a user with six pets keeps the first
                    // four, and the fourth is then drawn as the more icon.
                    if (mPets.size() == 4) {
                        break;
                    }
                }
            }

            mItemWidth = ScreenUtils.dp2px(getContext(), 26);
            mItemHeight = mItemWidth;
        }

        @Override
        public int getCount() {
            return mPets.size();
        }

        @Override
        public PetBean getItem(int position) {
            return mPets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // Position 3 exists only when the user has at least four pets. With exactly four, the
            // fourth pet is replaced by the more icon and never shown.
            if (position == 3) {
                view = (ImageView) mLayoutInflater.inflate(R.layout.space_pet_list_item_more, null);
                // Inflating with a null parent normally leaves layout params unset, so new 26-size
                // params are built. The else branch only resizes params that already exist.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                if (params == null) {
                    params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.img_size_26), getResources().getDimensionPixelSize(R.dimen.img_size_26));
                } else {
                    params.width = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                    params.height = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                }
                view.setLayoutParams(params);
                ((ImageView) view).setImageResource(R.drawable.icon_more);
            } else {
                // No convertView reuse here, so every call inflates a new avatar view.
                view = (SimpleDraweeView) mLayoutInflater.inflate(R.layout.space_pet_list_item, null);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                if (params == null) {
                    params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.img_size_26), getResources().getDimensionPixelSize(R.dimen.img_size_26));
                } else {
                    params.width = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                    params.height = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                }
                // Only pet avatars get a right margin, which spaces them apart without adding a
                // gap after the more icon.
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_4);
                view.setLayoutParams(params);
                ((SimpleDraweeView) view).setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(mPets.get(position).icon)));
            }
            return view;
        }
    }
}
