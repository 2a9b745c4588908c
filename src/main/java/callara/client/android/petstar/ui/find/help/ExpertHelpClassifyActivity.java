/*
 * Shows the help posts of one expert category in a list, with a header holding that category's
 * experts and three tabs: all, essence and new. Each tab has its own post list, paging cursor,
 * loading flag and has-more flag. onCreate wires the views, loads the expert strip and selects the
 * all tab. Pull-to-refresh and scrolling near the end go through initData and loadMoreData, which
 * dispatch on mCurrentType to that tab's loader. Tab switches cancel the last post request and
 * show the tab's stored list, loading it only if empty; event-bus events and the detail screen's
 * result patch all three lists in place.
 */
package callara.client.android.petstar.ui.find.help;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.bean.ExpertBean;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.controller.FindHelpController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.DeleteExpertHelpEvent;
import callara.client.android.library.events.ExpertHelpPublicCompleteEvent;
import callara.client.android.library.http.bean.ExpertListBean;
import callara.client.android.library.http.bean.GetExpertHelpListBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.find.help.adapter.BrainTeamRecyclerAdapter;
import callara.client.android.petstar.ui.find.help.adapter.PostAdapter;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The single list view, footer, pull-to-refresh view and load-more attacher are shared by the
 * three tabs. Which tab's data they act on at any moment is decided only by mCurrentType.
 */
public class ExpertHelpClassifyActivity extends PetstarActivity {

    /**
     * Tab indices compared against mCurrentType. The value picks which list, cursor and pair of
     * flags the shared views and callbacks work on.
     */
    private static final int TYPE_ALL = 0;
    private static final int TYPE_ESSENCE = 1;
    private static final int TYPE_NEW = 2;

    private LoadMoreView mLoadMoreView;
    private BaseAttacher mLoadMoreAttacher;
    private PullToRefreshView mPullToRefreshView;

    private TitleBar mTitleBar;
    private LayoutInflater mLayoutInflater;
    private String mClassifyName;

    /**
     * Category code read from the launch intent, defaulting to 0. Codes 1 to 3 pick the header
     * heading, and the value is passed to every list request, the search screen and the publish
     * screen; it also filters which published posts are added.
     */
    private int mClassifyType;

    private View mHeadView;
    private HListView mRecyclerView;
    private BrainTeamRecyclerAdapter mBrainTeamRecyclerAdapter;
    private StickyListHeadersListView mPinnedSectionListView;
    private PostAdapter mPostAdapter;
    /**
     * Handle of the most recent post-list request from whichever tab issued it, cancelled when the
     * tab changes. The expert-list request is not stored here.
     */
    private Controller mLastController;

    /**
     * Rows for each tab. The adapter is pointed at one of them at a time, so edits to a list that
     * is not shown appear once its tab is selected.
     */
    private List<ExpertHelpBean> mAllHelpBeans = new ArrayList<>();
    private List<ExpertHelpBean> mEssenceHelpBeans = new ArrayList<>();
    private List<ExpertHelpBean> mNewHelpBeans = new ArrayList<>();

    private final List<ExpertBean> mExpertList = new ArrayList<>();

    /**
     * Per-tab in-flight flags, read by the attacher's isLoading callback. Each is set in its
     * loader's onStart and cleared on complete or fail.
     */
    private boolean isLoading_All;
    private boolean isLoading_Essence;
    private boolean isLoading_New;

    /**
     * -1 means no tab is selected yet, so the first switchAllData call from onCreate passes its
     * mCurrentType != TYPE_ALL check and actually loads.
     */
    private int mCurrentType = - 1;

    public ExpertHelpClassifyActivity() {
    }

    /* 全部帖子 */
    private long mPageNextNo_All = 1;
    /* 每次加载20条帖子 */
    private final int mPageSize_All = 20;

    /* 精华帖子 */
    private long mPageNextNo_Essence = 1;
    /* 每次加载20条帖子 */
    private final int mPageSize_Essence = 20;

