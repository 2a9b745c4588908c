/*
 * Shows a paged list of recommended users below a header of shortcuts (user search, QR scan,
 * nearby users, invitations), letting the user open a profile or follow someone from the list.
 * onCreate wires the list, pull-to-refresh and scroll-triggered loading, then requests page 1.
 * Every request goes through loadData, and the shared listener decides by mPageNextNo whether the
 * results replace the list or are appended. The listener keeps isLoading, the page counter, the
 * footer and the refresh state in step, while the adapter renders rows straight from mUsersBeans.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetRecommendUsersBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.find.square.NearUsersActivity;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.petstar.ui.publicview.LevelView;
import callara.client.android.petstar.ui.qrcode.CaptureActivity;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 邀请好友
 */
public class InviteFriendActivity extends PetstarActivity {
    private TitleBar mTitleBar;

    private LayoutInflater mLayoutInflater;

    private ListView mRecyclerView;
    /**
     * Holds no data of its own; it reads mUsersBeans, so any change to that list must be followed
     * by a notify call on this adapter.
     */
    private final UsersRecyclerAdapter mUsersRecyclerAdapter = new UsersRecyclerAdapter();
    private final List<UserBean> mUsersBeans = new ArrayList<>();
    private PullToRefreshView mPullToRefreshView;
    private LoadMoreView mLoadMoreView;
    private BaseAttacher mLoadMoreAttacher;
    /**
     * The most recent recommend-users request, kept so it can be cancelled on refresh or when the
     * screen finishes.
     */
    private Controller mLastController;
    private Account mAccount;
    /**
     * Page number the next request will ask for; 1 means the response replaces the list, and
     * onComplete advances it after each successful page.
     */
    private int mPageNextNo = 1;
    private final int mPageSize = 20;

    /**
     * Set when a request starts and cleared when it completes or fails; the scroll loader reads it
     * so it does not fire a second request while one is in flight.
     */
    private boolean isLoading;

