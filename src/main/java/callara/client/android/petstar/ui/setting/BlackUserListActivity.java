/*
 * Lists the users the logged-in account has blacklisted, page by page from
 * UserController.getBlackList, with pull-to-refresh, scroll-triggered load-more and an edit mode
 * that removes users from the blacklist. Every request goes through loadData and reports to the
 * single shared listener mGetBlackUserListListener. That listener uses mPageNextNo to tell a first
 * page, which clears the list and uses the full-screen LoadingView, from a load-more, which uses
 * the footer. mUsersBeans is the one list behind the adapter. Deleting a row removes it locally
 * right after sending cancelBlack, and loadMoreData's page arithmetic compensates for those
 * removals. mLastController keeps the newest request so that refresh and finish can cancel it.
 */
package callara.client.android.petstar.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetBlackUserList;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class BlackUserListActivity extends PetstarActivity {
    /**
     * Calls loadMoreData as the list scrolls toward its end. The listener enables or disables it
     * after each response, depending on whether more rows remain.
     */
    private BaseAttacher mLoadMoreAttacher;

    private LayoutInflater mLayoutInflater;

    /**
     * The list footer. It shows loading text during a load-more and noMoreText the rest of the
     * time.
     */
    private LoadMoreView mLoadMoreView;

    private ListView mRecyclerView;

    private TitleBar mTitleBar;

    private PullToRefreshView mPullToRefreshView;

    private LoadingView mLoadingView;

    /**
     * The adapter reads mUsersBeans directly, so any change to that list must be followed by a
     * notify call.
     */
    private final UsersRecyclerAdapter mUsersRecyclerAdapter = new UsersRecyclerAdapter();

    /**
     * The rows currently shown, in server page order. Local deletes shrink it, which is why
     * loadMoreData derives the next page from its size.
     */
    private final List<UserBean> mUsersBeans = new ArrayList<>();

    /**
     * Set in onStart and cleared in both onComplete and onFail. Mugen reads it through isLoading()
     * so it does not trigger another load-more while one is pending.
     */
    private boolean isLoading;

    /**
     * Read by the adapter to decide whether each row shows its delete button.
     */
    private boolean isEditMode;

    /**
     * mPageNextNo is the page the next request asks for. It is reset to 1 on refresh, taken from
     * the rows shown on a load-more, and incremented after every successful response, including
     * empty ones.
     */
    private int mPageNextNo = 1;
    /**
     * Used as the request page size and in the page and skip arithmetic of loadMoreData and
     * onComplete. Both places assume the server pages by exactly this size.
     */
    private final int mPageSize = 20;

    /**
     * Only the newest request is kept. Refresh and finish cancel it so that a stale response does
     * not reach the shared listener.
     */
    private Controller mLastController;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, BlackUserListActivity.class));
        }
    }

    /**
     * Pull-to-refresh starts disabled and is only enabled by the first response, whether it
     * succeeds or fails. This keeps a pull from overlapping the initial load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_user);
        mLayoutInflater = LayoutInflater.from(this);
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.noMoreText();
        mLoadMoreView.setVisibility(View.GONE);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        initTitleBar();
        mRecyclerView = (ListView) findViewById(R.id.recycler_view);
        mRecyclerView.setDividerHeight(0);
        // The footer is added before setAdapter because older ListView versions reject
        // addFooterView after an adapter is set.
        mRecyclerView.addFooterView(mLoadMoreView);
        mRecyclerView.setAdapter(mUsersRecyclerAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 || position < parent.getAdapter().getCount()) {
                    UserBean userBean = (UserBean) parent.getAdapter().getItem(position);
                    // The ListView wraps the adapter to include the footer, and the footer row's
                    // item is null because it was added without data. This check therefore keeps
                    // taps on the footer from opening a profile.
                    if (userBean != null) {
                        OtherSpaceActivity.launch(getActivity(), userBean.uid, userBean);
                    }
                }
            }
        });

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pending request is cancelled first because the refresh request reports to
                // the same listener and resets mPageNextNo.
                if (mLastController != null) {
                    mLastController.cancelController();
                }
                initData();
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
                // Always returns false. Reaching the end is handled instead by the listener
                // calling setLoadMoreEnabled(false).
                return false;
            }
        });
        // Passed to Mugen as its load-more offset, so loading begins a few rows before the true
        // end of the list.
        mLoadMoreAttacher.setLoadMoreOffset(4);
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

    /**
     * The cache is requested only while nothing is shown yet. For example, the first open may use
     * cached data, but a pull-to-refresh over existing rows goes to the network.
     */
    private void initData() {
        mPageNextNo = 1;
        loadData(mUsersBeans.isEmpty());
    }

    /**
     * Worked example: with 40 rows loaded and 3 deleted, 37 remain, so 37 / 20 + 1 = 2 and page 2
     * is requested again. onComplete then skips 37 % 20 = 17 of its rows. With no deletes, 40 rows
     * give page 3 and a skip of 0.
     */
    private void loadMoreData() {
        // Rows removed here have left the server's list too, which shifts its pages. The next
        // page is the one holding the row after the last shown, and onComplete skips the rows
        // before it. With nothing removed this is the page after the last one loaded.
        mPageNextNo = mUsersBeans.size() / mPageSize + 1;
        loadData(false);
    }

    /**
     * The controller is saved before any response arrives, so a cancel from refresh or finish
     * always targets the newest request.
     */
    private void loadData(boolean needCache) {
        mLastController =
                UserController.getInstance().getBlackList(getLoginAccount(), needCache,
                                                          mPageNextNo,
                                                          mPageSize, mGetBlackUserListListener);
    }

    private Listener<GetBlackUserList> mGetBlackUserListListener =
            new Listener<GetBlackUserList>() {
                @Override
                public void onStart(Controller controller) {
                    isLoading = true;
                    // Any page above 1 counts as a load-more, so only the footer shows progress.
                    // Page 1 uses the full-screen LoadingView and hides the footer.
                    if (mPageNextNo > 1) {
                        mLoadMoreView.setVisibility(View.VISIBLE);
                        mLoadMoreView.loadMoreText();
                    } else {
                        mLoadingView.setLoading("正在载入中,请稍候...");
                        mLoadMoreView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onComplete(Controller controller, GetBlackUserList result,
                                       Object... otherResults) {
                    // The activity is already gone, so no view is updated.
                    if (getContext() == null) {
                        return;
                    }

                    // On a first page the list is cleared before adding, so a refresh replaces the
                    // rows instead of appending duplicates.
                    if (mPageNextNo <= 1) {
                        mUsersBeans.clear();
                        mUsersRecyclerAdapter.notifyDataSetInvalidated();
                    }

                    if (result != null) {
                        if (result.blackList != null && !result.blackList.isEmpty()) {
                            // Skips the rows of this page that are already shown, counted as size
                            // % mPageSize. After a page-1 clear this is 0. The min keeps subList
                            // in range: a skip of 17 on a 5-row page becomes subList(5, 5), which
                            // adds nothing.
                            mUsersBeans.addAll(result.blackList.subList(Math.min(mUsersBeans.size() % mPageSize, result.blackList.size()), result.blackList.size()));
                            mUsersRecyclerAdapter.notifyDataSetChanged();
                        }

                        // An empty page stops load-more entirely until a refresh or failure
                        // re-enables it.
                        if ((result.blackList == null || result.blackList.isEmpty())) {
                            mLoadMoreAttacher.setLoadMoreEnabled(false);
                        } else {
                            // Load-more stops once the shown rows reach the server's total. For
                            // example, count 45 with 40 shown re-enables the attacher and calls
                            // start() for the next scroll.
                            if (mUsersBeans.size() >= result.count) {
                                mLoadMoreAttacher.setLoadMoreEnabled(false);
                            } else {
                                mLoadMoreAttacher.setLoadMoreEnabled(true);
                                mLoadMoreAttacher.start();
                            }
                        }
                    }

                    if (!mUsersBeans.isEmpty()) {
                        mLoadingView.setLoading(false);
                    } else {
                        // With no rows the LoadingView shows an empty-state message: no one has
                        // been added to the blacklist.
                        mLoadingView.setNoDataVisible("没有加任何人到黑名单噢");
                    }
                    mLoadMoreView.noMoreText();
                    // This is the first point at which pull-to-refresh becomes usable, because
                    // onCreate disabled it.
                    mPullToRefreshView.setEnabled(true);
                    mPullToRefreshView.setRefreshComplete();
                    // This runs even for a null result. A load-more takes its page from the rows
                    // shown, so it asks again for a page that a null response left out.
                    mPageNextNo++;
                    isLoading = false;
                    // refreshTitleRight calls setEditMode(false) for a non-empty list, so every
                    // response also leaves edit mode.
                    refreshTitleRight();
                }

                @Override
                public void onFail(Controller controller, ClientException error) {
                    if (getContext() == null) {
                        return;
                    }

                    // With nothing on screen, the failure replaces the list with a retry view that
                    // restarts from page 1. Otherwise the rows stay and the error detail is shown
                    // as a toast.
                    if (mUsersBeans.isEmpty()) {
                        mLoadingView.setLoadFailVisible(error.getDetail());
                        mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
                            @Override
                            public void onClickFailView() {
                                initData();
                            }
                        });
                    } else {
                        ToastUtils.show(getContext(), error.getDetail());
                    }

                    mLoadMoreView.noMoreText();
                    mPullToRefreshView.setEnabled(true);
                    mPullToRefreshView.setRefreshFail();
                    // Load-more is re-enabled even after a failed load-more, so scrolling near the
                    // end retries it.
                    mLoadMoreAttacher.setLoadMoreEnabled(true);
                    isLoading = false;
                    refreshTitleRight();
                }
            };

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("黑名单");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        refreshTitleRight();
    }

    /**
     * Hides the title button when there is nothing to edit. Otherwise it always resets to non-edit
     * mode. When the list becomes empty, only the button is hidden and isEditMode keeps its value.
     */
    private void refreshTitleRight() {
        if (mUsersBeans.isEmpty()) {
            mTitleBar.setRightViewIsGone();
        } else {
            setEditMode(false);
        }
    }

    /**
     * Edit mode disables pull-to-refresh and shows "完成" (done), which switches back. Normal mode
     * shows "编辑" (edit). Both branches notify the adapter so that every visible row redraws its
     * delete button.
     */
    private void setEditMode(boolean isEditMode) {
        if (isEditMode) {
            this.isEditMode = true;
            mPullToRefreshView.setEnabled(false);
            mTitleBar.setRightView("完成");
            mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setEditMode(false);
                }
            });
            mUsersRecyclerAdapter.notifyDataSetChanged();
        } else {
            this.isEditMode = false;
            mPullToRefreshView.setEnabled(true);
            mTitleBar.setRightView("编辑");
            mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setEditMode(true);
                }
            });
            mUsersRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A BaseAdapter over mUsersBeans. getCount and getItem index that list directly.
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
            // Every row reports id 0, so item ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserViewHolder holder;
            // A new row is inflated only when no recycled view is offered. Recycled views reuse
            // the holder stored in their tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.black_user_list_item, null);
                holder = new UserViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (UserViewHolder) convertView.getTag();
            }

            UserBean user = mUsersBeans.get(position);

            holder.icon.setImageURI(UriUtils.parseUri(
                    ImageDisplayer.getS100PicUrl(user.icon)));
            holder.name.setText(user.nickName);
            // The gender icon comes from isBoy(): the boy drawable when it is true, the girl
            // drawable for every other case.
            ViewUtils.setRightDrawable(holder.name, user.isBoy() ? R.drawable.icon_space_boy :
                                               R.drawable.icon_space_girl);
            holder.location.setText(user.cityName);

            // The listener is cleared outside edit mode so that a recycled row does not keep a
            // delete handler bound to an earlier position.
            if (isEditMode) {
                holder.delete.setVisibility(View.VISIBLE);
                // The position is captured when the row is bound. Each delete calls
                // notifyDataSetChanged, so rows rebind with their new positions before the next
                // tap.
                holder.delete.setOnClickListener(new OnDeleteClickListener(position));
            } else {
                holder.delete.setVisibility(View.GONE);
                holder.delete.setOnClickListener(null);
            }

            return convertView;
        }
    }

    /**
     * Removes one user from the blacklist, both on the server and in the shown list.
     */
    private class OnDeleteClickListener implements View.OnClickListener {
        private int position;

        private OnDeleteClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The uid is read before the row is removed. The request is sent with a null listener,
            // so the row disappears locally whatever the server replies.
            UserController.getInstance().cancelBlack(getLoginAccount(),
                                                     mUsersBeans.get(position).uid, null);
            // Removing the row shifts later positions and shrinks the list, which loadMoreData's
            // page and skip arithmetic accounts for.
            mUsersBeans.remove(position);
            mUsersRecyclerAdapter.notifyDataSetChanged();
            // Because the list may now be empty, the title button is re-evaluated. For a non-empty
            // list this also leaves edit mode after each delete.
            refreshTitleRight();
        }
    }

    /**
     * Caches the row's child views so getView avoids repeated findViewById calls on recycled rows.
     */
    private class UserViewHolder {
        public View root;
        public SimpleDraweeView icon;
        public TextView name;
        public TextView location;
        public ImageButton delete;

        public UserViewHolder(View view) {
            root = view;
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.nickname);
            location = (TextView) view.findViewById(R.id.location);
            delete = (ImageButton) view.findViewById(R.id.delete);
        }
    }
}