    /* 最新帖子 */
    private long mPageNextNo_New = 1;
    /* 每次加载20条帖子 */
    private final int mPageSize_New = 20;

    /**
     * Per-tab has-more flags. They decide whether load-more is enabled again when returning to a
     * tab, and the fail callbacks set them back to true so that scrolling can retry.
     */
    private boolean hasMore_All = true;

    private boolean hasMore_Essence = true;

    private boolean hasMore_New = true;

    /**
     * Starts the screen with the category name (shown as the title) and the category code, stored
     * under the keys onCreate reads. A null activity makes this a no-op.
     */
    public static void launch(Activity activity, String classifyName, int classifyType) {
        if (activity != null) {
            Intent intent = new Intent(activity, ExpertHelpClassifyActivity.class);
            intent.putExtra("classifyName", classifyName);
            intent.putExtra("classifyType", classifyType);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_help_classify);

        // Registered here and unregistered in onDestroy, so the two onEventMainThread handlers
        // receive delete and publish events only during the activity's lifetime.
        EventBusUtil.getInstance().getCommonEventBus().register(this);

        mClassifyName = this.getIntent().getStringExtra("classifyName");
        // With no extra present the code is 0, which matches none of the headings below.
        mClassifyType = this.getIntent().getIntExtra("classifyType", 0);
        mLayoutInflater = LayoutInflater.from(this);

        initTitleBar();

        // The footer starts hidden. A loader's onStart shows it only for requests whose cursor is
        // above 0, which excludes the first page.
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);

        mPinnedSectionListView = (StickyListHeadersListView) findViewById(R.id.post_list_view);
        // Transparent selectors on both the wrapper and the wrapped list, plus no divider, mean
        // row taps show no highlight and rows have no separator line.
        mPinnedSectionListView.getWrappedList().setDrawingCacheEnabled(false);
        mPinnedSectionListView.getWrappedList().setSelector(new ColorDrawable(Color.TRANSPARENT));
        mPinnedSectionListView.getWrappedList().setDivider(null);
        mPinnedSectionListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The header is inflated without a parent and added as a list header, so it scrolls with
        // the posts. It carries the search bar, the category heading and the horizontal expert
        // strip.
        mHeadView = mLayoutInflater.inflate(R.layout.expert_help_list_head_brain_team, null);
        LinearLayout searchView = (LinearLayout) mHeadView.findViewById(R.id.search_view);
        TextView typeTitleText = (TextView) mHeadView.findViewById(R.id.type_title_text);