    /**
     * A null activity is ignored, so callers need no check of their own.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, InviteFriendActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_invite_friend);
        initTitleBar();
        mAccount = getLoginAccount();
        mLayoutInflater = LayoutInflater.from(this);
        // The footer starts hidden and is only shown by onStart for pages after the first.
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);
        mRecyclerView = (ListView) findViewById(R.id.search_listview);
        mRecyclerView.setDrawingCacheEnabled(false);

        View headView = mLayoutInflater.inflate(R.layout.invite_friend_list_head, null);
        headView.findViewById(R.id.search_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchUserActivity.launch(getActivity());
            }
        });

        headView.findViewById(R.id.qrcode_scan_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaptureActivity.launch(getActivity());
            }
        });

        headView.findViewById(R.id.near_user_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NearUsersActivity.launch(getActivity());
            }
        });

        headView.findViewById(R.id.invite_friend_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fully qualified because that invitation screen has the same simple name as this
                // class; the short name would resolve to this screen.
                callara.client.android.petstar.ui.setting.invite.InviteFriendActivity.launch(getActivity());
            }
        });

        mRecyclerView.setDividerHeight(0);
        mRecyclerView.addFooterView(mLoadMoreView);
        // The header becomes row 0 of the list, so item positions reported to the click listener
        // are offset by one.
        mRecyclerView.addHeaderView(headView);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Once a header and footer are added, parent.getAdapter() is the list's wrapping
                // adapter, whose getItem returns null for the header and footer rows; the null
                // check below is what skips them.
                if (position >= 0 || position <= parent.getAdapter().getCount()) {
                    UserBean bean = (UserBean) parent.getAdapter().getItem(position);
                    if (bean != null) {
                        OtherSpaceActivity.launch(getActivity(), bean.uid, bean);
                    }
                }
            }
        });
        mRecyclerView.setAdapter(mUsersRecyclerAdapter);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });

        // The attacher calls loadMoreData when scrolling nears the end, asking isLoading first to
        // avoid overlapping requests.
        mLoadMoreAttacher = Mugen.with(mRecyclerView, new MugenCallbacks() {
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
                // Never reports completion; the end of the list is handled instead by turning the
                // attacher off with setLoadMoreEnabled in onComplete.
                return false;
            }
        });
        mLoadMoreAttacher.setLoadMoreOffset(4);
        // Pull-to-refresh stays off until the first load completes or fails, so a refresh cannot
        // start during the initial request.
        mPullToRefreshView.setEnabled(false);
        initData();
    }

    /**
     * Cancels the pending request so its callbacks do not update views of a closing screen.
     */
    @Override
    public void finish() {
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    private void initData() {
        // A load-more still running is cancelled so its response cannot be taken as page 1.
        if (mLastController != null) {
            mLastController.cancelController();
        }
        // Resetting to page 1 makes the listener clear the list before adding the new results.
        mPageNextNo = 1;
        loadData();
    }

    private void loadMoreData() {
        loadData();
    }

    private void loadData() {
        // No reset happens here; the page requested is whatever mPageNextNo holds, so a later page
        // only follows a completed earlier one.
        mLastController = UserController.getInstance().getRecommendUsers(getLoginAccount(), mPageNextNo, mPageSize, mGetUserAttentionsListener);
    }

    /**
     * One listener serves both the first page and later pages; mPageNextNo, not the request, tells
     * the callbacks which case applies.
     */
    private Listener<GetRecommendUsersBean> mGetUserAttentionsListener = new Listener<GetRecommendUsersBean>() {
        @Override
        public void onStart(Controller controller) {
            //超技巧的代码，滚动到要刷新时，记住要更新状态
            isLoading = true;

            // Later pages show the loading text in the footer; page 1 hides it, because
            // pull-to-refresh gives its own feedback.
            if (mPageNextNo > 1) {
                mLoadMoreView.setVisibility(View.VISIBLE);
                mLoadMoreView.loadMoreText();
            } else {
                mLoadMoreView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCacheComplete(Controller controller, GetRecommendUsersBean result, Object... otherResults) {
            if (getContext() == null) {
                return;
            }
            if (mPageNextNo <= 1) {
                mUsersBeans.clear();
                mUsersRecyclerAdapter.notifyDataSetInvalidated();
            }
            if (result.users != null && !result.users.isEmpty()) {
                mUsersBeans.addAll(result.users);
                mUsersRecyclerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onComplete(Controller controller, GetRecommendUsersBean result, Object... otherResults) {
            if (getContext() == null) {
                return;
            }
            // For page 1 the old rows are dropped first, so a refresh never mixes old and new
            // users.
            if (mPageNextNo <= 1) {
                mUsersBeans.clear();
                mUsersRecyclerAdapter.notifyDataSetInvalidated();
            }
            if (result != null) {
                if (result.users != null && !result.users.isEmpty()) {
                    mUsersBeans.addAll(result.users);
                    mUsersRecyclerAdapter.notifyDataSetChanged();
                }
                if (result.users != null && !result.users.isEmpty()) {
                    // Compares the rows now held with the server's total: with count 45 and pages
                    // of 20, loading stays on after 20 and 40 rows and is turned off once the
                    // third page brings the list to 45.
                    if (mUsersBeans.size() >= result.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                } else {
                    // An empty page also ends scroll loading, whatever count says.
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                }
            }
            mLoadMoreView.noMoreText();
            mPullToRefreshView.setEnabled(true);
            mPullToRefreshView.setRefreshComplete();
            // Only a completed response advances the page; after a failure the same page number is
            // requested again.
            mPageNextNo++;
            isLoading = false;
        }

        @Override
        public void onFail(Controller controller, ClientException error) {
            if (getContext() == null) {
                return;
            }
            mLoadMoreView.noMoreText();
            mPullToRefreshView.setEnabled(true);
            mPullToRefreshView.setRefreshFail();
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            isLoading = false;
            ToastUtils.show(getContext(), error.getDetail());
        }
    };

    /**
     * The back view only calls finish, which also cancels any pending request.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("添加好友");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Positions here are data positions starting at 0; the header offset is applied by the list's
     * wrapping adapter.
     */
    private class UsersRecyclerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mUsersBeans.size();
        }

        @Override
        public UserBean getItem(int position) {
            return mUsersBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserViewHolder holder;
            // Reuses a recycled row and its holder from the view tag, so every field below must be
            // set on each call or stale values from another user would show.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.recomment_user_list_item, null);
                holder = new UserViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (UserViewHolder) convertView.getTag();
            }

            final UserBean user = mUsersBeans.get(position);

            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(user.icon)));
            holder.nickname.setText(user.nickName);
            ViewUtils.setRightDrawable(holder.nickname, user.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
            holder.level.setLevel(user.level);
            holder.location.setText(user.cityName);
            // The user's own row gets no follow button; INVISIBLE keeps its space so the row
            // layout matches the others.
            if (user.uid == mAccount.getUid()) {
                holder.isAttention.setVisibility(View.INVISIBLE);
            } else {
                holder.isAttention.setVisibility(View.VISIBLE);
                if (user.isAttention) {
                    holder.isAttention.setText("已关注");
                    holder.isAttention.setTextColor(getResources().getColor(R.color.c999999));
                    holder.isAttention.setBackgroundResource(R.drawable.corners_stroke_gray_transparent_bg_small);
                    holder.isAttention.setEnabled(false);
                } else {
                    holder.isAttention.setText("+关注");
                    holder.isAttention.setTextColor(getResources().getColor(R.color.vi));
                    holder.isAttention.setBackgroundResource(R.drawable.corners_stroke_vi_transparent_bg_small);
                    holder.isAttention.setEnabled(true);
                }
                // The listener is attached again on every bind because a recycled row would
                // otherwise act on the user it showed before.
                setAttentionOnClick(holder.isAttention, user);
            }
            return convertView;
        }

        /**
         * Updates the button and the user's isAttention flag before the request returns, so the
         * row looks followed at once and stays so when it is rebound while the request runs.
         */
        private void setAttentionOnClick(final TextView view, final UserBean user) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.setText("已关注");
                    view.setTextColor(getResources().getColor(R.color.c999999));
                    view.setBackgroundResource(R.drawable.corners_stroke_gray_transparent_bg_small);
                    view.setEnabled(false);
                    user.isAttention = true;
                    // Success needs no change since the row already shows the followed state.
                    UserController.getInstance().addFriend(getLoginAccount(), user, new Listener<Boolean>() {
                        @Override
                        public void onComplete(Controller controller, Boolean result, Object... otherResults) {
                            super.onComplete(controller, result, otherResults);
                        }

                        @Override
                        public void onFail(Controller controller, ClientException error) {
                            // Restores the unfollowed look and flag so a later bind of this user
                            // offers the button again.
                            super.onFail(controller, error);
                            ToastUtils.show(getActivity(), "关注失败");
                            view.setText("+关注");
                            view.setTextColor(getResources().getColor(R.color.vi));
                            view.setBackgroundResource(R.drawable.corners_stroke_vi_transparent_bg_small);
                            view.setEnabled(true);
                            user.isAttention = false;
                        }
                    });
                }
            });

        }
    }

    /**
     * Lookups are done once per inflated row and kept in the row's tag, which the list adapter
     * reads back on reuse.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView icon;
        public TextView nickname;
        public LevelView level;
        public TextView location;
        public TextView isAttention;
        public SimpleListView horizontalPetListLayout;

        public UserViewHolder(View view) {
            super(view);
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            nickname = (TextView) view.findViewById(R.id.nickname);
            level = (LevelView) view.findViewById(R.id.level);
            location = (TextView) view.findViewById(R.id.location);
            isAttention = (TextView) view.findViewById(R.id.isAttention);
            horizontalPetListLayout = (SimpleListView) view.findViewById(R.id.horizontal_pet_list);
            // Caps the nickname at the screen width less 180 dp, leaving room on the same row for
            // the other views and the gender icon set beside the name.
            nickname.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 180.0F));
        }
    }
}
