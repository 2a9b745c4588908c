/*
 * Shows a paged list of the reviews and replies that other users left on the logged-in user's
 * shares, and opens the related share or profile when a row is tapped. onCreate wires the list,
 * footer, pull-to-refresh and scroll-based load-more attacher, then calls initData. initData and
 * loadMoreData both go through loadData, whose listener fills the shared mUserShareReviewBeans
 * list and refreshes the adapter. The mPageNextNo cursor, the isLoading flag and mLastController
 * are shared by the callbacks; refreshing resets the cursor to 0 and cancels any request still
 * running.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.bean.UserShareReviewBean;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetUserShareReviewsBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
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
import callara.client.android.utils.android.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class UserShareReviewsActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private LoadMoreView mLoadMoreView;
    private ListView mListView;
    private LoadingView mLoadingView;
    private PullToRefreshView mPullToRefreshView;
    private LayoutInflater mLayoutInflater;
    /**
     * Built once with the activity and reads mUserShareReviewBeans directly, so every change to
     * that list must be followed by a notify call on this adapter.
     */
    private final ReviewsListAdapter mReviewAdapter = new ReviewsListAdapter();
    private final List<UserShareReviewBean> mUserShareReviewBeans = new ArrayList<>();
    /**
     * Holds the most recent request so that refreshing or finishing can cancel it before its
     * callbacks touch the views.
     */
    private Controller mLastController;
    /**
     * Cursor sent as the page number: 0 means the first page, and after each successful load it
     * becomes the response's time value, so later loads continue from there.
     */
    private long mPageNextNo = 0L;
    private final int mPageSize = 20;
    /**
     * Set in onStart and cleared in onComplete and onFail; the load-more attacher reads it so it
     * does not start a second request while one is in flight.
     */
    private boolean isLoading;
    private BaseAttacher mLoadMoreAttacher;

    /**
     * Does nothing on a null activity, so callers need no null check of their own.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, UserShareReviewsActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_user_share_reviews);
        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();
        // The footer row is created hidden; onStart shows it only for pages after the first, so a
        // first load or refresh shows no footer.
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);

        mListView = (ListView) findViewById(R.id.reviews_list_view);
        mListView.setDividerHeight(0);
        mListView.setCacheColorHint(0);
        mListView.setSelector(new ColorDrawable(0));
        // The footer must be added before setAdapter; the list then wraps mReviewAdapter, which is
        // why the click handler reads items through parent.getAdapter().
        mListView.addFooterView(mLoadMoreView);
        mListView.setAdapter(mReviewAdapter);

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position,
                    long id) {
                if (position < 0 && position >= parent.getAdapter().getCount()) {
                    return;
                }

                // A tap on the footer yields no review bean, and the null check below then skips
                // it.
                UserShareReviewBean userShareReviewBean = (UserShareReviewBean) parent
                        .getAdapter().getItem(position);
                if (userShareReviewBean != null && userShareReviewBean.user != null) {
                    ShareBean shareBean = new ShareBean();
                    shareBean.id = userShareReviewBean.shareId;
                    shareBean.user = userShareReviewBean.user;
                    // Only the share id reaches the detail screen; rows whose user is null open
                    // nothing.
                    ShareDetailActivity.launch(getActivity(), shareBean.id);
                }
            }
        });
        // Opening this screen stores zero as the unread comment count.
        BaseApplication.saveUnReadCommentCount(BaseApplication.app, 0);
        mLoadMoreAttacher = Mugen.with(mListView, new MugenCallbacks() {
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
                // Always false, so the end of the list is never signalled here; onComplete and
                // onFail turn the attacher on or off through setLoadMoreEnabled instead.
                return false;
            }
        });
        mLoadMoreAttacher.setLoadMoreOffset(4);
        // Pull-to-refresh stays off until the first load completes or fails, and both of those
        // callbacks turn it back on.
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
     * Used for the first load, pull-to-refresh and the retry button. The cached copy is asked for
     * only while the list is still empty, which is true on first open. A refresh over existing
     * rows therefore goes straight to the network.
     */
    private void initData() {
        if (mLastController != null) {
            mLastController.cancelController();
        }
        // Resetting the cursor makes the next onComplete clear the old rows before adding the new
        // page, instead of appending.
        mPageNextNo = 0;
        loadData(mUserShareReviewBeans.isEmpty());
    }

    private void loadMoreData() {
        loadData(false);
    }

    /**
     * Passes the current cursor and a fixed page size of 20. The listener is the only place where
     * the list, footer, loading view and attacher change state.
     */
    private void loadData(boolean needCache) {
        mLastController = ShareController.getInstance().getUserShareReviews(getLoginAccount(),
                needCache, mPageNextNo, mPageSize, new Listener<GetUserShareReviewsBean>() {

                    @Override
                    public void onStart(Controller controller) {
                        isLoading = true;

                        // A cursor above 0 means this is a follow-up page, so the footer shows its
                        // loading text; on the first page the footer stays hidden.
                        if (mPageNextNo > 0) {
                            mLoadMoreView.setVisibility(View.VISIBLE);
                            mLoadMoreView.loadMoreText();
                        } else {
                            mLoadMoreView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCacheComplete(Controller controller,
                            GetUserShareReviewsBean result, Object... parameters) {
                        // Cached data can arrive after the screen has gone, so a missing context
                        // ends the callback early.
                        if (getContext() == null) {
                            return;
                        }

                        // On the first page, cached rows replace anything already shown; the
                        // network result later clears and refills the list in onComplete.
                        if (mPageNextNo <= 1) {
                            mUserShareReviewBeans.clear();
                            mReviewAdapter.notifyDataSetInvalidated();
                        }
                        if (result.reviews != null && !result.reviews.isEmpty()) {
                            // 有数据则显示数据
                            mUserShareReviewBeans.addAll(result.reviews);
                            mReviewAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onCacheFail(Controller controller) {
                        // While no page has finished yet, a cache miss shows the loading message
                        // and the screen waits for the network.
                        if (mPageNextNo <= 0) {
                            mLoadingView.setLoading("正在载入中,请稍候...");
                        }
                    }

                    @Override
                    public void onComplete(Controller controller, GetUserShareReviewsBean result,
                            Object... parameters) {
                        // With the cursor still at 0, this is the first page or a refresh, so the
                        // list is emptied before the fresh rows are added; this stops the cached
                        // rows from appearing twice.
                        if (mPageNextNo <= 1) {
                            mUserShareReviewBeans.clear();
                            mReviewAdapter.notifyDataSetInvalidated();
                        }
                        if (result != null) {
                            if (result.reviews != null && !result.reviews.isEmpty()) {
                                // 有数据则显示数据
                                mUserShareReviewBeans.addAll(result.reviews);
                                mReviewAdapter.notifyDataSetChanged();
                            }
                            // Paging stops on an empty page or once the list holds result.count
                            // rows. For example, with a count of 45 and pages of 20, it continues
                            // after 20 and 40 rows and stops at 45.
                            if (result.reviews == null || result.reviews.isEmpty()) {
                                mLoadMoreAttacher.setLoadMoreEnabled(false);
                            } else if (mUserShareReviewBeans.size() >= result.count) {
                                mLoadMoreAttacher.setLoadMoreEnabled(false);
                            } else {
                                mLoadMoreAttacher.setLoadMoreEnabled(true);
                                mLoadMoreAttacher.start();
                            }
                        }
                        // Only an empty list after the network result shows the no-data message;
                        // otherwise the loading overlay is hidden.
                        if (mUserShareReviewBeans.isEmpty()) {
                            mLoadingView.setNoDataVisible("您还没有获得评论，快去发布分享吧");
                        } else {
                            mLoadingView.setLoading(false);
                        }
                        mLoadMoreView.noMoreText();
                        mPullToRefreshView.setEnabled(true);
                        mPullToRefreshView.setRefreshComplete();
                        // The cursor moves only after a non-null result, so the next scroll or
                        // retry continues from the last page that loaded.
                        if (result != null) {
                            mPageNextNo = result.time;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onFail(Controller controller, ClientException exception) {
                        if (getContext() == null) {
                            return;
                        }

                        // With nothing on screen, the failure shows in the loading view, and
                        // tapping it restarts from the first page. With rows already shown, a
                        // toast reports the error and the rows stay.
                        if (mUserShareReviewBeans.isEmpty()) {
                            mLoadingView.setLoadFailVisible(exception.getDetail());
                            mLoadingView
                                    .setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {

                                        @Override
                                        public void onClickFailView() {
                                            initData();
                                        }
                                    });
                        } else {
                            ToastUtils.show(getContext(), exception.getDetail());
                        }

                        mLoadMoreView.noMoreText();
                        mPullToRefreshView.setEnabled(true);
                        mPullToRefreshView.setRefreshFail();
                        // Load-more is turned back on, so scrolling to the end again retries the
                        // same cursor, which was not advanced.
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        isLoading = false;
                    }
                });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        // The back arrow goes through finish(), so it also cancels the request in flight.
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("评论");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            // The back key calls finish() directly and consumes the event, so it takes the same
            // cancel path as the title bar arrow.
            case KeyEvent.KEYCODE_BACK:
                finish();
                ret = true;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    private class ReviewsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mUserShareReviewBeans.size();
        }

        @Override
        public UserShareReviewBean getItem(int position) {
            return mUserShareReviewBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                // Inflated without a parent and given a ViewHolder tag; recycled rows reuse that
                // holder instead of looking up their views again.
                convertView = mLayoutInflater.inflate(R.layout.user_share_review_list_item, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            UserShareReviewBean data = getItem(position);
            final UserBean user = data.user;
            // Avatar, name, city, comment text and gender icon are bound only when the review has
            // a user.
            if (user != null) {
                viewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(user.icon)));
                viewHolder.name.setText(user.nickName);
                viewHolder.location.setText(user.cityName);
                viewHolder.comment.setText(data.content);
                ViewUtils.setRightDrawable(viewHolder.name, user.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
            }
            viewHolder.time.setText(TimeUtils.timeFormat(data.createTime));
            // 1: image share, 3: video share
            if (data.shareType == 1) {
                viewHolder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(data.url)));
                viewHolder.videoFlag.setVisibility(View.GONE);
            } else if (data.shareType == 3) {
                viewHolder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(data.attachment)));
                viewHolder.videoFlag.setVisibility(View.VISIBLE);
            }

            // 1: review, otherwise a reply
            if (data.reviewType == 1) {
                viewHolder.commentName.setText("评论");
                viewHolder.commentName.setTextColor(getResources().getColor(R.color.c507daf));
            } else {
                viewHolder.commentName.setText("回复");
                viewHolder.commentName.setTextColor(getResources().getColor(R.color.c507daf));
            }

            // The avatar and the nickname each open the reviewer's space, with the same null guard
            // on user.
            viewHolder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user != null) {
                        OtherSpaceActivity.launch(getActivity(), user.uid, user);
                    }
                }
            });

            viewHolder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user != null) {
                        OtherSpaceActivity.launch(getActivity(), user.uid, user);
                    }
                }
            });
            return convertView;
        }

        private class ViewHolder {
            public SimpleDraweeView icon;
            public TextView name;
            public TextView time;
            public TextView comment;
            public TextView commentName;
            public TextView location;
            public SimpleDraweeView img;
            public ImageView videoFlag;

            public ViewHolder(View view) {
                icon = (SimpleDraweeView) view.findViewById(R.id.icon);
                name = (TextView) view.findViewById(R.id.nickname);
                time = (TextView) view.findViewById(R.id.time);
                comment = (TextView) view.findViewById(R.id.comment);
                commentName = (TextView) view.findViewById(R.id.comment_name);
                location = (TextView) view.findViewById(R.id.location);
                img = (SimpleDraweeView) view.findViewById(R.id.img);
                videoFlag = (ImageView) view.findViewById(R.id.video_flag);
                // The nickname width is capped at screen width minus 180dp. For example, on a
                // 1080px screen at 3x density that leaves 1080 - 540 = 540px, keeping room for the
                // gender icon and time beside it.
                name.setMaxWidth(ScreenUtils.getScreenWidth(getActivity()) - ScreenUtils.dp2px(getActivity(), 180.0F));
            }
        }
    }
}
