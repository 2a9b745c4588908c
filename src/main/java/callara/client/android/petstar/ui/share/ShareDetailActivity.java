/*
 * Shows one share in a list header above its paged comments, and keeps both in step with the
 * server and with the controller's events. onCreate builds the views, then loadDetail fills
 * mShareBean and the header through refreshHeadView, while loadReviews fills mReviews a page at a
 * time for ReviewsAdapter. Likes, comments and deletions go through ShareController with no
 * success listener that touches the screen; the onEventMainThread handlers then edit mShareBean or
 * mReviews and redraw. The input bar's listener switches between a plain comment and a reply to
 * one user, and each send or hide puts it back to a plain comment.
 */
package callara.client.android.petstar.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.drawee.view.SimpleDraweeView;
import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.bean.IdBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.ShareReviewBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.ShareDelReviewEvent;
import callara.client.android.library.events.ShareLikeEvent;
import callara.client.android.library.events.ShareReviewEvent;
import callara.client.android.library.events.ShareUnLikeEvent;
import callara.client.android.library.http.bean.GetShareReviewsBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.input.CommentInputBar;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.petstar.ui.pet.other.OtherPetSpaceActivity;
import callara.client.android.petstar.ui.publicview.ShareView;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.AndroidUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

/**
 * One share with its comments. Anyone can like it, comment on it or reply to a comment; the author
 * of a comment can delete it, the author of the share can delete the share, others can report it.
 * Comments, deletions and likes come back through the events the controller posts.
 */
public class ShareDetailActivity extends PetstarActivity {

    /**
     * Number of comments asked for per request; together with the server's count it decides
     * whether another page is fetched.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Taken from the intent; a value of zero or below closes the screen in onCreate, and the event
     * handlers compare against it to ignore other shares.
     */
    private long mShareId;
    /**
     * Null until a share is passed in or loaded; every handler that reads it checks for null
     * first, and refreshHeadView needs it set.
     */
    private ShareBean mShareBean;
    /**
     * Backing list for ReviewsAdapter; page 1 replaces it, later pages append, and comment events
     * add or remove single entries.
     */
    private final List<ShareReviewBean> mReviews = new ArrayList<ShareReviewBean>();
    private final ReviewsAdapter mReviewsAdapter = new ReviewsAdapter();
    /**
     * Next page to ask for when the list scrolls near its end; set to one past the page that just
     * loaded.
     */
    private int mPageNo = 1;
    /**
     * True from a comment request's start until it completes or fails, read by the load-more
     * callback so no second page request starts meanwhile.
     */
    private boolean isLoading;

    private LayoutInflater mLayoutInflater;
    private LoadingView mLoadingView;
    private PullToRefreshView mPullToRefreshView;
    private ListView mReviewsListView;
    private LoadMoreView mLoadMoreView;
    private BaseAttacher mLoadMoreAttacher;
    private CommentInputBar mCommentInputBar;
    private View mInputMask;

    private SimpleDraweeView mUserIconView;
    private TextView mUserNameView;
    private TextView mPetNameView;
    private TextView mTimeView;
    private TextView mLocationView;
    private ShareView mShareView;
    private TextView mContentView;
    private TextView mLikeView;
    private TextView mLikesView;
    private TextView mCommentView;

    /**
     * Kept so a new request, or finish, can cancel the one still running before its result lands.
     */
    private Controller mGetDetailController;
    private Controller mGetReviewsController;

    /**
     * Opens the screen without a share at hand, so the header stays empty until the detail loads.
     */
    public static void launch(Activity activity, long shareId) {
        launch(activity, shareId, null);
    }

