/*
 * Shows a paged list of users in one of three modes set by the fragment arguments: the users who
 * liked a share, a user's fans, or the users a user follows. loadData sends the current cursor
 * mPageNextNo and a page size of 20 to the matching controller. That mode's listener then fills
 * the shared mUsersBeans list, switches the loading, empty and failure states, and moves the
 * cursor on to the response's time field. A cursor of 0 makes the next result replace the list,
 * and a positive cursor makes it append. initData must run after onViewCreated because it uses the
 * views; pull-to-refresh and failure retries go through refreshData, and scrolling near the end
 * goes through loadMoreData.
 */
package callara.client.android.petstar.ui.person;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.bean.AttentionUserBean;
import callara.client.android.library.bean.FansUserBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.http.bean.GetShareLikesBean;
import callara.client.android.library.http.bean.GetUserAttentionsBean;
import callara.client.android.library.http.bean.GetUserFansesBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.petstar.ui.pet.other.OtherPetListActivity;
import callara.client.android.petstar.ui.pet.other.OtherPetSpaceActivity;
import callara.client.android.petstar.ui.publicview.LevelView;
import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.ScreenUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

/**
 * 被赞用户列表，或者用户的关注，粉丝列表
 */
public class UsersListFragment extends ClientFragment {

    /**
     * List modes, written under the "type" argument by the factory methods and read into mType in
     * onViewCreated.
     */
    private static final int TYPE_LIKE_SHARE_USERS = 0;
    private static final int TYPE_FANS = 1;
    private static final int TYPE_ATTENTIONS = 2;

    private int mType;
    /**
     * User whose fans or follows are listed; in like mode no "uid" argument is written, so
     * Bundle.getLong leaves it at 0.
     */
    private long mUid;

    /**
     * Latest request handle; it is cancelled before a refresh starts and when the fragment is
     * destroyed.
     */
    private Controller mLastController;

    private LayoutInflater mLayoutInflater;

    private LoadingView mLoadingView;

    private PullToRefreshView mPullToRefreshView;
    private ListView mRecyclerView;
    private LoadMoreView mLoadMoreView;
    private BaseAttacher mLoadMoreAttacher;
    /**
     * The adapter reads mUsersBeans directly, so every change to that list must be followed by a
     * notify call.
     */
    private final UsersRecyclerAdapter mUsersRecyclerAdapter = new UsersRecyclerAdapter();

    /**
     * A LinkedList so follow events can insert a row at the head with addFirst.
     */
    private final LinkedList<UserBean> mUsersBeans = new LinkedList<>();

    /**
     * Paging cursor sent with each request; 0 means first page, and each successful response sets
     * it to result.time for the next page.
     */
    private long mPageNextNo = 0;
    private final int mPageSize = 20;
    /**
     * Read by the load-more attacher through MugenCallbacks.isLoading; set in onStart and cleared
     * in onComplete and onFail.
     */
    private boolean isLoading;
    /**
     * Makes initData start loading only on its first call.
     */
    private boolean isInitData = false;

