/*
 * Shows the expert-help post list with three tabs (all, essence, new), each with its own cached
 * list, page cursor, loading flag and has-more flag. A tab switch cancels the last request, shows
 * that tab's list in the shared adapter and loads it only if it is empty. Pull-to-refresh and
 * scroll-to-end paging both go through one FindHelpController call per tab, and each callback
 * drops its result once another tab is current. Event-bus events and the detail screen's result
 * patch the cached beans in place so all three lists stay in step without reloading.
 */
package callara.client.android.petstar.ui.find.help;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.controller.FindHelpController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.DeleteExpertHelpEvent;
import callara.client.android.library.events.ExpertHelpPublicCompleteEvent;
import callara.client.android.library.http.bean.GetExpertHelpListBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.find.help.adapter.PostAdapter;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ClientUtils;
import callara.client.android.utils.EventBusUtil;

import java.util.LinkedList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExpertHelpActivity extends PetstarActivity {
    /**
     * Tab codes compared with mCurrentType; every per-tab branch in this class switches on these
     * three values.
     */
    private static final int TYPE_ALL = 0;
    private static final int TYPE_ESSENCE = 1;
    private static final int TYPE_NEW = 2;
    private TitleBar mTitleBar;
    private View mNewUserTip;

    private LayoutInflater mLayoutInflater;
    private StickyListHeadersListView mPinnedSectionListView;
    private View mHeadView;
    private View mMedicalLayout;
    private View mConservationLayout;
    private View mTrainingLayout;

    private LoadMoreView mLoadMoreView;
    private BaseAttacher mLoadMoreAttacher;
    private PullToRefreshView mPullToRefreshView;
    private Controller mLastController;

    /**
     * One list per tab, kept across tab switches so that returning to a tab shows its beans at
     * once without a request.
     */
    private List<ExpertHelpBean> mAllHelpBeans = new LinkedList<>();
    private List<ExpertHelpBean> mEssenceHelpBeans = new LinkedList<>();
    private List<ExpertHelpBean> mNewHelpBeans = new LinkedList<>();

    private PostAdapter mPostAdapter;

    /**
     * Starts at -1, matching no tab, so the first switchAllData call in onCreate passes its
     * "already current" guard.
     */
    private int mCurrentType = -1;
    /**
     * Paging cursors sent to the server; after a successful load each is replaced by result.time,
     * so after the first page they hold the server's value rather than a page count.
     */
    private long mPageNextNo_All = 0;
    private final int mPageSize_All = 20;
    private long mPageNextNo_Essence = 1;
    private final int mPageSize_Essence = 20;
    private long mPageNextNo_New = 1;
    private final int mPageSize_New = 20;

    /**
     * True between onStart and onComplete/onFail of the tab's request; read by the Mugen isLoading
     * callback so no second page is requested while one is in flight.
     */
    private boolean isLoading_All;
    private boolean isLoading_Essence;
    private boolean isLoading_New;

    /**
     * Remembered per tab so a tab switch can restore the load-more state without asking the server
     * again.
     */
    private boolean hasMore_All = true;
    private boolean hasMore_Essence = true;
    private boolean hasMore_New = true;

    /**
     * Does nothing when activity is null.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, ExpertHelpActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_help_main);
        // The first-open flag is keyed by the account's UUID plus a suffix, so each logged-in
        // account sees the tip once until it is tapped.
        if (ClientUtils.isFirstOpenApp(getContext(), getLoginAccount().getUuid() + "help_tip")) {
            mNewUserTip = findViewById(R.id.tip_layout_share);
            mNewUserTip.setVisibility(View.VISIBLE);
            mNewUserTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tip clears the flag first, so it stays hidden on later opens,
                    // then hides the view.
                    ClientUtils.setFirstOpenApp(getContext(), getLoginAccount().getUuid() + "help_tip",
                            false);
                    mNewUserTip.setVisibility(View.GONE);
                }
            });
        }

        mLayoutInflater = LayoutInflater.from(this);
        // Registered here and unregistered in onDestroy; the two onEventMainThread methods below
        // receive events only while registered.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        initTitleBar();

        // The footer starts hidden; onStart shows it only for follow-up pages (cursor above 0).
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);

        mPinnedSectionListView = (StickyListHeadersListView)findViewById(R.id
                .post_list_view);
        // Selector and divider are set on the wrapped inner list as well as the outer view, since
        // header and footer views are added to the inner list.
        mPinnedSectionListView.getWrappedList().setDrawingCacheEnabled(false);
        mPinnedSectionListView.getWrappedList().setSelector(new ColorDrawable(0));
        mPinnedSectionListView.getWrappedList().setDivider(null);
        mPinnedSectionListView.setSelector(new ColorDrawable(0));

        mHeadView = mLayoutInflater.inflate(R.layout.expert_help_list_head_classify, null);
        LinearLayout searchView = (LinearLayout)mHeadView.findViewById(R.id.search_view);
        mMedicalLayout = mHeadView.findViewById(R.id.medical_layout);
        mConservationLayout = mHeadView.findViewById(R.id
                .conservation_layout);
        mTrainingLayout = mHeadView.findViewById(R.id.training_layout);

        // The header goes on the inner list, so it takes adapter position 0 in the click listener
        // below.
        mPinnedSectionListView.getWrappedList().addHeaderView(mHeadView);
        mPinnedSectionListView.getWrappedList().addFooterView(mLoadMoreView);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpertHelpSearchActivity.launch(ExpertHelpActivity.this, 0);
            }
        });
        mPinnedSectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both bounds are checked before getItem so the cast never sees a header or footer
                // position.
                if (position < 2) {// 搜索、分类的item不响应
                    return;
                }

                // Positions at or past the adapter count (for example the load-more footer) are
                // ignored.
                if (position >= parent.getAdapter().getCount()) {
                    return;
                }

                ExpertHelpBean bean = (ExpertHelpBean)parent.getAdapter().getItem(position);
                if (bean != null) {
                    // Request code 352 must match the check in onActivityResult, which copies the
                    // review count back into the cached beans.
                    ExpertHelpDetailActivity.launchForResult(getActivity(), bean, 352);
                }
            }
        });
        mMedicalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each category entry passes its label and a numeric category code (1, 2 or 3) to
                // the classify screen.
                ExpertHelpClassifyActivity.launch(getActivity(), "医疗", 1);
            }
        });
        mConservationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpertHelpClassifyActivity.launch(getActivity(), "养护", 2);
            }
        });
        mTrainingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpertHelpClassifyActivity.launch(getActivity(), "训练", 3);
            }
        });
        // The adapter calls back through mOnTabClickListener when a tab is tapped, which drives
        // the switch methods.
        mPostAdapter = new PostAdapter(mLayoutInflater, mOnTabClickListener);
        mPinnedSectionListView.setAdapter(mPostAdapter);

        mPullToRefreshView = (PullToRefreshView)findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // initData disables pull-to-refresh until the request finishes; onComplete and
                // onFail re-enable it.
                initData();
            }
        });

        mLoadMoreAttacher = Mugen.with(mPinnedSectionListView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            // Reports the flag of the current tab only; with no tab selected (type -1) it reports
            // false.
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

            // Always false, so paging stops only when setLoadMoreEnabled(false) is called from
            // onComplete or a tab switch.
            @Override
            public boolean hasLoadedAllItems() {
                return false;
            }
        });
        // The attacher uses this offset to decide how close to the end of the list onLoadMore
        // fires.
        mLoadMoreAttacher.setLoadMoreOffset(4);

        // Shows the All tab first; its list is empty here, so this starts the first load.
        switchAllData();
    }

    /**
     * Turns off pull-to-refresh so a second pull cannot start an overlapping refresh; onComplete
     * and onFail turn it back on.
     */
    private void initData() {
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
     * Unlike initData it keeps the current cursor, so the request asks for the page after the last
     * one received.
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

    /**
     * Resetting the cursor to 0 makes onComplete clear the list and start from the first page; the
     * cache is asked for only when nothing is shown yet, so a first visit fills the screen from
     * cache before the network answers.
     */
    private void initData_All() {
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
     * Stores the controller so a tab switch can cancel this request; needCache decides whether
     * onCacheComplete may fire before onComplete.
     */
    private void loadData_All(boolean needCache) {
        mLastController = FindHelpController.getInstance().getAllHelpList(getLoginAccount(),
                needCache, 0, mPageNextNo_All, mPageSize_All, new Listener<GetExpertHelpListBean>
                        () {
                    @Override
                    public void onStart(Controller controller) {
                        // Each callback returns early if the activity has no context or the user
                        // has left this tab, so a late response never writes into another tab's
                        // view.
                        if (getContext() == null || mCurrentType != TYPE_ALL) {
                            return;
                        }
                        isLoading_All = true;
                        // A cursor above 0 means a follow-up page, so the footer shows its loading
                        // text; a first-page load hides the footer.
                        if (mPageNextNo_All > 0) {
                            mLoadMoreView.setVisibility(View.VISIBLE);
                            mLoadMoreView.loadMoreText();
                        } else {
                            mLoadMoreView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCacheComplete(Controller controller, GetExpertHelpListBean
                            result, Object... otherResults) {
                        if (getContext() == null || mCurrentType != TYPE_ALL) {
                            return;
                        }
                        // A cursor of 0 or 1 is treated as a first page, so the old list is
                        // dropped before the new items go in; a later onComplete with the same
                        // cursor clears the cached items again and replaces them with fresh ones.
                        if (mPageNextNo_All <= 1) {
                            mAllHelpBeans.clear();
                            mPostAdapter.notifyDataSetInvalidated();
                        }
                        if (result.helps != null && !result.helps.isEmpty()) {
                            mAllHelpBeans.addAll(result.helps);
                            // Passes the whole accumulated list to the adapter, not just the new
                            // page.
                            mPostAdapter.addData(mAllHelpBeans);
                        }
                    }

                    @Override
                    public void onComplete(Controller controller, GetExpertHelpListBean result,
                            Object... otherResults) {
                        if (getContext() == null || mCurrentType != TYPE_ALL) {
                            return;
                        }
                        // Same first-page rule as the cache callback; because the cursor is still
                        // 0 here, fresh network data replaces anything shown from cache.
                        if (mPageNextNo_All <= 1) {
                            mAllHelpBeans.clear();
                            mPostAdapter.notifyDataSetInvalidated();
                        }
                        if (result != null) {
                            if (result.helps != null && !result.helps.isEmpty()) {
                                mAllHelpBeans.addAll(result.helps);
                                mPostAdapter.addData(mAllHelpBeans);
                            }

                            if (result.helps != null && !result.helps.isEmpty()) {
                                // Paging ends once the local list reaches the server's total. For
                                // example, with count 45 and pages of 20: 20 < 45 and 40 < 45 keep
                                // paging on, then 45 >= 45 turns it off.
                                if (mAllHelpBeans.size() >= result.count) {
                                    hasMore_All = false;
                                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                                } else {
                                    hasMore_All = true;
                                    mLoadMoreAttacher.setLoadMoreEnabled(true);
                                    // start() makes the attacher watch the scroll position again
                                    // now that more pages exist.
                                    mLoadMoreAttacher.start();
                                }
                            } else {
                                hasMore_All = false;
                                mLoadMoreAttacher.setLoadMoreEnabled(false);
                            }
                        }

                        mPullToRefreshView.setEnabled(true);
                        mPullToRefreshView.setRefreshComplete();
                        // The footer text is set to its no-more state after every finished load;
                        // onStart switches it back to the loading text for the next follow-up
                        // page.
                        mLoadMoreView.noMoreText();
                        if (result != null) {
                            // The next request continues from the time value the server returned,
                            // so the cursor moves only after a successful response.
                            mPageNextNo_All = result.time;
                        }
                        isLoading_All = false;
                    }

                    @Override
                    public void onFail(Controller controller, ClientException error) {
                        if (getContext() == null || mCurrentType != TYPE_ALL) {
                            return;
                        }
                        mPullToRefreshView.setEnabled(true);
                        mPullToRefreshView.setRefreshFail();
                        mLoadMoreView.noMoreText();
                        isLoading_All = false;

                        // Paging is turned back on after a failure so the user can retry by
                        // scrolling, even if it was off before.
                        hasMore_All = true;
                        mLoadMoreAttacher.setLoadMoreEnabled(true);

                        ToastUtils.show(getContext(), error.getDetail());
                    }
                });
    }

    /**
     * Resets this tab's cursor to 0 before loading, which triggers the first-page clearing in
     * onCacheComplete and onComplete.
     */
    private void initData_Essence() {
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
     * Same flow as loadData_All, using this tab's list, cursor, flags and the essence request.
     */
    private void loadData_Essence(boolean needCache) {
        mLastController = FindHelpController.getInstance().getEssenceHelpList(getLoginAccount(),
                needCache, 0, mPageNextNo_Essence, mPageSize_Essence, new Listener<GetExpertHelpListBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        if (getContext() == null || mCurrentType != TYPE_ESSENCE) {
                            return;
                        }
                        isLoading_Essence = true;
                        if (mPageNextNo_Essence > 0) {
                            mLoadMoreView.setVisibility(View.VISIBLE);
                            mLoadMoreView.loadMoreText();
                        } else {
                            mLoadMoreView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCacheComplete(Controller controller, GetExpertHelpListBean
                            result, Object... otherResults) {
                        if (getContext() == null || mCurrentType != TYPE_ESSENCE) {
                            return;
                        }
                        if (mPageNextNo_Essence <= 1) {
                            mEssenceHelpBeans.clear();
                            mPostAdapter.notifyDataSetInvalidated();
                        }
                        if (result.helps != null && !result.helps.isEmpty()) {
                            mEssenceHelpBeans.addAll(result.helps);
                            mPostAdapter.addData(mEssenceHelpBeans);
                        }
                    }

                    @Override
                    public void onComplete(Controller controller, GetExpertHelpListBean result,
                            Object... otherResults) {
                        if (getContext() == null || mCurrentType != TYPE_ESSENCE) {
                            return;
                        }
                        // A cursor of 0 or 1 counts as the first page, so the essence list is
                        // rebuilt, not appended to.
                        if (mPageNextNo_Essence <= 1) {
                            mEssenceHelpBeans.clear();
                            mPostAdapter.notifyDataSetInvalidated();
                        }
                        if (result != null) {
                            if (result.helps != null && !result.helps.isEmpty()) {
                                mEssenceHelpBeans.addAll(result.helps);
                                mPostAdapter.addData(mEssenceHelpBeans);
                            }

                            if (result.helps != null && !result.helps.isEmpty()) {
                                // Paging stops once the essence list holds at least result.count
                                // items.
                                if (mEssenceHelpBeans.size() >= result.count) {
                                    hasMore_Essence = false;
                                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                                } else {
                                    hasMore_Essence = true;
                                    mLoadMoreAttacher.setLoadMoreEnabled(true);
                                    mLoadMoreAttacher.start();
                                }
                            } else {
                                hasMore_Essence = false;
                                mLoadMoreAttacher.setLoadMoreEnabled(false);
                            }
                        }

                        mLoadMoreView.noMoreText();
                        mPullToRefreshView.setEnabled(true);
                        mPullToRefreshView.setRefreshComplete();
                        if (result != null) {
                            // The server's time value becomes the cursor for the next essence
                            // page.
                            mPageNextNo_Essence = result.time;
                        }
                        isLoading_Essence = false;
                    }

                    @Override
                    public void onFail(Controller controller, ClientException error) {
                        if (getContext() == null || mCurrentType != TYPE_ESSENCE) {
                            return;
                        }
                        mLoadMoreView.noMoreText();
                        mPullToRefreshView.setEnabled(true);
                        mPullToRefreshView.setRefreshFail();
                        isLoading_Essence = false;

                        hasMore_Essence = true;
                        mLoadMoreAttacher.setLoadMoreEnabled(true);

                        ToastUtils.show(getContext(), error.getDetail());
                    }
                });
    }

    /**
     * Resets this tab's cursor to 0 so the next response replaces the list.
     */
    private void initData_New() {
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
     * Same flow as loadData_All, using this tab's list, cursor, flags and the new-posts request.
     */
    private void loadData_New(boolean needCache) {
        mLastController = FindHelpController.getInstance().getNewHelpList(getLoginAccount(),
                needCache, 0, mPageNextNo_New, mPageSize_New, new Listener<GetExpertHelpListBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        if (getContext() == null || mCurrentType != TYPE_NEW) {
                            return;
                        }
                        isLoading_New = true;
                        if (mPageNextNo_New > 0) {
                            mLoadMoreView.setVisibility(View.VISIBLE);
                            mLoadMoreView.loadMoreText();
                        } else {
                            mLoadMoreView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCacheComplete(Controller controller, GetExpertHelpListBean
                            result, Object... otherResults) {
                        if (getContext() == null || mCurrentType != TYPE_NEW) {
                            return;
                        }
                        if (mPageNextNo_New <= 1) {
                            mNewHelpBeans.clear();
                            mPostAdapter.notifyDataSetInvalidated();
                        }
                        if (result.helps != null && !result.helps.isEmpty()) {
                            mNewHelpBeans.addAll(result.helps);
                            mPostAdapter.addData(mNewHelpBeans);
                        }
                    }

                    @Override
                    public void onComplete(Controller controller, GetExpertHelpListBean result,
                            Object... otherResults) {
                        if (getContext() == null || mCurrentType != TYPE_NEW) {
                            return;
                        }
                        // A cursor of 0 or 1 rebuilds the new-posts list instead of appending.
                        if (mPageNextNo_New <= 1) {
                            mNewHelpBeans.clear();
                            mPostAdapter.notifyDataSetInvalidated();
                        }
                        if (result != null) {
                            if (result.helps != null && !result.helps.isEmpty()) {
                                mNewHelpBeans.addAll(result.helps);
                                mPostAdapter.addData(mNewHelpBeans);
                            }

                            if (result.helps != null && !result.helps.isEmpty()) {
                                // Paging stops once the new-posts list holds at least result.count
                                // items.
                                if (mNewHelpBeans.size() >= result.count) {
                                    hasMore_New = false;
                                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                                } else {
                                    hasMore_New = true;
                                    mLoadMoreAttacher.setLoadMoreEnabled(true);
                                    mLoadMoreAttacher.start();
                                }
                            } else {
                                hasMore_New = false;
                                mLoadMoreAttacher.setLoadMoreEnabled(false);
                            }
                        }
                        mLoadMoreView.noMoreText();
                        mPullToRefreshView.setEnabled(true);
                        mPullToRefreshView.setRefreshComplete();
                        if (result != null) {
                            // The server's time value becomes the cursor for the next new-posts
                            // page.
                            mPageNextNo_New = result.time;
                        }
                        isLoading_New = false;
                    }

                    @Override
                    public void onFail(Controller controller, ClientException error) {
                        if (getContext() == null || mCurrentType != TYPE_NEW) {
                            return;
                        }
                        mLoadMoreView.noMoreText();
                        mPullToRefreshView.setEnabled(true);
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mPullToRefreshView.setRefreshFail();
                        isLoading_New = false;

                        hasMore_New = true;

                        ToastUtils.show(getContext(), error.getDetail());
                    }
                });
    }

    /**
     * Does nothing if All is already current; otherwise the last request, whatever tab it was for,
     * is cancelled before the type changes.
     */
    private void switchAllData() {
        if (mCurrentType == TYPE_ALL) {
            return;
        }
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mCurrentType = TYPE_ALL;
        // The callbacks ignore results once their tab is left, so a flag set before leaving would
        // never be cleared; resetting it stops the attacher from treating this tab as still
        // loading.
        isLoading_All = false;

        // Restores this tab's remembered paging state on the shared attacher and footer.
        if (hasMore_All) {
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            mLoadMoreAttacher.start();
        } else {
            mLoadMoreAttacher.setLoadMoreEnabled(false);
            mLoadMoreView.noMoreText();
        }

        // The adapter is pointed at this tab's own list; a tab that already has items is shown as
        // is, with the refresh indicator finished, and only an empty tab triggers a load.
        mPostAdapter.setData(mAllHelpBeans);
        if (mAllHelpBeans.isEmpty()) {
            initData();
        } else {
            mPullToRefreshView.setEnabled(true);
            mPullToRefreshView.setRefreshComplete(false, false);
        }
    }

    /**
     * Same steps as switchAllData for the essence tab: cancel, set type, clear the stale flag,
     * restore paging, show the list, load only if empty.
     */
    private void switchEssenceData() {
        if (mCurrentType == TYPE_ESSENCE) {
            return;
        }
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

    /**
     * Same steps as switchAllData for the new-posts tab.
     */
    private void switchNewData() {
        if (mCurrentType == TYPE_NEW) {
            return;
        }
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

    /**
     * The left button closes the screen and the right button opens the publish screen; its result
     * comes back through ExpertHelpPublicCompleteEvent.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("专家在线");
        mTitleBar.setRightView("发求助");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpertHelpPublicActivity.launch(getActivity());
            }
        });
    }

    /**
     * Bridges the adapter's tab row to the three switch methods; each returns at once if its tab
     * is already current.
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

    /**
     * Removes the deleted post, matched by id, from all three lists. Each loop stops right after
     * its removal, so the iterator is not advanced over a list just changed; at most one bean per
     * list is removed.
     */
    public void onEventMainThread(DeleteExpertHelpEvent event) {
        long deleteExpertHelpId = event.helpId;
        for (ExpertHelpBean bean : mAllHelpBeans) {
            if (bean.id == deleteExpertHelpId) {
                mAllHelpBeans.remove(bean);
                break;
            }
        }
        for (ExpertHelpBean bean : mEssenceHelpBeans) {
            if (bean.id == deleteExpertHelpId) {
                mEssenceHelpBeans.remove(bean);
                break;
            }
        }
        for (ExpertHelpBean bean : mNewHelpBeans) {
            if (bean.id == deleteExpertHelpId) {
                mNewHelpBeans.remove(bean);
                break;
            }
        }
        // One notify covers all lists because the adapter shows only the current tab's list.
        mPostAdapter.notifyDataSetChanged();
    }

    /**
     * Inserts the new post into the All and New lists just after the pinned (top) posts. For
     * example, in [top, top, normal] it goes at index 2; if every post is pinned or the list is
     * empty, it is appended. The essence list is not changed.
     */
    public void onEventMainThread(ExpertHelpPublicCompleteEvent event) {
        ExpertHelpBean bean = event.expertHelpBean;
        boolean isAdded = false;
        for (int i = 0; i < mAllHelpBeans.size(); i++) {
            if (!mAllHelpBeans.get(i).isTop()) {
                mAllHelpBeans.add(i, bean);
                isAdded = true;
                break;
            }
        }
        if (!isAdded) {
            mAllHelpBeans.add(bean);
        }

        // The flag is reset so the second list gets its own insert-or-append decision.
        isAdded = false;
        for (int i = 0; i < mNewHelpBeans.size(); i++) {
            if (!mNewHelpBeans.get(i).isTop()) {
                mNewHelpBeans.add(i, bean);
                isAdded = true;
                break;
            }
        }
        if (!isAdded) {
            mNewHelpBeans.add(bean);
        }
        mPostAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the detail screen's request code 352 with an OK result; the returned bean
        // is read from the intent extra under the ExpertHelpBean key.
        if (requestCode == 352 && resultCode == RESULT_OK) {
            ExpertHelpBean expertHelpBean = (ExpertHelpBean)data.getSerializableExtra("ExpertHelpBea" +
                    "n");
            // Copies only the review count onto the cached bean with the same id in each list,
            // stopping at the first match, so the list shows the updated count without reloading.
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
