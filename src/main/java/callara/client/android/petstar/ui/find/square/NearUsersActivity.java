/*
 * Shows a paged list of nearby users, loaded through FindController, with each row showing avatar,
 * nickname, level, distance and up to four pet thumbnails. onCreate wires the list,
 * pull-to-refresh and the Mugen load-more attacher, then initData starts page one. loadData
 * cancels any earlier request before asking for page mPageNextNo. The listener callbacks share
 * mNearUsersBeanList, mPageNextNo and isLoading: a first-page result replaces the list, later
 * pages append to it, and onComplete advances the page number. NearUsersAdapter binds rows through
 * UserViewHolder, and UserPetsAdapter fills each row's horizontal pet strip.
 */
package callara.client.android.petstar.ui.find.square;

import android.app.Activity;
import android.content.Intent;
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

import callara.client.android.library.bean.NearUserBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.NearUserListBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.petstar.ui.pet.other.OtherPetListActivity;
import callara.client.android.petstar.ui.pet.other.OtherPetSpaceActivity;
import callara.client.android.petstar.ui.publicview.LevelView;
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
import callara.client.android.utils.android.AndroidUtils;
import callara.client.android.utils.android.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class NearUsersActivity extends PetstarActivity {

    /**
     * Does nothing when activity is null.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, NearUsersActivity.class);
            activity.startActivity(intent);
        }
    }

    private LayoutInflater mLayoutInflater;
    private ListView mRecyclerView;
    private TitleBar mTitleBar;

    /**
     * The adapter keeps no copy and reads mNearUsersBeanList directly, so each change to the list
     * in the listener is followed by a notify call on the adapter.
     */
    private final NearUsersAdapter mAdapter = new NearUsersAdapter();
    private final List<NearUserBean> mNearUsersBeanList = new ArrayList<NearUserBean>();
    private PullToRefreshView mPullToRefreshView;
    private LoadingView mLoadingView;
    private LoadMoreView mLoadMoreView;
    /**
     * Page number to request next. initData resets it to 1 and only onComplete increments it, so
     * after a failure the same page is requested again.
     */
    private int mPageNextNo = 1;
    private final int mPageSize = 20;
    /**
     * Set true in onStart and false in onComplete or onFail; Mugen reads it through isLoading() so
     * it does not start a second load while one is running.
     */
    private boolean isLoading;

    private BaseAttacher mLoadMoreAttacher;

    /**
     * The request in flight; it is cancelled before a new one is made and when the activity
     * finishes.
     */
    private Controller mLastController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_near_users);

        mLayoutInflater = LayoutInflater.from(this);

        initTitleBar();

        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mRecyclerView = (ListView) findViewById(R.id.recycler_view);
        mRecyclerView.setDividerHeight(0);
        // The footer is added before setAdapter, which older Android ListView versions require;
        // the list then wraps the adapter together with the footer.
        mRecyclerView.addFooterView(mLoadMoreView);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 || position < parent.getAdapter().getCount()) {
                    // parent.getAdapter() is the wrapper that includes the load-more footer, and
                    // the footer's position yields null data, which the check below skips.
                    NearUserBean data = (NearUserBean) parent.getAdapter().getItem(position);
                    if (data != null) {
                        OtherSpaceActivity.launch(NearUsersActivity.this, data.uid, data);
                    }
                }
            }
        });

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });

        // hasLoadedAllItems always returns false, so loading stops only when onComplete or onFail
        // calls setLoadMoreEnabled on this attacher.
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
        mLoadMoreAttacher.setLoadMoreOffset(4);
        // Pull-to-refresh stays disabled until the first response; onComplete and onFail enable it
        // again.
        mPullToRefreshView.setEnabled(false);

        initData();
    }

    @Override
    public void finish() {
        super.finish();
        // Cancels the pending request when the screen closes; the callbacks also return early when
        // getContext() is null.
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    /**
     * Restarts paging at page 1. needCache is true only while the list is empty, which covers the
     * first open and a refresh after an empty result.
     */
    private void initData() {
        mPageNextNo = 1;

        if (mNearUsersBeanList.isEmpty()) {
            loadData(true);
        } else {
            loadData(false);
        }
    }

    private void loadMoreData() {
        // Uses the page number that the last onComplete has already advanced.
        loadData(false);
    }

    private void loadData(boolean needCache) {
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mLastController = FindController.getInstance().getNearUsers(getLoginAccount(), needCache, mPageNextNo, mPageSize, new Listener<NearUserListBean>() {
            @Override
            public void onStart(Controller controller) {
                isLoading = true;
                // The footer shows loading text only for later pages. For example, when
                // mPageNextNo is 2 it becomes visible; on page 1 it stays hidden.
                if (mPageNextNo > 1) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, NearUserListBean data, Object... params) {
                if (getContext() == null) {
                    return;
                }
                // A first-page cache result replaces the list. onComplete for the same page clears
                // it again and puts in the network result, and only onComplete advances the page.
                if (mPageNextNo <= 1) {
                    mNearUsersBeanList.clear();
                    mAdapter.notifyDataSetInvalidated();
                }
                if (data.nearUsers != null && data.nearUsers.isEmpty() == false) {
                    mNearUsersBeanList.addAll(data.nearUsers);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                // The full loading indicator appears only when the first page has nothing cached.
                if (mPageNextNo <= 1) {
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }

            @Override
            public void onComplete(Controller controller, NearUserListBean data, Object... params) {
                if (getContext() == null) {
                    return;
                }
                // Page 1 replaces the list; any later page is appended to it.
                if (mPageNextNo <= 1) {
                    mNearUsersBeanList.clear();
                    mAdapter.notifyDataSetInvalidated();
                }
                if (data != null) {
                    if (data.nearUsers != null && data.nearUsers.isEmpty() == false) {
                        mNearUsersBeanList.addAll(data.nearUsers);
                        mAdapter.notifyDataSetChanged();
                    }
                    // Load-more stays on only while the total held is below data.count. For
                    // example, with a count of 45 and pages of 20, totals of 20 and 40 keep it on
                    // and 45 turns it off. An empty page also turns it off.
                    if (data.nearUsers != null && !data.nearUsers.isEmpty()) {
                        if (mNearUsersBeanList.size() >= data.count) {
                            mLoadMoreAttacher.setLoadMoreEnabled(false);
                        } else {
                            mLoadMoreAttacher.setLoadMoreEnabled(true);
                            mLoadMoreAttacher.start();
                        }
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    }
                }

                // With nothing collected, the no-data message replaces the list.
                if (!mNearUsersBeanList.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("没有查找到相关用户");
                }
                // The footer switches to its no-more text after every response, whether or not
                // more pages exist.
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setEnabled(true);
                mPullToRefreshView.setRefreshComplete();
                // Advanced even when data is null, so the next load asks for the following page.
                mPageNextNo++;
                isLoading = false;
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                if (getContext() == null) {
                    return;
                }
                // With an empty list, the failure shows full-screen with a retry tap that restarts
                // at page 1. Otherwise it appears as a toast.
                if (mNearUsersBeanList.isEmpty()) {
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
                isLoading = false;
                // Load-more is switched back on, so further scrolling retries the page that
                // failed.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("附近萌友");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Binds one row per entry in mNearUsersBeanList, reusing convertView and its UserViewHolder
     * tag.
     */
    private class NearUsersAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mNearUsersBeanList.size();
        }

        @Override
        public NearUserBean getItem(int position) {
            return mNearUsersBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserViewHolder holder;

            View view;
            if (convertView == null) {
                view = mLayoutInflater.inflate(R.layout.near_user_list_item, null);
                holder = new UserViewHolder(view);
                convertView = view;
                convertView.setTag(holder);
            } else {
                view = convertView;
                holder = (UserViewHolder) convertView.getTag();
            }

            // Final because the pet-strip click listener below captures it.
            final NearUserBean user = mNearUsersBeanList.get(position);
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(user.icon)));
            holder.nickname.setText(user.nickName);
            ViewUtils.setRightDrawable(holder.nickname, user.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
            holder.level.setLevel(user.level);
            holder.distance.setText(AndroidUtils.getDistance(user.distance));
            // The sign line is always cleared, so a recycled row never shows old text.
            holder.sign.setText("");

            if (user.pets != null && !user.pets.isEmpty()) {
                holder.horizontalPetListLayout.setVisibility(View.VISIBLE);
                holder.horizontalPetListLayout.setDividerView(R.layout.simple_layout_divider);
                // A new UserPetsAdapter is built on every bind, so the strip always matches this
                // row's user.
                holder.horizontalPetListLayout.setAdapter(new UserPetsAdapter(user.pets));
                holder.horizontalPetListLayout.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(Object data, View view, int position) {
                        // Position 3 is the "more" cell drawn by UserPetsAdapter and opens the
                        // user's full pet list. Any other cell opens that pet's own space, with
                        // data cast to PetBean.
                        if (position == 3) {
                            OtherPetListActivity.launch(getActivity(), user.uid, user.nickName);
                        } else {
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

    /**
     * Caches the row's child views. It is stored as the row view's tag so recycled rows skip the
     * findViewById calls.
     */
    private class UserViewHolder {
        public SimpleDraweeView icon;
        public TextView nickname;
        public LevelView level;
        public TextView distance;
        public TextView sign;
        public SimpleListView horizontalPetListLayout;

        public UserViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            nickname = (TextView) view.findViewById(R.id.nickname);
            level = (LevelView) view.findViewById(R.id.level);
            distance = (TextView) view.findViewById(R.id.distance);
            sign = (TextView) view.findViewById(R.id.sign);
            horizontalPetListLayout = (SimpleListView) view.findViewById(R.id.horizontal_pet_list);
            // Limits the nickname to the screen width minus 160dp, which leaves room for the rest
            // of the row.
            nickname.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 160));
        }
    }

    /**
     * Holds at most the first four pets. The fourth slot is drawn as a "more" icon instead of that
     * pet's picture.
     */
    private class UserPetsAdapter extends BaseAdapter {
        private final List<PetBean> mPets = new ArrayList<PetBean>();

        public UserPetsAdapter(List<PetBean> pets) {
            mPets.clear();
            if (pets == null || pets.isEmpty()) {
                return;
            }
            for (PetBean bean : pets) {
                mPets.add(bean);
                // Stops after four. For example, a user with six pets gets slots 0 to 3, and slot
                // 3 becomes the "more" icon.
                if (mPets.size() == 4) {
                    break;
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
            // Every item reports id 0; the strip's click handler works from position and data.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Both cell kinds are sized to img_size_26. Only pet thumbnails get the margin_4 right
            // margin, and the "more" icon shows a fixed drawable.
            if (position == 3) {
                ImageView view = (ImageView) mLayoutInflater.inflate(R.layout.space_pet_list_item_more, null);
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) view.getLayoutParams();
                if (param == null) {
                    param = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.img_size_26), getResources().getDimensionPixelSize(R.dimen.img_size_26));
                } else {
                    param.width = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                    param.height = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                }
                view.setLayoutParams(param);
                view.setImageResource(R.drawable.icon_more_2);
                return view;
            } else {
                SimpleDraweeView view = (SimpleDraweeView) mLayoutInflater.inflate(R.layout.space_pet_list_item, null);
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) view.getLayoutParams();
                if (param == null) {
                    param = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.img_size_26), getResources().getDimensionPixelSize(R.dimen.img_size_26));
                } else {
                    param.width = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                    param.height = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                }
                param.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_4);
                view.setLayoutParams(param);
                view.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(mPets.get(position).icon)));
                return view;
            }
        }
    }
}