    /**
     * Like-mode listener; here the response's likes are already UserBeans and are added as they
     * are.
     */
    private Listener<GetShareLikesBean> mGetShareLikesListener = new Listener<GetShareLikesBean>() {
        @Override
        public void onStart(Controller cts) {
            // A null context means the fragment is detached, so the callback does no view work.
            if (getContext() == null) {
                return;
            }

            isLoading = true;
            // A positive cursor means a later page is loading, so the footer shows its loading
            // text; the first page hides the footer.
            if (mPageNextNo > 0) {
                mLoadMoreView.setVisibility(View.VISIBLE);
                mLoadMoreView.loadMoreText();
            } else {
                mLoadMoreView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCacheComplete(Controller cts, GetShareLikesBean result, Object... others) {
            if (getContext() == null) {
                return;
            }

            // A cached first page replaces the list, and notifyDataSetInvalidated makes the
            // ListView drop its current rows.
            if (mPageNextNo <= 0) {
                mUsersBeans.clear();
                mUsersRecyclerAdapter.notifyDataSetInvalidated();
            }

            if (result.likes != null && !result.likes.isEmpty()) {
                mUsersBeans.addAll(result.likes);
                mUsersRecyclerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCacheFail(Controller cts) {
            // With no cached first page, the LoadingView shows a loading message while the network
            // request runs.
            if (mPageNextNo <= 0) {
                mLoadingView.setLoading("正在载入中,请稍候...");
            }
        }

        @Override
        public void onComplete(Controller cts, GetShareLikesBean result, Object... others) {
            if (getContext() == null) {
                return;
            }

            // The network first page also clears the list, so rows already shown from the cache
            // are replaced, not repeated.
            if (mPageNextNo <= 0) {
                mUsersBeans.clear();
                mUsersRecyclerAdapter.notifyDataSetInvalidated();
            }

            if (result != null) {
                if (result.likes != null && !result.likes.isEmpty()) {
                    mUsersBeans.addAll(result.likes);
                    mUsersRecyclerAdapter.notifyDataSetChanged();
                }

                if (result.likes != null && !result.likes.isEmpty()) {
                    // Example: count 45; after two pages the list holds 40, and 40 < 45 keeps
                    // load-more on; the third page adds 5, and 45 >= 45 turns it off.
                    if (mUsersBeans.size() >= result.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                } else {
                    // An empty page ends paging for this list.
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                }
            }

            // With no rows, the empty message depends on the mode and on whether mUid is the
            // logged-in user.
            if (!mUsersBeans.isEmpty()) {
                mLoadingView.setLoading(false);
            } else {
                if (mType == TYPE_LIKE_SHARE_USERS) {
                    mLoadingView.setNoDataVisible("还没有人赞过哦~");
                } else if (mUid == getLoginAccount().getUid()) {
                    if (mType == TYPE_FANS) {
                        mLoadingView.setNoDataVisible("您还没有粉丝哦~");
                    } else if (mType == TYPE_ATTENTIONS) {
                        mLoadingView.setNoDataVisible("您还没有被赞哦~");
                    }
                } else {
                    if (mType == TYPE_FANS) {
                        mLoadingView.setNoDataVisible("TA还没有粉丝哦~");
                    } else if (mType == TYPE_ATTENTIONS) {
                        mLoadingView.setNoDataVisible("TA还没有被赞哦~");
                    }
                }
            }

            mLoadMoreView.noMoreText();
            mPullToRefreshView.setEnabled(true);
            mPullToRefreshView.setRefreshComplete();
            // A null result leaves the cursor unchanged, so the next load asks for the same page
            // again.
            if (result != null) {
                mPageNextNo = result.time;
            }
            isLoading = false;
        }

        @Override
        public void onFail(Controller cts, ClientException ce) {
            if (getContext() == null) {
                return;
            }

            // With nothing on screen, the failure fills the LoadingView with a tap-to-retry that
            // runs refreshData; with rows shown, only a toast appears and the rows stay.
            if (mUsersBeans.isEmpty()) {
                mLoadingView.setLoadFailVisible(ce.getDetail());
                mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
                    @Override
                    public void onClickFailView() {
                        refreshData();
                    }
                });
            } else {
                ToastUtils.show(getContext(), ce.getDetail());
            }

            mLoadMoreView.noMoreText();
            mPullToRefreshView.setEnabled(true);
            mPullToRefreshView.setRefreshFail();
            // The cursor is not moved on failure, so re-enabling load-more lets the next scroll
            // retry the same page.
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            isLoading = false;
        }
    };

    /**
     * Fans-mode listener; each fan entry is unwrapped to its user before it joins mUsersBeans.
     */
    private Listener<GetUserFansesBean> mGetUserFansesListener = new Listener<GetUserFansesBean>() {
        @Override
        public void onStart(Controller cts) {
            if (getContext() == null) {
                return;
            }

            isLoading = true;
            if (mPageNextNo > 0) {
                mLoadMoreView.setVisibility(View.VISIBLE);
                mLoadMoreView.loadMoreText();
            } else {
                mLoadMoreView.setVisibility(View.GONE);
            }
            // Debug log of the controller's third request parameter.
            LogUtils.d("demo", "load pageno::::::" + cts.getParams()[2]);
        }

        @Override
        public void onCacheComplete(Controller cts, GetUserFansesBean result, Object... others) {
            if (getContext() == null) {
                return;
            }

            // On the first page the list is cleared here; the adapter is only notified below if
            // the page holds rows.
            if (mPageNextNo <= 0) {
                mUsersBeans.clear();
            }

            if (result.fans != null && !result.fans.isEmpty()) {
                // Copies each entry's user into a new list, so mUsersBeans gets a single addAll.
                List<UserBean> users = new ArrayList<UserBean>();
                for (FansUserBean fansUserBean : result.fans) {
                    users.add(fansUserBean.user);
                }
                mUsersBeans.addAll(users);
                mUsersRecyclerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCacheFail(Controller cts) {
            if (mPageNextNo <= 0) {
                mLoadingView.setLoading("正在载入中,请稍候...");
            }
        }

        @Override
        public void onComplete(Controller cts, GetUserFansesBean result, Object... others) {
            if (getContext() == null) {
                return;
            }

            if (mPageNextNo <= 0) {
                mUsersBeans.clear();
            }

            if (result != null) {
                if (result.fans != null && !result.fans.isEmpty()) {
                    List<UserBean> users = new ArrayList<UserBean>();
                    for (FansUserBean fansUserBean : result.fans) {
                        users.add(fansUserBean.user);
                    }
                    mUsersBeans.addAll(users);
                    mUsersRecyclerAdapter.notifyDataSetChanged();
                }

                if (result.fans != null && !result.fans.isEmpty()) {
                    // Unlike the other two listeners, this one also sets the footer text here to
                    // match whether paging continues.
                    if (mUsersBeans.size() >= result.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                        mLoadMoreView.noMoreText();
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                        mLoadMoreView.loadMoreText();
                    }
                } else {
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                    mLoadMoreView.noMoreText();
                }
            }

            if (!mUsersBeans.isEmpty()) {
                mLoadingView.setLoading(false);
            } else {
                if (mUid == getLoginAccount().getUid()) {
                    if (mType == TYPE_FANS) {
                        mLoadingView.setNoDataVisible("您还没有粉丝哦~");
                    } else if (mType == TYPE_ATTENTIONS) {
                        mLoadingView.setNoDataVisible("您还没有被赞哦~");
                    }
                } else {
                    if (mType == TYPE_FANS) {
                        mLoadingView.setNoDataVisible("TA还没有粉丝哦~");
                    } else if (mType == TYPE_ATTENTIONS) {
                        mLoadingView.setNoDataVisible("TA还没有被赞哦~");
                    }
                }
            }

            // In fans mode the footer text has already been set above, so the end of this callback
            // only resets pull-to-refresh and the cursor.
            mPullToRefreshView.setEnabled(true);
            mPullToRefreshView.setRefreshComplete();
            if (result != null) {
                mPageNextNo = result.time;
            }
            isLoading = false;
        }

        @Override
        public void onFail(Controller cts, ClientException ce) {
            if (getContext() == null) {
                return;
            }

            if (mUsersBeans.isEmpty()) {
                mLoadingView.setLoadFailVisible(ce.getDetail());
                mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
                    @Override
                    public void onClickFailView() {
                        refreshData();
                    }
                });
            } else {
                ToastUtils.show(getContext(), ce.getDetail());
            }
            mPullToRefreshView.setEnabled(true);
            mPullToRefreshView.setRefreshFail();
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            isLoading = false;
        }
    };

    /**
     * Follows-mode listener; each entry is unwrapped to its user, as in fans mode.
     */
    private Listener<GetUserAttentionsBean> mGetUserAttentionsListener = new Listener<GetUserAttentionsBean>() {
        @Override
        public void onStart(Controller cts) {
            if (getContext() == null) {
                return;
            }

            isLoading = true;
            if (mPageNextNo > 0) {
                mLoadMoreView.setVisibility(View.VISIBLE);
                mLoadMoreView.loadMoreText();
            } else {
                mLoadMoreView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCacheComplete(Controller cts, GetUserAttentionsBean result, Object... others) {
            if (getContext() == null) {
                return;
            }

            if (mPageNextNo <= 0) {
                mUsersBeans.clear();
            }

            if (result.attentions != null && !result.attentions.isEmpty()) {
                List<UserBean> users = new ArrayList<UserBean>();
                for (AttentionUserBean attentionUserBean : result.attentions) {
                    users.add(attentionUserBean.user);
                }
                mUsersBeans.addAll(users);
                mUsersRecyclerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCacheFail(Controller cts) {
            if (mPageNextNo <= 0) {
                mLoadingView.setLoading("正在载入中,请稍候...");
            }
        }

        @Override
        public void onComplete(Controller cts, GetUserAttentionsBean result, Object... others) {
            if (getContext() == null) {
                return;
            }

            // In this listener a cursor of 0 or 1 counts as the first page and replaces the list.
            if (mPageNextNo <= 1) {
                mUsersBeans.clear();
            }

            if (result != null) {
                if (result.attentions != null && !result.attentions.isEmpty()) {
                    List<UserBean> users = new ArrayList<UserBean>();
                    for (AttentionUserBean attentionUserBean : result.attentions) {
                        users.add(attentionUserBean.user);
                    }
                    mUsersBeans.addAll(users);
                    mUsersRecyclerAdapter.notifyDataSetChanged();
                }

                if (result.attentions != null && !result.attentions.isEmpty()) {
                    if (mUsersBeans.size() >= result.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                } else {
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                }
            }

            if (!mUsersBeans.isEmpty()) {
                mLoadingView.setLoading(false);
            } else {
                // Follows mode has its own pair of empty messages: one for the logged-in user's
                // own list and one for another user's list.
                if (mUid == getLoginAccount().getUid()) {
                    mLoadingView.setNoDataVisible("您还没有关注任何人~");
                } else {
                    mLoadingView.setNoDataVisible("TA还没有关注任何人哦~");
                }
            }

            mLoadMoreView.noMoreText();
            mPullToRefreshView.setEnabled(true);
            mPullToRefreshView.setRefreshComplete();
            if (result != null) {
                mPageNextNo = result.time;
            }
            isLoading = false;
        }

        @Override
        public void onFail(Controller cts, ClientException ce) {
            if (getContext() == null) {
                return;
            }

            if (mUsersBeans.isEmpty()) {
                mLoadingView.setLoadFailVisible(ce.getDetail());
                mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
                    @Override
                    public void onClickFailView() {
                        refreshData();
                    }
                });
            } else {
                ToastUtils.show(getContext(), ce.getDetail());
            }

            mLoadMoreView.noMoreText();
            mPullToRefreshView.setEnabled(true);
            mPullToRefreshView.setRefreshFail();
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            isLoading = false;
        }
    };

    /**
     * Like mode keys the list by shareId and writes no uid.
     */
    public static UsersListFragment newLikeShareUsersInstance(long shareId) {
        Bundle args = new Bundle();
        args.putInt("type", TYPE_LIKE_SHARE_USERS);
        args.putLong("shareId", shareId);

        UsersListFragment fragment = new UsersListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fans mode for the given user.
     */
    public static UsersListFragment newFansUsersInstance(long uid) {
        Bundle args = new Bundle();
        args.putInt("type", TYPE_FANS);
        args.putLong("uid", uid);

        UsersListFragment fragment = new UsersListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Follows mode for the given user.
     */
    public static UsersListFragment newAttentionUsersInstance(long uid) {
        Bundle args = new Bundle();
        args.putInt("type", TYPE_ATTENTIONS);
        args.putLong("uid", uid);

        UsersListFragment fragment = new UsersListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        View rootView = mLayoutInflater.inflate(R.layout.fragment_user_list, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Mode and uid are read only here, so loadData relies on onViewCreated having run.
        mType = getArguments().getInt("type");
        mUid = getArguments().getLong("uid");

        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);

        // The footer is built in code and stays hidden until a page after the first starts
        // loading.
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);
        mRecyclerView = (ListView) view.findViewById(R.id.users_recycler_view);
        // The footer is added before setAdapter, so ListView wraps the adapter with footer
        // support.
        mRecyclerView.addFooterView(mLoadMoreView);
        mRecyclerView.setDividerHeight(0);
        mRecyclerView.setAdapter(mUsersRecyclerAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // parent.getAdapter() is the footer-wrapping adapter, so its count includes the
                // footer. Example: with 5 users the footer is position 5 and passes this check,
                // but its item is null and the null check below skips it.
                if (position < 0 || position >= parent.getAdapter().getCount()) {
                    return;
                }

                UserBean userBean = (UserBean) parent.getAdapter().getItem(position);
                if (userBean != null) {
                    OtherSpaceActivity.launch(getActivity(), userBean.uid, userBean);
                }
            }
        });

        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        // The attacher calls loadMoreData when the user scrolls near the end. hasLoadedAllItems
        // always returns false, so paging stops only through setLoadMoreEnabled.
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
                return false;
            }
        });
        // Loading of the next page starts when the user is 4 items from the end.
        mLoadMoreAttacher.setLoadMoreOffset(4);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registers for the bus so the onEventMainThread handlers below get follow and unfollow
        // events.
        registerCommonEventBus();
    }

    /**
     * Called by the host when the list should first load. Pull-to-refresh stays off until the
     * first onComplete or onFail turns it back on.
     */
    public void initData() {
        if (!isInitData) {
            isInitData = true;

            mPullToRefreshView.setEnabled(false);
            refreshData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    /**
     * Cancels any request still running and resets the cursor to the first page. The cache is used
     * only when the list is empty, so a refresh with rows on screen goes straight to the network.
     */
    private void refreshData() {
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mPageNextNo = 0;
        loadData(mUsersBeans.isEmpty());
    }

    /**
     * Later pages never use the cache and keep the current cursor.
     */
    private void loadMoreData() {
        loadData(false);
    }

    /**
     * Sends the request for the current mode with its listener, and keeps the handle so it can be
     * cancelled.
     */
    private void loadData(boolean needCache) {
        if (mType == TYPE_ATTENTIONS) {
            mLastController = UserController.getInstance().getUserAttentions(getLoginAccount(), needCache, mUid, mPageNextNo, mPageSize, mGetUserAttentionsListener);
        } else if (mType == TYPE_FANS) {
            mLastController = UserController.getInstance().getUserFanses(getLoginAccount(), needCache, mUid, mPageNextNo, mPageSize, mGetUserFansesListener);
        } else if (mType == TYPE_LIKE_SHARE_USERS) {
            // shareId is read from the arguments on each call, since it has no field of its own.
            long shareId = getArguments().getLong("shareId");
            mLastController = ShareController.getInstance().getShareLikes(getLoginAccount(), needCache, shareId, mPageNextNo, mPageSize, mGetShareLikesListener);
        }
    }

    /**
     * Row adapter over mUsersBeans with two row layouts.
     */
    private class UsersRecyclerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mUsersBeans.size();
        }

        @Override
        public UserBean getItem(int i) {
            return mUsersBeans.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make ListView recycle a row only into a row of the same layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            UserBean userBean = getItem(position);
            // Users with uid above 20000 get the full row (type 0) and all others the simple row
            // (type 1). Example: uid 20001 gives 0, and uid 20000 gives 1.
            return userBean.uid > 20000 ? 0 : 1;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            int type = getItemViewType(i);

            if (type == 0) {
                UserViewHolder holder;

                if (view == null) {
                    view = mLayoutInflater.inflate(R.layout.user_list_item, null);
                    holder = new UserViewHolder(view);
                    view.setTag(holder);
                } else {
                    holder = (UserViewHolder) view.getTag();
                }

                final UserBean user = getItem(i);

                // The avatar loads from the URL that ImageDisplayer.getS100PicUrl builds from
                // user.icon.
                holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(user.icon)));
                holder.name.setText(user.nickName);
                // A gender icon is set to the right of the nickname.
                ViewUtils.setRightDrawable(holder.name, user.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
                holder.level.setLevel(user.level);

                holder.location.setText(user.cityName);

                // Old pet views are removed first because the row may be recycled from another
                // user.
                holder.horizontalPetListLayout.removeAllViews();
                if (user.pets != null && !user.pets.isEmpty()) {
                    holder.horizontalPetListLayout.setVisibility(View.VISIBLE);
                    holder.horizontalPetListLayout.setDividerView(R.layout.simple_layout_divider);
                    // UserPetsAdapter keeps at most 4 pets; the fourth slot shows a "more" icon.
                    holder.horizontalPetListLayout.setAdapter(new UserPetsAdapter(user.pets));
                    holder.horizontalPetListLayout.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(Object obj, View v, int p) {
                            // Slot 3 is the "more" icon and opens the user's full pet list; any
                            // other slot opens that pet's page.
                            if (p == 3) {
                                OtherPetListActivity.launch(getActivity(), user.uid, user.nickName);
                            } else {
                                OtherPetSpaceActivity.launch(getActivity(), ((PetBean)obj).id, user, true);
                            }
                        }
                    });
                } else {
                    holder.horizontalPetListLayout.setVisibility(View.GONE);
                }
            } else if (type == 1) {
                UserViewHolder holder;
                if (view == null) {
                    view = mLayoutInflater.inflate(R.layout.user_list_item_simple, null);
                    holder = new UserViewHolder(view);
                    view.setTag(holder);
                } else {
                    holder = (UserViewHolder) view.getTag();
                }

                // Simple rows bind only the avatar and nickname.
                UserBean user = getItem(i);
                holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(user.icon)));
                holder.name.setText(user.nickName);
            }

            return view;
        }
    }

    /**
     * Adapter for the pet strip in a full row, holding up to 4 of the user's pets.
     */
    private class UserPetsAdapter extends BaseAdapter {
        private final List<PetBean> mPets = new ArrayList<PetBean>();

        public UserPetsAdapter(List<PetBean> pets) {
            mPets.clear();
            if (pets != null && !pets.isEmpty()) {
                for (PetBean pet : pets) {
                    mPets.add(pet);
                    // Copying stops at 4. Example: a user with 6 pets gets 4 slots, shown as 3 pet
                    // icons and the "more" icon.
                    if (mPets.size() == 4) {
                        break;
                    }
                }
            }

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
            // Position 3 always gets a new "more" icon view instead of the pet's picture;
            // convertView is not reused for either kind.
            if (position == 3) {
                ImageView moreView = (ImageView) mLayoutInflater.inflate(R.layout.space_pet_list_item_more, null);
                // If the inflated view has no layout params, new ones are created; either way the
                // size is set to img_size_26.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) moreView.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new LinearLayout.LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.img_size_26),
                            getResources().getDimensionPixelSize(R.dimen.img_size_26));
                } else {
                    layoutParams.width = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                    layoutParams.height = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                }
                moreView.setLayoutParams(layoutParams);
                moreView.setImageResource(R.drawable.icon_more);
                return moreView;
            } else {
                SimpleDraweeView petView = (SimpleDraweeView) mLayoutInflater.inflate(R.layout.space_pet_list_item, null);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) petView.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new LinearLayout.LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.img_size_26),
                            getResources().getDimensionPixelSize(R.dimen.img_size_26));
                } else {
                    layoutParams.width = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                    layoutParams.height = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                }
                // Only pet icons get a right margin to space them apart; the "more" icon, always
                // last, has none.
                layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_4);
                petView.setLayoutParams(layoutParams);
                petView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(mPets.get(position).icon)));
                return petView;
            }
        }
    }

    /**
     * Caches a row's view lookups and is stored as the row view's tag.
     */
    private class UserViewHolder {
        public SimpleDraweeView icon;
        public TextView name;
        public LevelView level;
        public TextView location;
        public SimpleListView horizontalPetListLayout;

        public UserViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.nickname);
            level = (LevelView) view.findViewById(R.id.level);
            location = (TextView) view.findViewById(R.id.location);
            horizontalPetListLayout = (SimpleListView) view.findViewById(R.id.horizontal_pet_list);

            // Limits the nickname width to the screen width minus 140dp. Example: a 1080px screen
            // at density 3 gives 1080 - 420 = 660px.
            name.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 140));
        }
    }

    /**
     * In follows mode, a follow event puts the followed user at the top of the list.
     */
    public void onEventMainThread(AttentionEvent event) {
        if (mType == TYPE_ATTENTIONS) {
            mUsersBeans.addFirst(event.user);
            mUsersRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * In follows mode, removes the first row whose uid matches the unfollowed user; the loop stops
     * after one match.
     */
    public void onEventMainThread(UnAttentionEvent event) {
        if (mType == TYPE_ATTENTIONS) {
            Iterator<UserBean> userBeanIterator = mUsersBeans.iterator();
            UserBean user;
            while (userBeanIterator.hasNext()) {
                user = userBeanIterator.next();
                if (user.uid == event.user.uid) {
                    userBeanIterator.remove();
                    mUsersRecyclerAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }
}
