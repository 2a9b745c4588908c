/*
 * Shows one expert help question: a header with its author, title, HTML content and images, then a
 * paged list of answers, each with nested replies, and a bottom input bar for posting. The help
 * detail is fetched through FindHelpController, from cache and from the network. The first bean to
 * arrive starts the first answer page exactly once; that bean can come from the launch intent, the
 * cache or the network, and isInitData guards the single start. Answer pages advance through a
 * cursor taken from each response. Mugen triggers the next page near the list end, and
 * pull-to-refresh reloads both the header and the answers. The input bar's listener is swapped to
 * choose the post target, and finish() hands the latest bean back to the caller and cancels
 * pending requests.
 */
package callara.client.android.petstar.ui.find.help;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.andexert.expandablelayout.library.ExpandableLayout;
import com.baoyz.actionsheet.ActionSheet;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.ExpertHelpReviewBean;
import callara.client.android.library.bean.ExpertHelpReviewReplyBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.FindHelpController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetExpertHelpReviewListBean;
import callara.client.android.library.http.bean.ReviewHelpBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.input.CommentInputBar;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.petstar.ui.person.other.SpecialSpaceActivity;
import callara.client.android.petstar.ui.publicview.LevelView;
import callara.client.android.petstar.ui.publicview.PetstarTextView;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareActivity;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.ScreenUtils;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class ExpertHelpDetailActivity extends PetstarActivity {

    /**
     * Extra key under which finish() returns the current bean to a caller that used
     * launchForResult.
     */
    public static final String EXPER_HELP_BEAN = "ExpertHelpBean";

    public static final int REQUEST_CODE_FROM_HELP_LIST = 352;

    private LayoutInflater mLayoutInflater;

    private Account mAccount;

    private TitleBar mTitleBar;

    private LoadMoreView mLoadMoreView;

    private LoadingView mLoadingView;

    private PullToRefreshView mPullToRefreshView;

    private ListView mPostReviewListView;

    private ImageView mGotoTopView;

    /**
     * Updated whenever the list shows position 0. Until then, its start value of -10 makes the
     * go-to-top test pass for any first visible position of -8 or more.
     */
    private int mLastVisiblePositionOnePage = -10;

    public HListView mPostDetailImagesRecyclerView;

    /**
     * True from a page request's onStart until its onComplete or onFail. Mugen reads it through
     * isLoading() so it does not start a second page while one is pending.
     */
    private boolean isLoading;

    private CommentInputBar mCommentInputBar;

    private final PostReviewAdapter mPostReviewAdapter = new PostReviewAdapter();

    private BaseAttacher mLoadMoreAttacher;

    public SimpleDraweeView mIconView;

    public TextView mTimeView;

    public TextView mNameView;

    public TextView mContentView;

    public TextView mLocationView;

    public TextView mReviewNumView;

    public LevelView mLevelView;

    public TextView mTitleView;

    /**
     * Total answer count reported by the last successful page. reviewHelp's callback compares the
     * loaded list against it to decide whether a new answer can be appended locally.
     */
    private int mCount;

    /**
     * Paging cursor sent with each answer request. initData resets it to 0, and each successful
     * response replaces it with result.time, so later pages continue from the server's value and
     * not from a local counter.
     */
    private long mPageNextNo = 1;

    private final int mPageSize = 20;

    /**
     * Backing list of PostReviewAdapter. A first-page response clears it, later pages append to
     * it, and local posts and deletions edit it in place.
     */
    private final List<ExpertHelpReviewBean> mReviewList = new ArrayList<ExpertHelpReviewBean>();

    private ExpertHelpBean mExpertHelpBean;

    private int mFirstVisiblePosition;

    private View mHeadView;

    private Controller mGetDetailController;

    private Controller mGetReviewController;

    /**
     * Id used by every detail, answer, reply and delete request. It comes from the "helpId" extra,
     * or from the passed bean's id when a bean was supplied.
     */
    private long mHelpId;

    /**
     * Ensures the first answer load runs only once, whichever of the passed bean, the cached
     * detail or the network detail arrives first.
     */
    private boolean isInitData;

    /**
     * Launches the screen by id only, so the header stays empty until the detail request returns.
     * A null activity is ignored.
     */
    public static void launch(Activity activity, long helpId) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ExpertHelpDetailActivity.class).putExtra("helpId", helpId));
        }
    }

    /**
     * Passes the whole bean so the header and the answers can load at once. The caller gets the
     * possibly updated bean back under EXPER_HELP_BEAN when this screen finishes.
     */
    public static void launchForResult(Activity activity, ExpertHelpBean help, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, ExpertHelpDetailActivity.class).putExtra("help", help), requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to -1 when the extra is absent. With no bean either there is nothing to load,
        // so the screen closes before any view is set up.
        mHelpId = getIntent().getLongExtra("helpId", -1);
        mExpertHelpBean = (ExpertHelpBean) getIntent().getSerializableExtra("help");
        if (mHelpId <= 0 && mExpertHelpBean == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_expert_help_detail);
        mLayoutInflater = LayoutInflater.from(this);
        mAccount = getLoginAccount();
        initTitleBar();

        // The footer starts hidden. onStart in loadData shows it only for later pages.
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);

        // The header is inflated without a parent and added as a list header, so it scrolls
        // together with the answers.
        mHeadView = mLayoutInflater.inflate(R.layout.expert_help_detail_list_head, null);
        mIconView = (SimpleDraweeView) mHeadView.findViewById(R.id.icon);
        mIconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mExpertHelpBean != null && mExpertHelpBean.user != null) {
                    OtherSpaceActivity.launch(getActivity(), mExpertHelpBean.user.uid, mExpertHelpBean.user);
                }
            }
        });
        mNameView = (TextView) mHeadView.findViewById(R.id.name);
        // Caps the nickname width at the screen width minus 130dp, leaving room for the views that
        // sit beside the name in the header row.
        mNameView.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 130));
        mLevelView = (LevelView) mHeadView.findViewById(R.id.level);
        mLocationView = (TextView) mHeadView.findViewById(R.id.location);
        mTimeView = (TextView) mHeadView.findViewById(R.id.time);
        mContentView = (TextView) mHeadView.findViewById(R.id.content);
        mReviewNumView = (TextView) mHeadView.findViewById(R.id.reviewNum);

        mPostReviewListView = (ListView) findViewById(R.id.reviews_list_view);
        mPostReviewListView.setDrawingCacheEnabled(false);
        mPostReviewListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mTitleView = (TextView) findViewById(R.id.title);
        mGotoTopView = (ImageView) findViewById(R.id.goto_top_icon);
        mPostDetailImagesRecyclerView = (HListView) mHeadView.findViewById(R.id.imgs_recycler_view);
        mPostDetailImagesRecyclerView.setDividerWidth(ScreenUtils.dp2px(getContext(), 10));
        mPostDetailImagesRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Opens the image viewer on the tapped index. Positions line up with
                // ImageRecyclerAdapter because both index imageUrls directly.
                ShowImagesActivity.launchToPosition(getActivity(), mExpertHelpBean.imageUrls, position);
            }
        });
        // Header and footer are added before setAdapter, which older Android versions require.
        mPostReviewListView.addHeaderView(mHeadView);

        mPostReviewListView.addFooterView(mLoadMoreView);
        mPostReviewListView.setAdapter(mPostReviewAdapter);
        // While the mask is visible it consumes every touch and collapses the input bar.
        // onShowInputMethod shows the mask and onHideInputMethod hides it again.
        findViewById(R.id.input_mask).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mCommentInputBar.hideAll();
                return true;
            }
        });
        mCommentInputBar = (CommentInputBar) findViewById(R.id.input_bar);
        // This 500 limit matches the length check in onInputMessage.
        mCommentInputBar.setMaxLength(500);
        mCommentInputBar.requestInputFocus();
        mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarListener());
        mCommentInputBar.setInputEditTextHint("我来回答");
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setListenerScrollerTarget(mPostReviewListView);
        // A refresh re-requests the detail and restarts the answers at the first cursor. initData
        // reads the cache only when no answers are on screen.
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                initExperHelpBean();
                initData();
            }
        });
        // Mugen calls loadMoreData as the list nears its end. hasLoadedAllItems always returns
        // false, so setLoadMoreEnabled in loadData alone decides when paging stops.
        mLoadMoreAttacher = Mugen.with(mPostReviewListView, new MugenCallbacks() {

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
        // Pull-to-refresh stays off until the first answer response, complete or failed, turns it
        // on. This keeps a refresh from overlapping the initial load.
        mPullToRefreshView.setEnabled(false);
        // A passed bean lets the header and the first answer page start at once. The detail
        // request below still runs and overwrites the bean with fresher data.
        if (mExpertHelpBean != null) {
            mHelpId = mExpertHelpBean.id;
            refreshHelpDetailData();
            if (!isInitData) {
                isInitData = true;
                initData();
            }
        }

        // Runs for both launch paths. For an id-only launch it is the only source of the bean.
        initExperHelpBean();
        setListener();
    }

    /**
     * Requests the help detail, and both the cached result and the network result refill the
     * header. The loading and error views appear only while no bean exists; once one is shown, a
     * failure becomes a toast. Tapping the failure view calls this method again.
     */
    private void initExperHelpBean() {
        mGetDetailController = FindHelpController.getInstance().getHelpDetail(getLoginAccount(), mHelpId, new Listener<ExpertHelpBean>() {

            @Override
            public void onCacheComplete(Controller controller, ExpertHelpBean result, Object... otherResults) {
                // A cached bean may be the first bean this screen gets, so it can also trigger the
                // first answer load.
                mExpertHelpBean = result;
                refreshHelpDetailData();
                if (!isInitData) {
                    isInitData = true;
                    initData();
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                if (mExpertHelpBean == null) {
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }

            @Override
            public void onComplete(Controller controller, ExpertHelpBean result, Object... otherResults) {
                // A null network result keeps the current bean. The loading view is dismissed in
                // either case.
                if (result != null) {
                    mExpertHelpBean = result;
                    refreshHelpDetailData();
                    if (!isInitData) {
                        isInitData = true;
                        initData();
                    }
                }
                mLoadingView.setLoading(false);
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                if (mExpertHelpBean == null) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {

                        @Override
                        public void onClickFailView() {
                            initExperHelpBean();
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        });
    }

    /**
     * Resets the cursor to the start. The cache is requested only when the list is empty, so a
     * refresh with answers already on screen goes straight to the network.
     */
    private void initData() {
        mPageNextNo = 0;
        if (mReviewList.isEmpty()) {
            loadData(true);
        } else {
            loadData(false);
        }
    }

    private void loadMoreData() {
        loadData(false);
    }

    /**
     * Requests one page at the current cursor. mGetReviewController keeps only the latest request,
     * which is the one finish() cancels.
     */
    private void loadData(boolean needCache) {
        mGetReviewController = FindHelpController.getInstance().getHelpReviewList(getLoginAccount(), needCache, mHelpId, mPageNextNo, mPageSize, new Listener<GetExpertHelpReviewListBean>() {

            @Override
            public void onStart(Controller controller) {
                isLoading = true;
                // A cursor of 0 or 1 counts as the first page, so only later pages show the
                // load-more footer.
                if (mPageNextNo > 1) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, GetExpertHelpReviewListBean result, Object... otherResults) {
                if (getContext() != null) {
                    // A cached first page replaces the list and cached later pages append to it.
                    // The empty-result check keeps the adapter from refreshing when there is
                    // nothing to add.
                    if (mPageNextNo <= 1) {
                        mReviewList.clear();
                    }
                    if (result.reviewList != null && !result.reviewList.isEmpty()) {
                        mReviewList.addAll(result.reviewList);
                        mPostReviewAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onComplete(Controller controller, GetExpertHelpReviewListBean result, Object... otherResults) {
                if (getContext() != null) {
                    // The first network page clears the list before appending, so cached entries
                    // shown earlier are replaced and not duplicated.
                    if (mPageNextNo <= 1) {
                        mReviewList.clear();
                        mPostReviewAdapter.notifyDataSetChanged();
                    }
                    if (result != null) {
                        if (result.reviewList != null && !result.reviewList.isEmpty()) {
                            mReviewList.addAll(result.reviewList);
                            mPostReviewAdapter.notifyDataSetChanged();
                        }
                        // Paging stops on an empty page or once the list holds result.count items.
                        // For example, with a count of 45 and pages of 20, the list holds 40 after
                        // two pages, so paging stays on, and a third page bringing it to 45 turns
                        // it off.
                        if (result.reviewList == null || result.reviewList.isEmpty()) {
                            mLoadMoreAttacher.setLoadMoreEnabled(false);
                        } else {
                            if (mReviewList.size() >= result.count) {
                                mLoadMoreAttacher.setLoadMoreEnabled(false);
                            } else {
                                mLoadMoreAttacher.setLoadMoreEnabled(true);
                                // Load-more is re-enabled and the attacher restarted so the next
                                // page can fire.
                                mLoadMoreAttacher.start();
                            }
                        }
                    }
                    // After every response the footer switches to its end text; the user sees it
                    // only if onStart made the footer visible.
                    mLoadMoreView.noMoreText();
                    mPullToRefreshView.setEnabled(true);
                    mPullToRefreshView.setRefreshComplete();
                    if (result != null) {
                        // The cursor and the total advance only when a result arrived. After a
                        // null result the next load repeats the same cursor.
                        mPageNextNo = result.time;
                        mCount = result.count;
                    }
                    isLoading = false;
                }
            }

            // The cursor is left unchanged and load-more stays enabled, so scrolling to the end
            // again retries the same page.
            @Override
            public void onFail(Controller controller, ClientException error) {
                if (getContext() != null) {
                    mLoadMoreView.noMoreText();
                    mPullToRefreshView.setEnabled(true);
                    mPullToRefreshView.setRefreshFail();
                    mLoadMoreAttacher.setLoadMoreEnabled(true);
                    isLoading = false;
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        });
    }

    private void setListener() {
        // The scroll listener is registered through the load-more attacher, not directly on the
        // list.
        mLoadMoreAttacher.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last position visible while the list sits at the top marks the first screen.
                // The go-to-top icon appears once the first visible row is at least two past it;
                // for example, last visible 6 means the icon shows from first visible 8 on.
                mFirstVisiblePosition = mPostReviewListView.getFirstVisiblePosition();
                if (mFirstVisiblePosition == 0) {
                    mLastVisiblePositionOnePage = mPostReviewListView.getLastVisiblePosition();
                }
                if (mFirstVisiblePosition >= mLastVisiblePositionOnePage + 2) {
                    mGotoTopView.setVisibility(View.VISIBLE);
                } else {
                    mGotoTopView.setVisibility(View.GONE);
                }
            }
        });
        mGotoTopView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPostReviewListView.smoothScrollToPosition(0);
            }
        });
        mContentView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press on the content offers a single copy item. The copy is the raw
                // content field, while the view shows it rendered through Html.fromHtml.
                new MaterialDialog.Builder(getContext()).items(new String[] {
                    "复制"
                }).itemsCallback(new MaterialDialog.ListCallback() {

                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        Helper.setPrimaryClip(getContext(), mExpertHelpBean.content);
                    }
                }).show();
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The input bar gets the back key first. When it consumes the key, the activity stays
        // open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCommentInputBar.onBackKeyDown()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fills the header from mExpertHelpBean, reading the author fields through bean.user and
     * rendering the content as HTML. A fresh image adapter is set on each call so the horizontal
     * list shows the current imageUrls. Does nothing while no bean is loaded.
     */
    private void refreshHelpDetailData() {
        if (mExpertHelpBean != null) {
            mTitleView.setText(mExpertHelpBean.title);
            mReviewNumView.setText(String.valueOf(mExpertHelpBean.reviewCount));
            mIconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(mExpertHelpBean.user.icon)));
            mNameView.setText(mExpertHelpBean.user.nickName);
            mLevelView.setLevel(mExpertHelpBean.user.level);
            mLocationView.setText(mExpertHelpBean.user.cityName);
            mTimeView.setText(TimeUtils.timeFormat(mExpertHelpBean.createTime));
            mContentView.setText(Html.fromHtml(mExpertHelpBean.content));
            mPostDetailImagesRecyclerView.setAdapter(new ImageRecyclerAdapter());
        }
    }

    /**
     * The left button finishes, which also returns the result; the right button opens the action
     * menu.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("求助详情");
        mTitleBar.setRightView(R.drawable.icon_title_bar_more);
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showActionMenu();
            }
        });
    }
    
    /**
     * Builds one of three sheets. The author gets delete and share. Other users get collect or
     * cancel-collect, chosen by isCollect, plus share and report. Nothing opens until a bean is
     * loaded.
     */
    private void showActionMenu() {
        if (mExpertHelpBean != null) {
            if (getLoginAccount().getUid() == mExpertHelpBean.user.uid) {
                ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle("取消").setOtherButtonTitles("删除", "分享").setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        if (index == 0) {
                            // The delete request goes out with no listener and the screen closes
                            // at once, without waiting for the outcome.
                            FindHelpController.getInstance().deleteHelp(getLoginAccount(), mHelpId, null);
                            finish();
                        } else if (index == 1) {
                            share(mExpertHelpBean);
                        }
                    }
                }).show();
            } else {
                if (mExpertHelpBean.isCollect == 1) {
                    ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle("取消").setOtherButtonTitles("取消收藏", "分享", "举报").setCancelableOnTouchOutside(true)
                            .setListener(new ActionSheet.ActionSheetListener() {

                                @Override
                                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                    if (index == 0) {
                                        // isCollect is flipped before the request, so the next
                                        // menu offers the opposite action; the listener does not
                                        // touch it again.
                                        mExpertHelpBean.isCollect = 0;
                                        UserController.getInstance().cancelCollect(getLoginAccount(), 1, mExpertHelpBean.id, new Listener<Boolean>() {

                                            @Override
                                            public void onComplete(Controller controller, Boolean result, Object... otherResults) {
                                                super.onComplete(controller, result, otherResults);
                                            }
                                        });
                                    } else if (index == 1) {
                                        share(mExpertHelpBean);
                                    } else if (index == 2) {
                                        // The report is sent with an empty reason string. The
                                        // success toast shows only when the request completes.
                                        BusinessControllers.getInstance().reportExpertHelp(getLoginAccount(), mExpertHelpBean.id, "", new Listener<Boolean>() {

                                            @Override
                                            public void onComplete(Controller controller, Boolean result, Object... otherResults) {
                                                ToastUtils.show(getContext(), "举报成功");
                                            }
                                        });
                                    }
                                }
                            }).show();
                } else {
                    ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle("取消").setOtherButtonTitles("收藏", "分享", "举报").setCancelableOnTouchOutside(true)
                            .setListener(new ActionSheet.ActionSheetListener() {

                                @Override
                                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                    if (index == 0) {
                                        // Marked as collected locally first, just like the cancel
                                        // path, so the menu switches at once.
                                        mExpertHelpBean.isCollect = 1;

                                        UserController.getInstance().collect(getLoginAccount(), 1, mExpertHelpBean.id, new Listener<Boolean>() {

                                            @Override
                                            public void onComplete(Controller controller, Boolean result, Object... otherResults) {
                                                super.onComplete(controller, result, otherResults);
                                                ToastUtils.show(getContext(), "收藏成功");
                                            }
                                        });
                                    } else if (index == 1) {
                                        share(mExpertHelpBean);
                                    } else if (index == 2) {
                                        BusinessControllers.getInstance().reportExpertHelp(getLoginAccount(), mExpertHelpBean.id, "", new Listener<Boolean>() {

                                            @Override
                                            public void onComplete(Controller controller, Boolean result, Object... otherResults) {
                                                ToastUtils.show(getContext(), "举报成功");
                                            }
                                        });
                                    }
                                }
                            }).show();
                }
            }
        }
    }

    /**
     * Opens the share sheet and maps positions 0 to 4 to five share targets. Each target gets its
     * own link from WebUrlConfig.getHelpWebUrl, built from the help id, the author's uid and a
     * per-target source constant, plus the logo image.
     */
    private void share(final ExpertHelpBean expertHelpBean) {
        ActionShareView shareView = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager()).setCancelableOnTouchOutside(true).show();
        shareView.setActionShareListener(new ActionShareView.ActionShareListener() {

            @Override
            public void onItemClick(int position) {
                super.onItemClick(position);
                if (position == 0) {
                    // This target takes one combined text, with the title and the link inside the
                    // quotation marks, followed by the logo path.
                    shareToWeibo("分享有宠求助“" + expertHelpBean.title + WebUrlConfig.getHelpWebUrl(expertHelpBean.id, expertHelpBean.user.uid, WebUrlConfig.SHARE_FROM_WEIBO) + "”  @宠物社区官方微博",
                            ShareActivity.LOGO_IMAGE_PATH);
                } else if (position == 1) {
                    shareToQQ(expertHelpBean.title, expertHelpBean.content, ShareActivity.LOGO_IMAGE_PATH, WebUrlConfig.getHelpWebUrl(expertHelpBean.id, expertHelpBean.user.uid, WebUrlConfig.SHARE_FROM_QQ), true);
                } else if (position == 2) {
                    shareToQZone("", expertHelpBean.title + "（来自有宠）", ShareActivity.LOGO_IMAGE_PATH, WebUrlConfig.getHelpWebUrl(expertHelpBean.id, expertHelpBean.user.uid, WebUrlConfig.SHARE_FROM_QZONE), true);
                } else if (position == 3) {
                    shareToWechat(expertHelpBean.title, expertHelpBean.content, ShareActivity.LOGO_IMAGE_PATH, WebUrlConfig.getHelpWebUrl(expertHelpBean.id, expertHelpBean.user.uid, WebUrlConfig.SHARE_FROM_WECHAT), 4);
                } else if (position == 4) {
                    shareToWechatMoments(expertHelpBean.title, "", ShareActivity.LOGO_IMAGE_PATH, WebUrlConfig.getHelpWebUrl(expertHelpBean.id, expertHelpBean.user.uid, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4);
                }
            }
        });
    }

    /**
     * Handles a tap on a reply's text. On the viewer's own reply it offers delete, which removes
     * the reply locally and lowers replyCount. On anyone else's reply it points the input bar at
     * that reply, names its author in the hint and opens the keyboard.
     */
    private void setReviewOnclick(final ExpertHelpReviewBean bean, final ExpertHelpReviewReplyBean reviewReplyBean) {
        if (mAccount.getUid() == reviewReplyBean.user.uid) {
            ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle("取消").setOtherButtonTitles("删除").setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {

                @Override
                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                    if (index == 0) {
                        // The delete request has no listener; the local list and the count change
                        // at once, whatever the server answers.
                        FindHelpController.getInstance().deleteHelpReply(mAccount, reviewReplyBean.id, null);
                        bean.replyList.remove(reviewReplyBean);
                        bean.replyCount--;
                        mPostReviewAdapter.notifyDataSetChanged();
                    }
                }
            }).show();
        } else {
            // Passing both beans makes the next send a reply to this reply, posted with type 2.
            mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarListener(bean, reviewReplyBean));
            mCommentInputBar.resetInputEditText();
            mCommentInputBar.setInputEditTextHint("回复：" + reviewReplyBean.user.nickName);
            mCommentInputBar.showInputKeyBoard();
        }
    }

    /**
     * Special users take precedence over the expert flag; everyone else goes to the expert space
     * or the normal space. A null user is ignored.
     */
    private void onClickToSpace(boolean isExpert, UserBean user) {
        if (user != null) {
            if (UserController.getInstance().isSpecialUser(user.uid)) {
                SpecialSpaceActivity.launch(getActivity(), user.uid);
            } else if (isExpert) {
                ExpertSpaceActivity.launch(getActivity(), user.uid);
            } else {
                OtherSpaceActivity.launch(getActivity(), user.uid, user);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 337 is the request code setReptyView passes when opening the full reply thread. The
        // matching answer, found by id, takes back the returned replyList and replyCount, and the
        // header count updates if a bean came back. The data intent is read without a null check
        // whenever the result is OK.
        if (requestCode == 337) {
            if (resultCode == Activity.RESULT_OK) {
                ExpertHelpReviewBean expertHelpReviewBean = (ExpertHelpReviewBean) data.getSerializableExtra("ExpertHelpReviewBean");
                ExpertHelpBean expertHelpBean = (ExpertHelpBean) data.getSerializableExtra("ExpertHelpBean");
                for (ExpertHelpReviewBean bean : mReviewList) {
                    if (bean.id == expertHelpReviewBean.id) {
                        bean.replyList = expertHelpReviewBean.replyList;
                        bean.replyCount = expertHelpReviewBean.replyCount;
                        break;
                    }
                }
                if (expertHelpBean != null) {
                    mExpertHelpBean = expertHelpBean;
                    mReviewNumView.setText(String.valueOf(mExpertHelpBean.reviewCount));
                }
                mPostReviewAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void finish() {
        // The result is set before super.finish() so it reaches the caller.
        if (mExpertHelpBean != null) {
            Intent data = new Intent();
            data.putExtra(ExpertHelpDetailActivity.EXPER_HELP_BEAN, mExpertHelpBean);
            setResult(RESULT_OK, data);
        }
        // Pending detail and answer requests are cancelled so their callbacks do not run against a
        // closing screen. The null checks cover the early finish in onCreate, which runs before
        // these fields are set.
        if (mGetDetailController != null) {
            mGetDetailController.cancelController();
        }
        if (mGetReviewController != null) {
            mGetReviewController.cancelController();
        }
        if (mCommentInputBar != null) {
            mCommentInputBar.hideAll();
            mCommentInputBar.release();
        }
        super.finish();
    }

    /**
     * Reads mExpertHelpBean.imageUrls on every call, so the count and the images always reflect
     * the bean that is current at that moment.
     */
    private class ImageRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mExpertHelpBean.imageUrls != null ? mExpertHelpBean.imageUrls.length : 0;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.expert_help_detail_list_item_image_item, null);
                holder = new ImageViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }
            if (mExpertHelpBean.imageUrls != null) {
                Uri imageUri = null;
                // Entries starting with "http" go through the 100-size picture URL; other
                // non-empty strings are parsed as they are. An empty entry leaves imageUri null,
                // and the recycled view keeps whatever it showed before.
                if (!TextUtils.isEmpty(mExpertHelpBean.imageUrls[position])) {
                    if (mExpertHelpBean.imageUrls[position].indexOf("http") == 0) {
                        imageUri = UriUtils.parseUri(ImageDisplayer.getS100PicUrl(mExpertHelpBean.imageUrls[position]));
                    } else {
                        imageUri = UriUtils.parseUri(mExpertHelpBean.imageUrls[position]);
                    }
                }
                if (imageUri != null) {
                    // Images are decoded at 64dp square to save memory. Passing the old controller
                    // lets Fresco reuse it when the row view is recycled.
                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(imageUri).setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64), ScreenUtils.dp2px(getContext(), 64)))
                            .build();
                    DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(holder.img.getController()).build();
                    holder.img.setController(controller);
                }
            }
            return convertView;
        }
    }

    private class ImageViewHolder {

        public SimpleDraweeView img;

        public ImageViewHolder(View view) {
            img = (SimpleDraweeView) view.findViewById(R.id.img);
        }
    }

    /**
     * Binds each answer row: author, floor label or expert badge, delete option, inline replies
     * and a reply button. All click handlers capture the bean bound at that time.
     */
    public class PostReviewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mReviewList.size();
        }

        @Override
        public ExpertHelpReviewBean getItem(int position) {
            return mReviewList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0, so nothing here relies on stable ids.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            PostReviewViewHolder viewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.expert_help_detail_list_item, null);
                viewHolder = new PostReviewViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PostReviewViewHolder) convertView.getTag();
            }
            final ExpertHelpReviewBean bean = getItem(position);
            // A row whose answer has no user is returned without rebinding, so a recycled view
            // keeps its previous content.
            if (bean.user != null) {
                if (bean.isExpert == 1) {
                    viewHolder.vipView.setVisibility(View.VISIBLE);
                    viewHolder.layer.setVisibility(View.GONE);
                } else {
                    viewHolder.vipView.setVisibility(View.GONE);
                    viewHolder.layer.setVisibility(View.VISIBLE);
                }
                viewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(bean.user.icon)));
                viewHolder.icon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onClickToSpace(bean.isExpert == 1, bean.user);
                    }
                });
                // Delete is shown when the viewer wrote the help and the answer is not an
                // expert's, or when the viewer wrote the answer. For example, a help author with
                // uid 7 sees delete on non-expert answers by others, but on an expert answer only
                // if uid 7 wrote it.
                if (mExpertHelpBean.user != null && (mExpertHelpBean.user.uid == mAccount.getUid() && bean.isExpert != 1 || bean.user.uid == mAccount.getUid())) {
                    viewHolder.delete.setVisibility(View.VISIBLE);
                    viewHolder.delete.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The position was captured when the row was bound, so the bounds
                            // check skips removal if the list has since shrunk. The count still
                            // drops, floored at 0, and the request goes out with no listener after
                            // the local update.
                            if (position < mReviewList.size()) {
                                mReviewList.remove(position);
                            }
                            mExpertHelpBean.reviewCount = Math.max(mExpertHelpBean.reviewCount - 1, 0);
                            mReviewNumView.setText(String.valueOf(mExpertHelpBean.reviewCount));
                            mPostReviewAdapter.notifyDataSetChanged();
                            FindHelpController.getInstance().deleteHelpReview(mAccount, bean.id, null);
                        }
                    });
                } else {
                    viewHolder.delete.setVisibility(View.GONE);
                }
                viewHolder.name.setText(bean.user.nickName);
                viewHolder.level.setLevel(bean.user.level);
                viewHolder.layer.setText(bean.cell + "楼");
                viewHolder.time.setText(TimeUtils.timeFormat(bean.reviewTime));
                viewHolder.content.setText(bean.content);
                viewHolder.location.setText(bean.user.cityName);
                // The floor-host mark shows when the answer's author also wrote the help.
                if (mExpertHelpBean.user != null && mExpertHelpBean.user.uid == bean.user.uid) {
                    viewHolder.floorHostView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.floorHostView.setVisibility(View.GONE);
                }
                // A replyCount of 0 hides the reply area, 1 or 2 shows it without the more link,
                // and above 2 shows the more link with the count, for example "(4)".
                if (bean.replyCount == 0) {
                    viewHolder.reviewLayout.setVisibility(View.GONE);
                } else if (bean.replyCount <= 2) {
                    viewHolder.more.setVisibility(View.GONE);
                    viewHolder.reviewLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.more.setText("更多对话(" + bean.replyCount + ")");
                    viewHolder.more.setVisibility(View.VISIBLE);
                    viewHolder.reviewLayout.setVisibility(View.VISIBLE);
                }
                setReptyView(bean, viewHolder);
                // The answer is stored in the tag and read back on click, so the listener replies
                // to the answer bound to this row now.
                viewHolder.review.setTag(bean);
                viewHolder.review.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ExpertHelpReviewBean b = (ExpertHelpReviewBean) v.getTag();
                        // With no reply bean, the next send is posted as a type 1 reply to the
                        // answer itself.
                        mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarListener(b, null));
                        mCommentInputBar.resetInputEditText();
                        mCommentInputBar.setInputEditTextHint("回复：" + b.user.nickName);
                        mCommentInputBar.showInputKeyBoard();
                    }
                });
            }
            return convertView;
        }

        /**
         * Rebuilds the reply views on every bind because row views are recycled. The first two
         * replies go into the expandable layout's header and later ones into its collapsible
         * content; for example, a replyCount of 4 with four replies loaded gives two in each. The
         * more link opens the full thread for counts above 2 and otherwise toggles the expandable
         * layout.
         */
        private void setReptyView(final ExpertHelpReviewBean bean, final PostReviewViewHolder viewHolder) {
            LinearLayout headViewGroup = (LinearLayout) viewHolder.expandableLayout.getHeaderLayout().findViewById(R.id.head);
            LinearLayout contentViewGroup = (LinearLayout) viewHolder.expandableLayout.getContentLayout().findViewById(R.id.content);
            headViewGroup.removeAllViews();
            contentViewGroup.removeAllViews();
            // Clears the more listener left by the previous binding, in case this answer has no
            // replies to set a new one.
            viewHolder.more.setOnClickListener(null);
            if (bean.replyList != null && !bean.replyList.isEmpty()) {
                for (int i = 0; i < bean.replyList.size(); i++) {
                    // with more than five replies only the first two are shown inline
                    if (i >= 2 && bean.replyCount > 5) {
                        break;
                    }
                    final ExpertHelpReviewReplyBean reviewReplyBean = bean.replyList.get(i);
                    PetstarTextView textview = new PetstarTextView(getContext());
                    textview.setGravity(Gravity.CENTER_VERTICAL);
                    textview.setPadding(0, ScreenUtils.dp2px(getContext(), 10), 0, 0);
                    textview.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            // Only the viewer's own replies get the copy and delete menu. The long
                            // press is consumed for every reply, even when no menu opens.
                            if (mAccount.getUid() == reviewReplyBean.user.uid) {
                                new MaterialDialog.Builder(getActivity()).items(new String[] {
                                        "复制", "删除"
                                }).itemsCallback(new MaterialDialog.ListCallback() {

                                    @Override
                                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                        if (i == 0) {
                                            Helper.setPrimaryClip(getContext(), reviewReplyBean.content);
                                        } else if (i == 1) {
                                            // The delete request goes out with no listener, and
                                            // the reply disappears locally right after.
                                            FindHelpController.getInstance().deleteHelpReply(mAccount, reviewReplyBean.id, null);
                                            bean.replyList.remove(reviewReplyBean);
                                            bean.replyCount--;
                                            mPostReviewAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }).show();

                            }
                            return true;
                        }
                    });
                    setReply(textview, bean, reviewReplyBean);
                    if (i < 2) {
                        headViewGroup.addView(textview);
                    } else {
                        contentViewGroup.addView(textview);
                    }
                }
                if (bean.replyCount > 2) {
                    viewHolder.more.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 337 is the code onActivityResult checks when it copies the updated
                            // reply thread back.
                            ExpertHelpReviewDetailActivity.launch(getActivity(), mExpertHelpBean, bean, 337);
                        }
                    });
                } else {
                    viewHolder.more.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (viewHolder.expandableLayout.isOpened()) {
                                viewHolder.expandableLayout.hide();
                            } else {
                                viewHolder.expandableLayout.show();
                            }
                        }
                    });
                }
            }
        }

        /**
         * Builds the text "name [reply-target marker and name] : content" into the given view.
         * Both names are colored and open a user space, and the content region routes taps to
         * setReviewOnclick. When the reply has no user, the view is left untouched.
         */
        private void setReply(TextView textView, final ExpertHelpReviewBean bean, final ExpertHelpReviewReplyBean reply) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            if (reply.user != null) {
                String atUserName = "";
                String replyStr = "";
                // The reply target is named only when it differs from the reply's author, so a
                // reply to oneself shows no target.
                if (reply.atUser != null && reply.user.uid != reply.atUser.uid) {
                    atUserName = reply.atUser.nickName;
                    replyStr = " 回复 ";
                }
                // This branch handles replies whose author is not the help's author and that have
                // a target. The else branch handles the help author's replies and replies with no
                // target.
                if (reply.atUser != null && mExpertHelpBean.user.uid != reply.user.uid) {
                    ssb.append(reply.user.nickName).append(replyStr).append(atUserName).append(" : ").append(Html.fromHtml(reply.content));
                    int userStart = 0;
                    int userEnd = userStart + reply.user.nickName.length();
                    // Worked offsets: with nickName "Ann" (3) and target "Bo" (2), the name span
                    // is [0,3) and the target span is [7,9), since " 回复 " is 4 chars. The reply
                    // span runs from 9 to the end of the built text, the Html-rendered content.
                    int atUserStart = userEnd + replyStr.length();
                    int atUserEnd = atUserStart + atUserName.length();
                    int commentEnd = ssb.length();
                    ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c507daf)), userStart, userEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new UserClickSpan(reply.isExpert == 1, reply.user), userStart, userEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c507daf)), atUserStart, atUserEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new UserClickSpan(reply.isExpert == 1, reply.atUser), atUserStart, atUserEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ReviewClickSpan(bean, reply), atUserEnd, commentEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    // After the name, the two-character host label is appended, and an ImageSpan
                    // later draws it as the floor-host flag.
                    ssb.append(reply.user.nickName);
                    String host = "";
                    if (reply.atUser != null) {
                        host = "楼主";
                        ssb.append(" 楼主");
                    }
                    ssb.append(replyStr).append(atUserName).append(" : ").append(Html.fromHtml(reply.content));
                    int userStart = 0;
                    int userEnd = userStart + reply.user.nickName.length();
                    // The +1 skips the space before the host label. For nickName "Ann" and target
                    // "Bo", the label spans [4,6), the reply marker [6,10), the target [10,12),
                    // and the content starts at 12. With no atUser, every later span is empty.
                    int myPostFlagStart = userEnd + 1;
                    int myPostFlagEnd = myPostFlagStart + host.length();
                    int atUserStart = myPostFlagEnd + replyStr.length();
                    int atUserEnd = atUserStart + atUserName.length();
                    // As in the other branch, the reply span runs to the end of the built text.
                    int commentEnd = ssb.length();
                    ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c507daf)), userStart, userEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new UserClickSpan(reply.isExpert == 1, reply.user), userStart, userEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ImageSpan(getContext(), R.drawable.expert_help_floor_host_flag, ImageSpan.ALIGN_BASELINE), myPostFlagStart, myPostFlagEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c507daf)), atUserStart, atUserEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new UserClickSpan(reply.isExpert == 1, reply.atUser), atUserStart, atUserEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ReviewClickSpan(bean, reply), atUserEnd, commentEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                textView.setText(ssb);
                // LinkMovementMethod is what lets the ClickableSpans receive taps.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Makes one name in a reply open that user's space. updateDrawState does not call super, so
     * the link color is not applied either; the color comes from the ForegroundColorSpan set over
     * the same range.
     */
    private class UserClickSpan extends ClickableSpan {

        private UserBean user;

        private boolean isExpert;

        public UserClickSpan(boolean isExpert, UserBean user) {
            this.user = user;
            this.isExpert = isExpert;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            onClickToSpace(isExpert, user);
        }
    }

    /**
     * Routes a tap on a reply's content to setReviewOnclick, together with the answer and the
     * reply it belongs to. The text is drawn without an underline.
     */
    private class ReviewClickSpan extends ClickableSpan {

        private ExpertHelpReviewBean reviewBean;

        private ExpertHelpReviewReplyBean reviewReplyBean;

        public ReviewClickSpan(ExpertHelpReviewBean bean, ExpertHelpReviewReplyBean reviewReplyBean) {
            reviewBean = bean;
            this.reviewReplyBean = reviewReplyBean;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            setReviewOnclick(reviewBean, reviewReplyBean);
        }
    }

    private class PostReviewViewHolder {

        public SimpleDraweeView icon;

        public LevelView level;

        public TextView layer;

        public TextView review;

        public TextView time;

        public TextView more;

        public TextView content;

        public TextView delete;

        public TextView name;

        public ExpandableLayout expandableLayout;

        public TextView location;

        public ImageView floorHostView;

        public ImageView vipView;

        public LinearLayout reviewLayout;

        public PostReviewViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            level = (LevelView) view.findViewById(R.id.level);
            layer = (TextView) view.findViewById(R.id.layer);
            time = (TextView) view.findViewById(R.id.time);
            content = (TextView) view.findViewById(R.id.content);
            review = (TextView) view.findViewById(R.id.review);
            delete = (TextView) view.findViewById(R.id.delete);
            more = (TextView) view.findViewById(R.id.more);
            expandableLayout = (ExpandableLayout) view.findViewById(R.id.expandableLayout);
            location = (TextView) view.findViewById(R.id.location);
            floorHostView = (ImageView) view.findViewById(R.id.floor_host);
            vipView = (ImageView) view.findViewById(R.id.vip_icon);
            reviewLayout = (LinearLayout) view.findViewById(R.id.review_layout);
            // Caps the nickname width at the screen width minus 140dp so the other views in the
            // row stay visible.
            name.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 140));
        }
    }

    /**
     * The input bar's handler, whose target depends on the beans it holds. With none it posts a
     * new answer through reviewHelp. With only an answer it posts a type 1 reply to that answer;
     * with an answer and a reply it posts a type 2 reply carrying that reply's id and author uid.
     * The account is captured when the listener is built.
     */
    private class CustomCommentInputBarListener implements CommentInputBar.CommentInputBarListener {

        private ExpertHelpReviewBean expertHelpReviewBean;

        private ExpertHelpReviewReplyBean expertHelpReviewReplyBean;

        private Account account = getLoginAccount();

        public CustomCommentInputBarListener() {
        }

        public CustomCommentInputBarListener(ExpertHelpReviewBean reviewBean, ExpertHelpReviewReplyBean replyBean) {
            expertHelpReviewBean = reviewBean;
            expertHelpReviewReplyBean = replyBean;
        }

        @Override
        public void onShowInputMethod() {
            findViewById(R.id.input_mask).setVisibility(View.VISIBLE);
        }

        @Override
        public void onInputMessage(final CharSequence msg) {
            // Whitespace-only input is ignored. Text over 500 characters only shows a toast and
            // keeps the bar's current target.
            if (!TextUtils.isEmpty(msg.toString().trim())) {
                if (msg.length() > 500) {
                    ToastUtils.show(getContext(), "输入文字过长");
                } else {
                    if (expertHelpReviewBean != null && expertHelpReviewBean.id > 0) {
                        int type = 1;
                        long atUid = 0;
                        long replyId = 0;
                        if (expertHelpReviewReplyBean != null && expertHelpReviewReplyBean.id > 0) {
                            type = 2;
                            replyId = expertHelpReviewReplyBean.id;
                            atUid = expertHelpReviewReplyBean.user.uid;
                        }
                        FindHelpController.getInstance().replyHelp(account, mHelpId, expertHelpReviewBean.id, type, atUid, replyId, msg.toString(), new Listener<ReviewHelpBean>() {

                            @Override
                            public void onComplete(Controller controller, ReviewHelpBean result, Object... otherResults) {
                                super.onComplete(controller, result, otherResults);
                                // The type is read back from index 2 of the controller's
                                // parameters, which replyHelp filled in.
                                int type = (Integer) controller.getParams()[2];
                                List<ExpertHelpReviewReplyBean> list = expertHelpReviewBean.replyList;
                                if (list == null) {
                                    list = new ArrayList<ExpertHelpReviewReplyBean>();
                                }
                                // The new reply is built locally from the result id and the
                                // current account, so it shows without a reload. Its target is the
                                // replied-to reply's author for type 2 and the answer's author
                                // otherwise. Replies also raise the header's reviewCount.
                                ExpertHelpReviewReplyBean bean = new ExpertHelpReviewReplyBean();
                                bean.id = result.id;
                                bean.user = account.makeUserBean();
                                if (type == 2) {
                                    bean.atUser = expertHelpReviewReplyBean.user;
                                } else {
                                    bean.atUser = expertHelpReviewBean.user;
                                }
                                bean.content = msg.toString();
                                list.add(bean);
                                expertHelpReviewBean.replyCount++;
                                if (mExpertHelpBean != null) {
                                    mExpertHelpBean.reviewCount++;
                                    mReviewNumView.setText(String.valueOf(mExpertHelpBean.reviewCount));
                                }
                                expertHelpReviewBean.replyList = list;
                                mPostReviewAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onFail(Controller controller, ClientException error) {
                                super.onFail(controller, error);
                                ToastUtils.show(getContext(), error.getDetail());
                            }
                        });
                    } else {
                        FindHelpController.getInstance().reviewHelp(account, mHelpId, msg.toString(), new Listener<ReviewHelpBean>() {

                            @Override
                            public void onComplete(Controller controller, ReviewHelpBean result, Object... otherResults) {
                                // A new answer is appended locally only when the loaded list
                                // already holds at least mCount items, that is, when paging has
                                // reached the end. For example, with mCount 45 and 40 loaded, the
                                // list stays unchanged.
                                if (mReviewList.size() >= mCount) {
                                    ExpertHelpReviewBean bean = new ExpertHelpReviewBean();
                                    bean.id = result.id;
                                    bean.user = account.makeUserBean();
                                    bean.content = msg.toString();
                                    bean.reviewTime = System.currentTimeMillis();
                                    bean.type = 1;
                                    bean.cell = result.cell;
                                    bean.replyList = new ArrayList<ExpertHelpReviewReplyBean>();
                                    mReviewList.add(bean);
                                    if (mExpertHelpBean != null) {
                                        mExpertHelpBean.reviewCount++;
                                        mReviewNumView.setText(String.valueOf(mExpertHelpBean.reviewCount));
                                    }
                                    mPostReviewAdapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onFail(Controller controller, ClientException error) {
                                super.onFail(controller, error);
                                ToastUtils.show(getContext(), error.getDetail());
                            }
                        });
                    }
                    // The bar resets as soon as the request is sent, without waiting for the
                    // response, and goes back to the default hint with a fresh listener that posts
                    // new answers.
                    mCommentInputBar.resetInputEditText();
                    mCommentInputBar.setInputEditTextHint("我来回答");
                    mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarListener());
                }
            }
        }

        @Override
        public void onHideInputMethod() {
            mCommentInputBar.resetInputEditText();
            mCommentInputBar.setInputEditTextHint("我来回答");
            mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarListener());
            findViewById(R.id.input_mask).setVisibility(View.GONE);
        }
    }

}