    /**
     * A share already at hand is shown at once, before its detail arrives.
     */
    public static void launch(Activity activity, long shareId, ShareBean share) {
        if (activity != null) {
            // The share may be null; onCreate then reads a null extra and waits for loadDetail.
            activity.startActivity(new Intent(activity, ShareDetailActivity.class).putExtra("shareId", shareId).putExtra("share", share));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives -1, which the check below turns into an immediate finish.
        mShareId = getIntent().getLongExtra("shareId", -1);
        mShareBean = (ShareBean) getIntent().getSerializableExtra("share");
        if (mShareId <= 0) {
            // Returning before setContentView leaves every view field null, which is why finish,
            // onPause and onKeyDown test them for null.
            finish();
            return;
        }
        setContentView(R.layout.activity_share_detail);
        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mReviewsListView = (ListView) findViewById(R.id.reviews_list_view);
        mReviewsListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The share's own views ride in the list header, so they scroll together with the
        // comments.
        mReviewsListView.addHeaderView(initHeadView());
        mLoadMoreView = new LoadMoreView(getContext());
        // Hidden until a request for page 2 or later starts.
        mLoadMoreView.setVisibility(View.GONE);
        mReviewsListView.addFooterView(mLoadMoreView);
        mReviewsListView.setAdapter(mReviewsAdapter);
        mReviewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's adapter wraps ReviewsAdapter with the header and footer, and their
                // positions don't yield a ShareReviewBean, so the type check skips them.
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof ShareReviewBean) {
                    onClickReview((ShareReviewBean) item);
                }
            }
        });

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setListenerScrollerTarget(mReviewsListView);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads both the detail and page 1; page 1's result clears the old
                // comments.
                loadDetail();
                loadReviews(1);
            }
        });
        mLoadMoreAttacher = Mugen.with(mReviewsListView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                // mPageNo was advanced by the last completed load, e.g. 2 after page 1.
                loadReviews(mPageNo);
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }

            @Override
            public boolean hasLoadedAllItems() {
                // Never reports the end itself; paging stops by disabling the attacher in
                // loadReviews instead.
                return false;
            }
        });
        mLoadMoreAttacher.setLoadMoreOffset(4);

        mInputMask = findViewById(R.id.input_mask);
        mInputMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The mask is shown only while the input method is open; a touch on it closes the
                // bar and is consumed so the list below gets nothing.
                mCommentInputBar.hideAll();
                return true;
            }
        });
        mCommentInputBar = (CommentInputBar) findViewById(R.id.input_bar);
        mCommentInputBar.setMaxLength(500);
        // Starts the bar in plain-comment mode.
        resetInputBar();

        // Subscribes this screen so the onEventMainThread handlers below receive the controller's
        // events.
        registerCommonEventBus();
        if (mShareBean != null) {
            // A share passed by the caller fills the header at once; loadDetail then replaces it.
            refreshHeadView();
        }
        // Both loads start together, and each one cancels only its own earlier request.
        loadDetail();
        loadReviews(1);
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView("详情");
        titleBar.setRightView(R.drawable.icon_title_bar_more);
        titleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionMenu();
            }
        });
    }

    private View initHeadView() {
        View head = mLayoutInflater.inflate(R.layout.share_detail_head, null);
        mUserIconView = (SimpleDraweeView) head.findViewById(R.id.user_icon);
        mUserNameView = (TextView) head.findViewById(R.id.user_name);
        mPetNameView = (TextView) head.findViewById(R.id.pet_name);
        mTimeView = (TextView) head.findViewById(R.id.time);
        mLocationView = (TextView) head.findViewById(R.id.location);
        mShareView = (ShareView) head.findViewById(R.id.video);
        mContentView = (TextView) head.findViewById(R.id.share_content);
        mLikeView = (TextView) head.findViewById(R.id.like_text);
        mLikesView = (TextView) head.findViewById(R.id.likes_text);
        mCommentView = (TextView) head.findViewById(R.id.comment_text);

        mUserIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header can be tapped before any share is loaded, hence the null checks in
                // each click handler.
                if (mShareBean != null && mShareBean.user != null) {
                    OtherSpaceActivity.launch(getActivity(), mShareBean.user.uid, mShareBean.user);
                }
            }
        });
        mPetNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShareBean != null && mShareBean.pet != null) {
                    OtherPetSpaceActivity.launch(getActivity(), mShareBean.pet.id, mShareBean.user, true);
                }
            }
        });
        mLikeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The like state itself changes when ShareLikeEvent / ShareUnLikeEvent come back.
                if (mShareBean != null && !AndroidUtils.isFastDoubleClick()) {
                    // An isLike of 1 means liked; any other value is treated as not liked and
                    // sends a like.
                    if (mShareBean.isLike == 1) {
                        ShareController.getInstance().unlikeShare(getLoginAccount(), mShareBean, null);
                    } else {
                        ShareController.getInstance().likeShare(getLoginAccount(), mShareBean, null);
                    }
                }
            }
        });
        mLikesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no likes there is no list to open.
                if (mShareBean != null && mShareBean.likeNum > 0) {
                    ShareLikesActivity.launch(getActivity(), mShareBean);
                }
            }
        });
        mShareView.setOnShareViewListener(new ShareView.OnShareViewListener() {
            @Override
            public void onClickLike(View v) {
                // A double tap on the picture only likes, as in the feed.
                if (mShareBean != null && mShareBean.isLike != 1) {
                    // The animation plays at once, before the like is confirmed by its event.
                    mShareView.showLikeAnim();
                    ShareController.getInstance().likeShare(getLoginAccount(), mShareBean, null);
                }
            }

            @Override
            public void onClickContent(View v) {
            }
        });
        return head;
    }

    private void refreshHeadView() {
        // Redraws every header view from mShareBean; callers must ensure it is non-null, as it is
        // dereferenced without a check.
        ShareBean share = mShareBean;
        // Without a user the icon and name keep whatever they showed before.
        if (share.user != null) {
            mUserIconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(share.user.icon)));
            mUserNameView.setText(share.user.nickName);
        }
        // A share without a pet shows an empty pet name.
        mPetNameView.setText(share.pet != null ? share.pet.name : "");
        mTimeView.setText(TimeUtils.timeFormat(share.createTime));
        mLocationView.setText(share.address);
        mShareView.changeShareBean(share, true, 0);
        if (!TextUtils.isEmpty(share.content)) {
            mContentView.setText(share.content);
            mContentView.setVisibility(View.VISIBLE);
        } else {
            mContentView.setVisibility(View.GONE);
        }
        // The count appears twice: on the like button and on the text that opens the likers list.
        mLikeView.setText(String.valueOf(share.likeNum));
        ViewUtils.setLeftDrawable(mLikeView, share.isLike == 1 ? R.drawable.share_praise_light : R.drawable.share_praise_grey);
        mLikesView.setText(share.likeNum + "人赞过");
        mCommentView.setText("评论 " + share.reviewNum);
    }

    private void loadDetail() {
        // Only one detail request runs at a time; a refresh or retry cancels the previous one.
        if (mGetDetailController != null) {
            mGetDetailController.cancelController();
        }
        mGetDetailController = ShareController.getInstance().getShareDetail(getLoginAccount(), mShareId, new Listener<ShareBean>() {
            @Override
            public void onCacheComplete(Controller controller, ShareBean result, Object... otherResults) {
                // A cached copy, if any, fills the header before the network answers.
                mShareBean = result;
                refreshHeadView();
            }

            @Override
            public void onCacheFail(Controller controller) {
                // The loading view is used only when the header has nothing in it; with a share
                // already shown, loading runs silently.
                if (mShareBean == null) {
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }

            @Override
            public void onComplete(Controller controller, ShareBean result, Object... otherResults) {
                mShareBean = result;
                refreshHeadView();
                // Clears the loading state set in onCacheFail.
                mLoadingView.setLoading(false);
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                // The full-screen retry view is used only while there is nothing to show.
                if (mShareBean == null) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
                        @Override
                        public void onClickFailView() {
                            // Retries the same request from the failure view.
                            loadDetail();
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        });
    }

    /**
     * Comments are paged by page number; page 1 replaces the list (and may come from the cache).
     */
    private void loadReviews(final int pageNo) {
        if (mGetReviewsController != null) {
            // A new page request cancels the running one, so a refresh can cut off a load-more and
            // the other way round.
            mGetReviewsController.cancelController();
        }
        // The cache is offered only for page 1 while the list is empty, e.g. on opening; a
        // pull-to-refresh with comments already shown goes straight to the server.
        mGetReviewsController = ShareController.getInstance().getShareReviews(getLoginAccount(), pageNo == 1 && mReviews.isEmpty(),
                mShareId, pageNo, PAGE_SIZE, new Listener<GetShareReviewsBean>() {
            @Override
            public void onStart(Controller controller) {
                isLoading = true;
                // The footer shows only when appending; for page 1 it is hidden.
                if (pageNo > 1) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, GetShareReviewsBean result, Object... otherResults) {
                // A cached first page replaces the list; onComplete clears it again when the fresh
                // page 1 arrives.
                if (result.reviews != null) {
                    mReviews.clear();
                    mReviews.addAll(result.reviews);
                    mReviewsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onComplete(Controller controller, GetShareReviewsBean result, Object... otherResults) {
                // Clearing here rather than in onStart keeps the old comments on screen until the
                // new page is in.
                if (pageNo == 1) {
                    mReviews.clear();
                }
                boolean hasPage = result.reviews != null && !result.reviews.isEmpty();
                if (hasPage) {
                    mReviews.addAll(result.reviews);
                }
                mReviewsAdapter.notifyDataSetChanged();
                // Advanced even when the page was empty, though loading is then disabled.
                mPageNo = pageNo + 1;
                // Paging stops on an empty page or once every comment the server counts is loaded.
                if (hasPage && mReviews.size() < result.count) {
                    // For example, with a count of 45 and 20 per page: after page 1 there are 20 <
                    // 45 and after page 2 there are 40 < 45, so loading stays on; page 3 brings 5,
                    // giving 45, and loading stops.
                    mLoadMoreAttacher.setLoadMoreEnabled(true);
                    mLoadMoreAttacher.start();
                } else {
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                }
                // The footer text is reset after every completion, whatever was loaded.
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setRefreshComplete();
                isLoading = false;
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                // On failure mPageNo is left as it was, so the next load-more asks for the same
                // page again.
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setRefreshFail();
                isLoading = false;
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    /**
     * The author of the share may delete it; anyone else may report it.
     */
    private void showActionMenu() {
        if (mShareBean == null) {
            return;
        }
        // Ownership is decided by comparing uids with the logged-in account; a share without a
        // user counts as someone else's.
        final boolean isMine = mShareBean.user != null && mShareBean.user.uid == getLoginAccount().getUid();
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles(isMine ? "删除" : "举报")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // Only one other button exists, so index is not needed.
                        if (isMine) {
                            // ShareDeleteEvent takes the share out of every list before the
                            // request is sent, so the screen closes at once.
                            ShareController.getInstance().deleteShare(getLoginAccount(), mShareBean, null);
                            finish();
                        } else {
                            BusinessControllers.getInstance().reportShare(getLoginAccount(), mShareBean.id, "", new Listener<Boolean>() {
                                @Override
                                public void onComplete(Controller controller, Boolean result, Object... otherResults) {
                                    ToastUtils.show(getContext(), "举报成功");
                                }

                                @Override
                                public void onFail(Controller controller, ClientException error) {
                                    ToastUtils.show(getContext(), error.getDetail());
                                }
                            });
                        }
                    }
                })
                .show();
    }

    /**
     * My own comment can be deleted; another one is answered.
     */
    private void onClickReview(final ShareReviewBean review) {
        // Without a user the comment can be neither owned nor answered, and without the share
        // nothing can be sent, so the tap is ignored.
        if (review.user == null || mShareBean == null) {
            return;
        }
        if (review.user.uid == getLoginAccount().getUid()) {
            ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles("删除")
                    .setCancelableOnTouchOutside(true)
                    .setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            // The list row goes away only when ShareDelReviewEvent arrives.
                            ShareController.getInstance().deleteShareReview(getLoginAccount(), mShareBean, review, null);
                        }
                    })
                    .show();
        } else {
            // Swapping the listener makes the next send a reply to this comment's author; clearing
            // the text drops any half-typed comment.
            mCommentInputBar.setCommentInputBarListener(new ReviewInputBarListener(review.user));
            mCommentInputBar.resetInputEditText();
            mCommentInputBar.setInputEditTextHint("回复：" + review.user.nickName);
            mCommentInputBar.showInputKeyBoard();
        }
    }

    /**
     * Back to a plain comment on the share: empty text, the default hint and a listener with no
     * reply target.
     */
    private void resetInputBar() {
        mCommentInputBar.resetInputEditText();
        mCommentInputBar.setInputEditTextHint("评论");
        mCommentInputBar.setCommentInputBarListener(new ReviewInputBarListener(null));
    }

    /**
     * Sends a comment on the share (type 1), or a reply to a user (type 2) when atUser is set.
     */
    private class ReviewInputBarListener implements CommentInputBar.CommentInputBarListener {

        private final UserBean atUser;

        public ReviewInputBarListener(UserBean atUser) {
            this.atUser = atUser;
        }

        @Override
        public void onInputMessage(CharSequence message) {
            // Blank or whitespace-only input is not sent, but the text that goes out is the
            // untrimmed one.
            if (mShareBean != null && !TextUtils.isEmpty(message.toString().trim())) {
                ShareController.getInstance().reviewShare(getLoginAccount(), mShareBean, atUser == null ? 1 : 2, atUser,
                        message.toString(), new Listener<IdBean>() {
                    @Override
                    public void onFail(Controller controller, ClientException error) {
                        ToastUtils.show(getContext(), error.getDetail());
                    }
                });
            }
            // Runs whether or not anything was sent, so reply mode never lasts beyond one send.
            resetInputBar();
        }

        @Override
        public void onShowInputMethod() {
            // The mask covers the list while typing so a tap outside closes the bar.
            mInputMask.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideInputMethod() {
            // Closing the keyboard also drops reply mode and the typed text.
            resetInputBar();
            mInputMask.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(ShareReviewEvent event) {
        // Events for other shares, or events that arrive before the share is loaded, are ignored.
        if (event.share.id == mShareId && mShareBean != null) {
            // New comments go to the top of the list without a refetch, and the counter in the
            // header follows.
            mReviews.add(0, event.review);
            mReviewsAdapter.notifyDataSetChanged();
            mShareBean.reviewNum++;
            refreshHeadView();
        }
    }

    public void onEventMainThread(ShareDelReviewEvent event) {
        if (event.share.id == mShareId && mShareBean != null) {
            // Removes only the first comment with the matching id, then stops.
            for (Iterator<ShareReviewBean> iter = mReviews.iterator(); iter.hasNext(); ) {
                if (iter.next().id == event.review.id) {
                    iter.remove();
                    break;
                }
            }
            mReviewsAdapter.notifyDataSetChanged();
            // The count still drops when the comment wasn't among the loaded pages, but never
            // below zero, e.g. 0 stays 0.
            mShareBean.reviewNum = Math.max(0, mShareBean.reviewNum - 1);
            refreshHeadView();
        }
    }

    public void onEventMainThread(ShareLikeEvent event) {
        if (event.share.id == mShareId && mShareBean != null) {
            // The like state and count change locally instead of reloading the detail.
            mShareBean.isLike = 1;
            mShareBean.likeNum++;
            refreshHeadView();
        }
    }

    public void onEventMainThread(ShareUnLikeEvent event) {
        if (event.share.id == mShareId && mShareBean != null) {
            mShareBean.isLike = 0;
            // Clamped so an unlike on a count of 0 leaves 0.
            mShareBean.likeNum = Math.max(0, mShareBean.likeNum - 1);
            refreshHeadView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null when onCreate finished early; otherwise any playing video stops when the screen
        // leaves the foreground.
        if (mShareView != null) {
            mShareView.stopPlay();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first goes to the input bar; the activity handles it only if the bar
        // doesn't consume it.
        if (keyCode == KeyEvent.KEYCODE_BACK && mCommentInputBar != null && mCommentInputBar.onBackKeyDown()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // Cancelling here keeps late results from reaching a closing screen.
        if (mGetDetailController != null) {
            mGetDetailController.cancelController();
        }
        if (mGetReviewsController != null) {
            mGetReviewsController.cancelController();
        }
        // The null checks cover the early finish in onCreate, before the bar was found.
        if (mCommentInputBar != null) {
            mCommentInputBar.hideAll();
            mCommentInputBar.release();
        }
        super.finish();
    }

    /**
     * Draws one row per entry in mReviews; the ListView adds the header and footer around it.
     */
    private class ReviewsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mReviews.size();
        }

        @Override
        public ShareReviewBean getItem(int position) {
            return mReviews.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The click listener ignores the id, so a constant is enough.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReviewViewHolder holder;
            // Rows are recycled: a new row gets a ReviewViewHolder stored as its tag, and a reused
            // row reads it back.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.share_detail_review_item, null);
                holder = new ReviewViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ReviewViewHolder) convertView.getTag();
            }
            final ShareReviewBean review = getItem(position);
            if (review.user != null) {
                holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(review.user.icon)));
                holder.name.setText(review.user.nickName);
            }
            // Set on every bind so a recycled icon opens the profile of the comment it now shows.
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (review.user != null) {
                        OtherSpaceActivity.launch(getActivity(), review.user.uid, review.user);
                    }
                }
            });
            holder.time.setText(TimeUtils.timeFormat(review.createTime));
            // A reply shows its target's name before the text; an atUser with a uid of 0 or below
            // counts as no target.
            if (review.atUser != null && review.atUser.uid > 0) {
                holder.content.setText("回复 " + review.atUser.nickName + "：" + review.content);
            } else {
                holder.content.setText(review.content);
            }
            return convertView;
        }
    }

    /**
     * Caches a row's four views so binding skips findViewById.
     */
    private static class ReviewViewHolder {
        public SimpleDraweeView icon;
        public TextView name;
        public TextView time;
        public TextView content;

        public ReviewViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            time = (TextView) view.findViewById(R.id.time);
            content = (TextView) view.findViewById(R.id.content);
        }
    }
}