        // Category codes 1, 2 and 3 select the doctor, caretaker and trainer expert-team heading.
        // Any other code leaves the layout's own text in place.
        if (mClassifyType == 1) {
            typeTitleText.setText("医生专家团");
        } else if (mClassifyType == 2) {
            typeTitleText.setText("养护师专家团");
        } else if (mClassifyType == 3) {
            typeTitleText.setText("训练师专家团");
        }
        mPinnedSectionListView.addFooterView(mLoadMoreView);
        mPinnedSectionListView.addHeaderView(mHeadView);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpertHelpSearchActivity.launch(ExpertHelpClassifyActivity.this, mClassifyType);
            }
        });

        mRecyclerView = (HListView) mHeadView.findViewById(R.id.brain_teams_recycler_view);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is used directly as an index into mExpertList, which is the
                // same list handed to the strip's adapter.
                ExpertBean expertBean = mExpertList.get(position);
                if (expertBean != null) {
                    ExpertSpaceActivity.launch(ExpertHelpClassifyActivity.this, expertBean);
                }
            }
        });
        /***
         *列点击
         */
        mPinnedSectionListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Taps at positions 0 and 1 open nothing, so leading rows such as the header view
                // added above are skipped. The upper bound keeps getItem within the adapter's
                // count.
                if (position >= 2 && position < parent.getAdapter().getCount()) {
                    ExpertHelpBean helpBean = (ExpertHelpBean) parent.getAdapter().getItem(position);
                    if (helpBean != null) {
                        // The request code 0x160 is the one onActivityResult checks before copying
                        // the returned review count back into the lists.
                        ExpertHelpDetailActivity.launchForResult(getActivity(), helpBean, 0x160);
                    }
                }
            }
        });

        mBrainTeamRecyclerAdapter = new BrainTeamRecyclerAdapter(mLayoutInflater);
        mRecyclerView.setAdapter(mBrainTeamRecyclerAdapter);
        // The post adapter is given the tab listener, so tab taps inside the list call back into
        // switchAllData, switchEssenceData or switchNewData.
        mPostAdapter = new PostAdapter(mLayoutInflater, mOnTabClickListener);

        mPinnedSectionListView.setAdapter(mPostAdapter);

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);

        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refreshes only the current tab. initData disables pulling until that
                // tab's request completes or fails.
                initData();
            }
        });

        // hasLoadedAllItems always returns false, so the end of paging is controlled through
        // setLoadMoreEnabled in the complete and fail callbacks instead. isLoading reports only
        // the current tab's flag, and reports false while mCurrentType is still -1.
        mLoadMoreAttacher = Mugen.with(mPinnedSectionListView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            @Override
            public boolean isLoading() {
                if (mCurrentType == TYPE_ALL) {
                    return isLoading_All;
                } else if (mCurrentType == TYPE_ESSENCE) {
                    return isLoading_Essence;
                } else if (mCurrentType == TYPE_NEW) {
                    return isLoading_New;
                }
                return false;
            }

            @Override
            public boolean hasLoadedAllItems() {
                return false;
            }
        });
        mLoadMoreAttacher.setLoadMoreOffset(4);

        // The expert strip is loaded once, with cache, independently of the tabs. switchAllData
        // then selects the first tab, and because its list starts empty this triggers the first
        // post load.
        loadExpertList(true);

        switchAllData();
    }

    private void initData() {
        // Pulling is disabled so a second pull cannot start while the current one runs. The tab
        // loader's onComplete or onFail enables it again.
        mPullToRefreshView.setEnabled(false);
        if (mCurrentType == TYPE_ALL) {
            initData_All();
        } else if (mCurrentType == TYPE_ESSENCE) {
            initData_Essence();
        } else if (mCurrentType == TYPE_NEW) {
            initData_New();
        }
    }

    /**
     * Continues the current tab from its stored cursor, without resetting it first.
     */
    private void loadMoreData() {
        if (mCurrentType == TYPE_ALL) {
            loadMoreData_All();
        } else if (mCurrentType == TYPE_ESSENCE) {
            loadMoreData_Essence();
        } else if (mCurrentType == TYPE_NEW) {
            loadMoreData_New();
        }
    }

    private void initData_All() {
        // Resetting the cursor to 0 makes the loader treat the response as a first page: onStart
        // hides the footer and the callbacks clear the list before adding. The cache is requested
        // only while the list is empty, so refreshing a tab that already has rows goes straight to
        // the network.
        mPageNextNo_All = 0;
        if (mAllHelpBeans.isEmpty()) {
            loadData_All(true);
        } else {
            loadData_All(false);
        }
    }

    private void loadMoreData_All() {
        loadData_All(false);
    }

    /**
     * Requests one page of the category's posts, starting at mPageNextNo_All with mPageSize_All
     * rows. needCache lets the controller deliver a cached copy through onCacheComplete before
     * onComplete. Each callback first checks that the activity still has a context and that the
     * all tab is still selected, so late results of an abandoned request leave the lists and views
     * untouched.
     */
    private void loadData_All(final boolean needCache) {
        mLastController = FindHelpController.getInstance().getAllHelpList(getLoginAccount(),
                needCache, mClassifyType, mPageNextNo_All, mPageSize_All, new Listener<GetExpertHelpListBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        if (getContext() != null && mCurrentType == TYPE_ALL) {
                            isLoading_All = true;
                            // A cursor above 0 means a following page, so the footer shows its
                            // loading text. A refresh, whose cursor is 0, hides the footer.
                            if (mPageNextNo_All > 0) {
                                mLoadMoreView.setVisibility(View.VISIBLE);
                                mLoadMoreView.loadMoreText();
                            } else {
                                mLoadMoreView.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onCacheComplete(Controller controller, GetExpertHelpListBean result, Object... otherResults) {
                        if (getContext() != null && mCurrentType == TYPE_ALL) {
                            // A cursor of 0 or 1 marks the first page, so the list is emptied
                            // first. onComplete clears it again with the same cursor, because the
                            // cursor only changes there, so cached rows are replaced by the
                            // network rows rather than doubled.
                            if (mPageNextNo_All <= 1) {
                                mAllHelpBeans.clear();
                                mPostAdapter.notifyDataSetInvalidated();
                            }
                            if (result.helps != null && !result.helps.isEmpty()) {
                                mAllHelpBeans.addAll(result.helps);
                                // The whole accumulated list is passed to the adapter after each
                                // append, not just the new page.
                                mPostAdapter.addData(mAllHelpBeans);
                            }

                        }
                    }

                    @Override
                    public void onComplete(Controller controller, GetExpertHelpListBean result, Object... otherResults) {
                        if (getContext() != null && mCurrentType == TYPE_ALL) {
                            if (mPageNextNo_All <= 1) {
                                mAllHelpBeans.clear();
                                mPostAdapter.notifyDataSetInvalidated();
                            }
                            if (result != null) {
                                if (result.helps != null && !result.helps.isEmpty()) {
                                    mAllHelpBeans.addAll(result.helps);
                                    mPostAdapter.addData(mAllHelpBeans);
                                }
                                // An empty page ends paging; otherwise paging continues until the
                                // accumulated size reaches result.count. For example, with count
                                // 45 and 20 rows per page, the list holds 20, then 40 (still below
                                // 45, so load-more restarts), then 45, which disables load-more.
                                if (result.helps == null || result.helps.isEmpty()) {
                                    hasMore_All = false;
                                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                                } else {
                                    if (mAllHelpBeans.size() >= result.count) {
                                        hasMore_All = false;
                                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                                    } else {
                                        hasMore_All = true;
                                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                                        mLoadMoreAttacher.start();
                                    }
                                }
                            }

                            // The footer switches to its end text after every response. onStart
                            // switches it back to loading text when a following page starts.
                            mLoadMoreView.noMoreText();
                            mPullToRefreshView.setEnabled(true);
                            mPullToRefreshView.setRefreshComplete();
                            if (result != null) {
                                // The next cursor is the response's time value rather than a page
                                // number plus one, so later requests continue from the value the
                                // server returned. On a null result the cursor stays unchanged.
                                mPageNextNo_All = result.time;
                            }
                            isLoading_All = false;
                        }
                    }

                    @Override
                    public void onFail(Controller controller, ClientException error) {
                        if (getContext() != null && mCurrentType == TYPE_ALL) {
                            mLoadMoreView.noMoreText();
                            // On failure load-more stays enabled and hasMore_All is true, so
                            // scrolling near the end retries from the unchanged cursor. The error
                            // detail is shown as a toast.
                            mLoadMoreAttacher.setLoadMoreEnabled(true);
                            mPullToRefreshView.setEnabled(true);
                            mPullToRefreshView.setRefreshFail();
                            isLoading_All = false;
                            hasMore_All = true;
                            ToastUtils.show(getContext(), error.getDetail());
                        }
                    }
                });
    }

    private void initData_Essence() {
        // Same reset-and-cache rule as initData_All, applied to the essence tab's cursor and list.
        mPageNextNo_Essence = 0;
        if (mEssenceHelpBeans.isEmpty()) {
            loadData_Essence(true);
        } else {
            loadData_Essence(false);
        }
    }

    private void loadMoreData_Essence() {
        loadData_Essence(false);
    }

    /**
     * Mirrors loadData_All for the essence tab: same callbacks, first-page clearing, count check
     * and cursor update. Every step reads and writes only the essence list, cursor and flags, and
     * runs only while TYPE_ESSENCE is selected.
     */
    private void loadData_Essence(final boolean needCache) {
        mLastController = FindHelpController.getInstance().getEssenceHelpList(getLoginAccount(),
                needCache, mClassifyType, mPageNextNo_Essence, mPageSize_Essence, new Listener<GetExpertHelpListBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        if (getContext() != null && mCurrentType == TYPE_ESSENCE) {
                            isLoading_Essence = true;
                            if (mPageNextNo_Essence > 0) {
                                mLoadMoreView.setVisibility(View.VISIBLE);
                                mLoadMoreView.loadMoreText();
                            } else {
                                mLoadMoreView.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onCacheComplete(Controller controller, GetExpertHelpListBean result, Object... otherResults) {
                        if (getContext() != null && mCurrentType == TYPE_ESSENCE) {
                            // Cached and network callbacks both clear on a cursor of 0 or 1, so
                            // the network page replaces the cached one.
                            if (mPageNextNo_Essence <= 1) {
                                mEssenceHelpBeans.clear();
                                mPostAdapter.notifyDataSetInvalidated();
                            }
                            if (result.helps != null && !result.helps.isEmpty()) {
                                mEssenceHelpBeans.addAll(result.helps);
                                mPostAdapter.addData(mEssenceHelpBeans);
                            }

                        }
                    }

                    @Override
                    public void onComplete(Controller controller, GetExpertHelpListBean result, Object... otherResults) {
                        if (getContext() != null && mCurrentType == TYPE_ESSENCE) {
                            if (mPageNextNo_Essence <= 1) {
                                mEssenceHelpBeans.clear();
                                mPostAdapter.notifyDataSetInvalidated();
                            }
                            if (result != null) {
                                if (result.helps != null && !result.helps.isEmpty()) {
                                    mEssenceHelpBeans.addAll(result.helps);
                                    mPostAdapter.addData(mEssenceHelpBeans);
                                }
                                if (result.helps == null || result.helps.isEmpty()) {
                                    hasMore_Essence = false;
                                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                                } else {
                                    // Paging for this tab stops once the essence list holds
                                    // result.count rows or a page comes back empty.
                                    if (mEssenceHelpBeans.size() >= result.count) {
                                        hasMore_Essence = false;
                                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                                    } else {
                                        hasMore_Essence = true;
                                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                                        mLoadMoreAttacher.start();
                                    }
                                }
                            }
                            mLoadMoreView.noMoreText();
                            mPullToRefreshView.setEnabled(true);
                            mPullToRefreshView.setRefreshComplete();
                            if (result != null) {
                                mPageNextNo_Essence = result.time;
                            }
                            isLoading_Essence = false;
                        }
                    }

                    @Override
                    public void onFail(Controller controller, ClientException error) {
                        // A failure leaves the essence cursor as it was, so the next scroll
                        // repeats the same page.
                        if (getContext() != null && mCurrentType == TYPE_ESSENCE) {
                            mLoadMoreView.noMoreText();
                            mLoadMoreAttacher.setLoadMoreEnabled(true);
                            mPullToRefreshView.setEnabled(true);
                            mPullToRefreshView.setRefreshFail();
                            isLoading_Essence = false;
                            hasMore_Essence = true;
                            ToastUtils.show(getContext(), error.getDetail());
                        }
                    }
                });
    }

    private void initData_New() {
        // Same reset-and-cache rule as initData_All, applied to the new tab's cursor and list.
        mPageNextNo_New = 0;
        if (mNewHelpBeans.isEmpty()) {
            loadData_New(true);
        } else {
            loadData_New(false);
        }
    }

    private void loadMoreData_New() {
        loadData_New(false);
    }

    /**
     * Mirrors loadData_All for the new tab. Its callbacks act only while TYPE_NEW is selected and
     * touch only the new list, cursor and flags.
     */
    private void loadData_New(final boolean needCache) {
        mLastController = FindHelpController.getInstance().getNewHelpList(getLoginAccount(),
                needCache, mClassifyType, mPageNextNo_New, mPageSize_New, new Listener<GetExpertHelpListBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        if (getContext() != null && mCurrentType == TYPE_NEW) {
                            isLoading_New = true;
                            if (mPageNextNo_New > 0) {
                                mLoadMoreView.setVisibility(View.VISIBLE);
                                mLoadMoreView.loadMoreText();
                            } else {
                                mLoadMoreView.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onCacheComplete(Controller controller, GetExpertHelpListBean result, Object... otherResults) {
                        if (getContext() != null && mCurrentType == TYPE_NEW) {
                            if (mPageNextNo_New <= 1) {
                                mNewHelpBeans.clear();
                                mPostAdapter.notifyDataSetInvalidated();
                            }
                            if (result.helps != null && !result.helps.isEmpty()) {
                                mNewHelpBeans.addAll(result.helps);
                                mPostAdapter.addData(mNewHelpBeans);
                            }

                        }
                    }

                    @Override
                    public void onComplete(Controller controller, GetExpertHelpListBean result, Object... otherResults) {
                        if (getContext() != null && mCurrentType == TYPE_NEW) {
                            if (mPageNextNo_New <= 1) {
                                mNewHelpBeans.clear();
                                mPostAdapter.notifyDataSetInvalidated();
                            }
                            if (result != null) {
                                if (result.helps != null && !result.helps.isEmpty()) {
                                    mNewHelpBeans.addAll(result.helps);
                                    mPostAdapter.addData(mNewHelpBeans);
                                }
                                if (result.helps == null || result.helps.isEmpty()) {
                                    hasMore_New = false;
                                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                                } else {
                                    // The publish handler also inserts local posts into this list
                                    // and into the all list, so the size compared with
                                    // result.count includes those posts too.
                                    if (mNewHelpBeans.size() >= result.count) {
                                        hasMore_New = false;
                                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                                    } else {
                                        hasMore_New = true;
                                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                                        mLoadMoreAttacher.start();
                                    }
                                }
                            }
                            mLoadMoreView.noMoreText();
                            mPullToRefreshView.setEnabled(true);
                            mPullToRefreshView.setRefreshComplete();
                            if (result != null) {
                                // The server's time value becomes the cursor for the next
                                // new-posts page.
                                mPageNextNo_New = result.time;
                            }
                            isLoading_New = false;
                        }
                    }

                    @Override
                    public void onFail(Controller controller, ClientException error) {
                        if (getContext() != null && mCurrentType == TYPE_NEW) {
                            mLoadMoreView.noMoreText();
                            mLoadMoreAttacher.setLoadMoreEnabled(true);
                            mPullToRefreshView.setEnabled(true);
                            mPullToRefreshView.setRefreshFail();
                            isLoading_New = false;
                            hasMore_New = true;
                            ToastUtils.show(getContext(), error.getDetail());
                        }
                    }
                });
    }

    /**
     * Tab callbacks from the post adapter. Each maps one tab to its switch method, and a tap on
     * the tab already selected does nothing there.
     */
    PostAdapter.OnTabClickListener mOnTabClickListener = new PostAdapter.OnTabClickListener() {

        @Override
        public void onClickAll() {
            switchAllData();
        }

        @Override
        public void onClickEssence() {
            switchEssenceData();
        }

        @Override
        public void onClickNew() {
            switchNewData();
        }
    };

    private void switchAllData() {
        if (mCurrentType != TYPE_ALL) {
            // The shared handle may belong to the tab being left, so its request is cancelled
            // before the tab changes.
            if (mLastController != null) {
                mLastController.cancelController();
            }
            mCurrentType = TYPE_ALL;
            // This flag is reset because an earlier request of this tab may never have cleared it.
            // Callbacks are dropped while another tab is selected, which would otherwise leave
            // isLoading_All true and block load-more.
            isLoading_All = false;

            // The attacher is shared by all tabs, so its enabled state is restored from this tab's
            // own has-more flag.
            if (hasMore_All) {
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                mLoadMoreAttacher.start();
            } else {
                mLoadMoreAttacher.setLoadMoreEnabled(false);
                mLoadMoreView.noMoreText();
            }

            // Showing the stored list lets a return to a tab that has rows skip the network. An
            // empty list triggers initData, which loads the first page with cache.
            mPostAdapter.setData(mAllHelpBeans);
            if (mAllHelpBeans.isEmpty()) {
                initData();
            } else {
                mPullToRefreshView.setEnabled(true);
                mPullToRefreshView.setRefreshComplete(false, false);
            }
        }
    }

    /**
     * Same steps as switchAllData, using the essence tab's list and flags.
     */
    private void switchEssenceData() {
        if (mCurrentType != TYPE_ESSENCE) {
            if (mLastController != null) {
                mLastController.cancelController();
            }
            mCurrentType = TYPE_ESSENCE;
            isLoading_Essence = false;

            if (hasMore_Essence) {
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                mLoadMoreAttacher.start();
            } else {
                mLoadMoreAttacher.setLoadMoreEnabled(false);
                mLoadMoreView.noMoreText();
            }

            mPostAdapter.setData(mEssenceHelpBeans);
            if (mEssenceHelpBeans.isEmpty()) {
                initData();
            } else {
                mPullToRefreshView.setEnabled(true);
                mPullToRefreshView.setRefreshComplete(false, false);
            }
        }
    }

    /**
     * Same steps as switchAllData, using the new tab's list and flags.
     */
    private void switchNewData() {
        if (mCurrentType != TYPE_NEW) {
            if (mLastController != null) {
                mLastController.cancelController();
            }
            mCurrentType = TYPE_NEW;
            isLoading_New = false;

            if (hasMore_New) {
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                mLoadMoreAttacher.start();
            } else {
                mLoadMoreAttacher.setLoadMoreEnabled(false);
                mLoadMoreView.noMoreText();
            }

            mPostAdapter.setData(mNewHelpBeans);
            if (mNewHelpBeans.isEmpty()) {
                initData();
            } else {
                mPullToRefreshView.setEnabled(true);
                mPullToRefreshView.setRefreshComplete(false, false);
            }
        }
    }


    /**
     * Fetches the category's experts for the header strip. Cache and network results each replace
     * mExpertList entirely, and then the strip's adapter is refreshed. The request is not kept in
     * mLastController, so tab switches do not cancel it.
     */
    private void loadExpertList(final boolean needCache) {
        FindHelpController.getInstance().getExpertList(getLoginAccount(), mClassifyType,
                needCache, new Listener<ExpertListBean>() {
                    @Override
                    public void onCacheComplete(Controller controller, ExpertListBean result, Object... otherResults) {
                        // Clearing before addAll keeps the cached and network results from being
                        // appended together.
                        mExpertList.clear();
                        mExpertList.addAll(result.expertList);
                        mBrainTeamRecyclerAdapter.setData(mExpertList);
                        mBrainTeamRecyclerAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onComplete(Controller controller, ExpertListBean result, Object... otherResults) {
                        super.onComplete(controller, result, otherResults);
                        mExpertList.clear();
                        mExpertList.addAll(result.expertList);
                        mBrainTeamRecyclerAdapter.setData(mExpertList);
                        mBrainTeamRecyclerAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(Controller controller, ClientException error) {
                        super.onFail(controller, error);
                        ToastUtils.show(getContext(), error.getDetail());
                    }
                });
    }

    /**
     * Removes the post with the deleted id from each of the three lists, taking out at most one
     * entry per list. Breaking right after remove is required, because continuing a for-each over
     * an ArrayList that was just modified would throw ConcurrentModificationException.
     */
    public void onEventMainThread(DeleteExpertHelpEvent deleteExpertHelpEvent) {
        long deleteExpertHelpId = deleteExpertHelpEvent.helpId;
        for (ExpertHelpBean expertHelpBean : mAllHelpBeans) {
            if (expertHelpBean.id == deleteExpertHelpId) {
                mAllHelpBeans.remove(expertHelpBean);
                break;
            }
        }

        for (ExpertHelpBean expertHelpBean : mEssenceHelpBeans) {
            if (expertHelpBean.id == deleteExpertHelpId) {
                mEssenceHelpBeans.remove(expertHelpBean);
                break;
            }
        }

        for (ExpertHelpBean expertHelpBean : mNewHelpBeans) {
            if (expertHelpBean.id == deleteExpertHelpId) {
                mNewHelpBeans.remove(expertHelpBean);
                break;
            }
        }

        // One adapter refresh after all three lists are updated is enough, since the adapter shows
        // only one of them.
        mPostAdapter.notifyDataSetChanged();
    }

    /**
     * Adds a newly published post to the all and new lists when its type equals this category's
     * code; the essence list is left as is. In each list the post goes before the first entry
     * whose isTop() is false, which places it after the leading pinned posts. If every entry is
     * pinned or the list is empty, it is appended. Example: for [top, top, normal] it is inserted
     * at index 2.
     */
    public void onEventMainThread(ExpertHelpPublicCompleteEvent expertHelpPublicCompleteEvent) {
        ExpertHelpBean expertHelpBean = expertHelpPublicCompleteEvent.expertHelpBean;
        int type = expertHelpBean.type;

        if (type == mClassifyType) {
            boolean isAdded = false;
            for (int i = 0; i < mAllHelpBeans.size(); i++) {
                if (!mAllHelpBeans.get(i).isTop()) {
                    mAllHelpBeans.add(i, expertHelpBean);
                    isAdded = true;
                    break;
                }
            }
            if (!isAdded) {
                mAllHelpBeans.add(expertHelpBean);
            }

            isAdded = false;
            for (int i = 0; i < mNewHelpBeans.size(); i++) {
                if (!mNewHelpBeans.get(i).isTop()) {
                    mNewHelpBeans.add(i, expertHelpBean);
                    isAdded = true;
                    break;
                }
            }
            if (!isAdded) {
                mNewHelpBeans.add(expertHelpBean);
            }
        }
        // The refresh runs even when the type does not match and nothing was added.
        mPostAdapter.notifyDataSetChanged();
    }

    /**
     * Reads mClassifyName, so it must run after onCreate has read the intent extras. The left
     * button closes the screen, and the right one, labelled with the post-a-request text, opens
     * the publish screen for this category code.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView(mClassifyName);
        mTitleBar.setRightView("发求助");

        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpertHelpClassifyActivity.this.finish();
            }
        });

        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpertHelpPublicActivity.launch(getActivity(), mClassifyType);
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    /**
     * Handles the result of the detail screen opened with request code 0x160. The returned bean's
     * reviewCount is copied into the first entry with the same id in each list, so rows show the
     * updated count without reloading. Other request codes, or a result other than OK, change
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0x160 && resultCode == Activity.RESULT_OK) {
            ExpertHelpBean expertHelpBean = (ExpertHelpBean) data.getSerializableExtra("ExpertHelpBean");
            for (ExpertHelpBean bean : mAllHelpBeans) {
                if (bean.id == expertHelpBean.id) {
                    bean.reviewCount = expertHelpBean.reviewCount;
                    break;
                }
            }

            for (ExpertHelpBean bean : mEssenceHelpBeans) {
                if (bean.id == expertHelpBean.id) {
                    bean.reviewCount = expertHelpBean.reviewCount;
                    break;
                }
            }

            for (ExpertHelpBean bean : mNewHelpBeans) {
                if (bean.id == expertHelpBean.id) {
                    bean.reviewCount = expertHelpBean.reviewCount;
                    break;
                }
            }
            mPostAdapter.notifyDataSetChanged();
        }
    }
}
