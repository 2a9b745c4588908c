/*
 * Lists the users the logged-in account follows, in pages of 20. Special users go to a header list
 * and the rest go to the main list, and tapping either opens UserMessageActivity for that user.
 * initData resets the page cursor and requests the first page, while loadMoreData requests the
 * next page from the current cursor; both go through loadData, which keeps the returned controller
 * so a refresh or finish can cancel it. One shared listener fills both lists: a zero cursor clears
 * them first and later pages append. onComplete then advances mPageNextNo and decides whether
 * load-more stays on, and isLoading tells the Mugen attacher whether a request is in flight.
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

import callara.client.android.library.bean.AttentionUserBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetUserAttentionsBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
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

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class ChoiceAttentionUserActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private LoadMoreView mLoadMoreView;
    private LoadingView mLoadingView;
    private ListView mRecyclerView;
    private PullToRefreshView mPullToRefreshView;
    private LayoutInflater mLayoutInflater;
    /**
     * Set true in onStart and false in onComplete and onFail. The Mugen callback reads it to avoid
     * starting overlapping page loads.
     */
    private boolean isLoading;
    private BaseAttacher mLoadMoreAttacher;
    /**
     * Handle of the latest request. initData and finish cancel it so a stale response cannot
     * overwrite a fresh reload.
     */
    private Controller mLastController;

    private SimpleListView mHeadListLayout;

    private final UsersRecyclerAdapter mUsersRecyclerAdapter = new UsersRecyclerAdapter();
    /**
     * Same adapter class as the main list, but it backs the header's special-user list.
     */
    private final UsersRecyclerAdapter mHeadListAdapter = new UsersRecyclerAdapter();
    /**
     * Each list is the activity's running collection across pages. The adapters receive copies
     * through setUserList.
     */
    private final List<UserBean> mAttentionUsersBeans = new ArrayList<UserBean>();
    private final List<UserBean> mHeadUsersBeans = new ArrayList<UserBean>();

    /**
     * Paging cursor. Zero means first page and makes the listener clear both lists. After each
     * completed load it becomes the response's time value, which is passed on the next request.
     */
    private long mPageNextNo = 0;
    private final int mPageSize = 20;

    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, ChoiceAttentionUserActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_attention_user);

        initTitleBar();

        mLayoutInflater = LayoutInflater.from(this);

        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        // Pull-to-refresh reloads from the first page.
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });

        mRecyclerView = (ListView) findViewById(R.id.search_listview);
        mRecyclerView.setDividerHeight(0);
        mRecyclerView.setDrawingCacheEnabled(false);
        // The header holds a search entry and the special-user list. It is added as a ListView
        // header, so main-list positions include it.
        View headView = mLayoutInflater.inflate(R.layout.choice_attention_user_list_head, null);
        mHeadListLayout = (SimpleListView) headView.findViewById(R.id.head_list);
        mHeadListLayout.setAdapter(mHeadListAdapter);
        headView.findViewById(R.id.search_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchUserActivity.launch(getActivity());
            }
        });
        mHeadListLayout.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
            @Override
            public void onItemClick(Object parent, View view, int position) {
                if (position < 0 && position >= mHeadListAdapter.getCount()) {
                    return;
                }
                UserBean user = mHeadListAdapter.getItem(position);
                UserMessageActivity.launch(getActivity(), user);
            }
        });
        mRecyclerView.addHeaderView(headView);
        mRecyclerView.addFooterView(mLoadMoreView);
        mRecyclerView.setAdapter(mUsersRecyclerAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The ListView's own adapter wraps the header and footer, and getItem returns null
                // for those rows. The null check therefore ignores taps on the header and on the
                // load-more footer.
                UserBean user = (UserBean) adapterView.getAdapter().getItem(position);
                if (user != null) {
                    UserMessageActivity.launch(getActivity(), user);
                }
            }
        });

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
                // Always false, so paging stops only through setLoadMoreEnabled(false) in
                // onComplete.
                return false;
            }
        });

        mLoadMoreAttacher.setLoadMoreOffset(4);
        // Kept off until the first load completes or fails; both handlers turn it back on.
        mPullToRefreshView.setEnabled(false);
        initData();
    }

    @Override
    public void finish() {
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    private void initData() {
        // Cancelled before resetting the cursor, so an in-flight page request cannot land after
        // the reset and be appended to a fresh first page.
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mPageNextNo = 0;
        // The cache is requested only while the main list is empty, i.e. on first open. A refresh
        // with data already shown goes straight to the network.
        loadData(mAttentionUsersBeans.isEmpty());
    }

    private void loadMoreData() {
        loadData(false);
    }

    private void loadData(boolean needCache) {
        // Stores the returned controller so later reloads and finish can cancel this request.
        mLastController = UserController.getInstance().getUserAttentions(getLoginAccount(), needCache, getLoginAccount()
                .getUid(), mPageNextNo, mPageSize, mGetUserAttentionsListener);
    }

    private Listener<GetUserAttentionsBean> mGetUserAttentionsListener = new Listener<GetUserAttentionsBean>() {

        @Override
        public void onStart(Controller controller) {
            isLoading = true;
            // A cursor above zero means this is a later page, so the footer shows a loading text.
            // A first-page load hides the footer.
            if (mPageNextNo > 0) {
                mLoadMoreView.setVisibility(View.VISIBLE);
                mLoadMoreView.loadMoreText();
            } else {
                mLoadMoreView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCacheComplete(Controller controller, GetUserAttentionsBean getUserAttentionsBean,
                                    Object... params) {
            // Results are dropped without touching any view when getContext() returns null.
            if (getContext() == null) {
                return;
            }

            // First-page data replaces everything, so both lists are emptied before the cached
            // items are added.
            if (mPageNextNo <= 0) {
                mHeadUsersBeans.clear();
                mHeadListAdapter.notifyDataSetInvalidated();
                mAttentionUsersBeans.clear();
                mUsersRecyclerAdapter.notifyDataSetInvalidated();
            }

            // Each followed user goes to the header list if UserController marks it special,
            // otherwise to the main list.
            for (AttentionUserBean attentionUserBean : getUserAttentionsBean.attentions) {
                if (UserController.getInstance().isSpecialUser(attentionUserBean.user.uid)) {
                    mHeadUsersBeans.add(attentionUserBean.user);
                } else {
                    mAttentionUsersBeans.add(attentionUserBean.user);
                }
            }

            mHeadListAdapter.setUserList(mHeadUsersBeans);
            mHeadListAdapter.notifyDataSetChanged();
            mUsersRecyclerAdapter.setUserList(mAttentionUsersBeans);
            mUsersRecyclerAdapter.notifyDataSetChanged();
        }

        @Override
        public void onCacheFail(Controller controller) {
            // With nothing cached for the first page, the full-screen loading state is shown while
            // the network request runs.
            if (mPageNextNo <= 0) {
                mLoadingView.setLoading("正在载入中,请稍候...");
            }
        }

        @Override
        public void onComplete(Controller controller, GetUserAttentionsBean getUserAttentionsBean,
                               Object... params) {

            if (getContext() == null) {
                return;
            }

            // Same clearing rule as onCacheComplete. Network first-page data also replaces any
            // cached data shown earlier.
            if (mPageNextNo <= 0) {
                mHeadUsersBeans.clear();
                mHeadListAdapter.notifyDataSetInvalidated();
                mAttentionUsersBeans.clear();
                mUsersRecyclerAdapter.notifyDataSetInvalidated();
            }

            if (getUserAttentionsBean != null) {
                if (getUserAttentionsBean.attentions != null && !getUserAttentionsBean.attentions.isEmpty()) {
                    for (AttentionUserBean attentionUserBean : getUserAttentionsBean.attentions) {
                        if (UserController.getInstance().isSpecialUser(attentionUserBean.user.uid)) {
                            mHeadUsersBeans.add(attentionUserBean.user);
                        } else {
                            mAttentionUsersBeans.add(attentionUserBean.user);
                        }
                    }

                    mHeadListAdapter.setUserList(mHeadUsersBeans);
                    mHeadListAdapter.notifyDataSetChanged();
                    mUsersRecyclerAdapter.setUserList(mAttentionUsersBeans);
                    mUsersRecyclerAdapter.notifyDataSetChanged();
                }

                // An empty or missing page turns load-more off. Otherwise the total loaded is
                // compared with the server count. Example: count 45 gives 20 and then 40 loaded,
                // so load-more stays on; the third page brings 45, and 45 >= 45 turns it off.
                if (getUserAttentionsBean.attentions == null || getUserAttentionsBean.attentions.isEmpty()) {
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                } else {
                    // Header users are counted too, since count covers all followed users.
                    if (mHeadUsersBeans.size() + mAttentionUsersBeans.size() >= getUserAttentionsBean.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();

                    }

                }
            }

            // Chooses between the empty-state message and hiding the loader, based on both lists
            // together.
            if (mHeadUsersBeans.isEmpty() && mAttentionUsersBeans.isEmpty()) {
                mLoadingView.setNoDataVisible("没有关注的用户噢");
            } else {
                mLoadingView.setLoading(false);
            }
            // The footer is set to its no-more text after every completed load; onStart switches
            // it back for the next page.
            mLoadMoreView.noMoreText();

            mPullToRefreshView.setEnabled(true);
            mPullToRefreshView.setRefreshComplete();

            if (getUserAttentionsBean != null) {
                // The next cursor comes from the response's time field. A null response leaves the
                // cursor unchanged, so the same page would be requested again.
                mPageNextNo = getUserAttentionsBean.time;
            }
            isLoading = false;
        }

        @Override
        public void onFail(Controller controller, ClientException clientException) {
            if (getContext() == null) {
                return;
            }

            // With nothing on screen, the failure replaces the content with a fail view whose tap
            // runs initData. If items are already shown, they stay and only a toast appears.
            if (mHeadUsersBeans.isEmpty() && mAttentionUsersBeans.isEmpty()) {
                mLoadingView.setLoadFailVisible(clientException.getDetail());
                mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
                    @Override
                    public void onClickFailView() {
                        initData();
                    }
                });
            } else {
                ToastUtils.show(getContext(), clientException.getDetail());
            }
            isLoading = false;
            // Load-more is re-enabled so that scrolling again retries the page that failed.
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            mPullToRefreshView.setEnabled(true);
            mPullToRefreshView.setRefreshFail();
        }
    };

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("选择联系人");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reuses RecyclerView.ViewHolder only as a holder stored in the ListView row's tag.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView icon;
        public TextView name;

        public UserViewHolder(View view) {
            super(view);
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.nickname);
        }
    }

    private class UsersRecyclerAdapter extends BaseAdapter {

        /**
         * Holds the adapter's own copy, replaced wholesale by setUserList before each
         * notifyDataSetChanged.
         */
        private final List<UserBean> users = new ArrayList<UserBean>();

        private UsersRecyclerAdapter() {
        }

        public UsersRecyclerAdapter(List<UserBean> userList) {
            users.clear();
            users.addAll(userList);
        }

        public void setUserList(List<UserBean> userList) {
            users.clear();
            users.addAll(userList);
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public UserBean getItem(int i) {
            return users.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserViewHolder holder = null;
            // A new row is inflated only when no recycled view is given, and its holder is stored
            // as the tag. Recycled rows reuse the holder from the tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.user_list_item_simple, null);
                holder = new UserViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (UserViewHolder) convertView.getTag();
            }

            final UserBean user = getItem(position);
            // The icon field is converted by ImageDisplayer.getS100PicUrl and parsed with UriUtils
            // before loading.
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(user.icon)));
            holder.name.setText(user.nickName);
            // Only non-special users get the boy/girl drawable next to the name, chosen by
            // isBoy().
            if (!UserController.getInstance().isSpecialUser(user.uid)) {
                ViewUtils.setRightDrawable(holder.name, user.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
            }

            return convertView;
        }
    }
}
