/*
 * Shows a paged list of users who liked the signed-in account's shares, fetched through
 * ShareController and shown in a ListView with pull-to-refresh and scroll-triggered load-more.
 * initData resets the time cursor and asks for the first page, using cached data only while the
 * list is still empty; the Mugen attacher calls loadMoreData near the list end, which asks for the
 * next page from the current cursor. Every result lands in the listener built by loadData, which
 * fills mLikeUserBeans, updates the loading, footer and refresh views, stores the returned time as
 * the next cursor and clears isLoading. LikesListAdapter draws each entry with a single-share or
 * multi-share row, and the multi row hosts a horizontal list fed by ImageRecyclerAdapter.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import callara.client.android.library.bean.LikeUserBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetLikeUsersBean;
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
import callara.client.android.utils.Helper;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.ScreenUtils;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class UserShareLikesActivity extends PetstarActivity {

    /**
     * Shared by both adapters for inflating rows; assigned in onCreate before the adapter is
     * attached to the list.
     */
    private LayoutInflater mLayoutInflater;

    private ListView mListView;
    private PullToRefreshView mPullToRefreshView;
    private LoadingView mLoadingView;
    private LoadMoreView mLoadMoreView;
    private BaseAttacher mLoadMoreAttacher;

    private TitleBar mTitleBar;

    /**
     * Reads mLikeUserBeans directly, so every change to that list is followed by a notify call on
     * the adapter.
     */
    private final LikesListAdapter mLikeAdapter = new LikesListAdapter();
    private final List<LikeUserBean> mLikeUserBeans = new ArrayList<LikeUserBean>();

    /**
     * Handle of the most recent request from loadData; it is cancelled before a reset in initData
     * and when the activity finishes.
     */
    private Controller mLastController;

    // Paging cursor: the time value returned with the previous page, 0 for the first page
    private long mPageNextNo = 0L;
    /**
     * Sent with every request; whether load-more stays on is decided from result.count, not from
     * this size.
     */
    private final int mPageSize = 20;
    /**
     * Set in onStart and cleared in onComplete or onFail, and reported to Mugen through
     * isLoading() while a page request is running.
     */
    private boolean isLoading;

    /**
     * A null context is ignored; the intent carries no extras because the screen loads everything
     * for the logged-in account itself.
     */
    public static void launch(Activity context) {
        if (context != null) {
            Intent intent = new Intent(context, UserShareLikesActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_user_share_likes);
        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();

        // The footer is built in code and stays hidden until a follow-up page starts loading.
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mListView = (ListView) findViewById(R.id.likes_list_view);
        // Zero divider, transparent cache hint and a transparent selector keep rows free of the
        // default list styling.
        mListView.setDividerHeight(0);
        mListView.setCacheColorHint(0);
        mListView.setSelector(new ColorDrawable(0));
        mListView.addFooterView(mLoadMoreView);
        mListView.setAdapter(mLikeAdapter);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });
        // Tapping a row opens the liker's personal space; entries without a user are ignored.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 || position < parent.getAdapter().getCount()) {
                    LikeUserBean likeUserBean = (LikeUserBean) parent.getAdapter().getItem(position);
                    if (likeUserBean != null && likeUserBean.user != null) {
                        OtherSpaceActivity.launch(getActivity(), likeUserBean.user.uid, likeUserBean.user);
                    }
                }
            }
        });

        // Opening this screen resets the stored unread-like count to zero.
        BaseApplication.saveUnReadLikeCount(BaseApplication.app, 0);
        // hasLoadedAllItems always answers false, so load-more is switched off only through
        // setLoadMoreEnabled in onComplete.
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
                return false;
            }
        });
        mLoadMoreAttacher.setLoadMoreOffset(4);
        // Pull-to-refresh stays off until the first request ends; onComplete and onFail both
        // switch it back on.
        mPullToRefreshView.setEnabled(false);
        initData();
    }

    /**
     * Both the back key and the title-bar back button end up here, so the pending request is
     * cancelled on every way out.
     */
    @Override
    public void finish() {
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    /**
     * Example: with rows shown and the cursor at some time T, a refresh sets the cursor to 0 and
     * calls loadData(false), skipping the cache; only the very first load, with an empty list,
     * asks for cached data.
     */
    private void initData() {
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mPageNextNo = 0;
        loadData(mLikeUserBeans.isEmpty());
    }

    /**
     * Continues from the cursor stored by the previous onComplete and never asks for cached data.
     */
    private void loadMoreData() {
        loadData(false);
    }

    /**
     * Each call replaces mLastController; loadMoreData does not cancel a request that is still
     * running.
     */
    private void loadData(boolean needCache) {
        mLastController = ShareController.getInstance().userLikesMessage(getLoginAccount(), needCache, mPageNextNo, mPageSize, new Listener<GetLikeUsersBean>() {
            @Override
            public void onStart(Controller controller) {
                // Returns early once the activity has no context, leaving isLoading unchanged.
                if (getContext() == null) {
                    return;
                }
                isLoading = true;
                // A cursor above 0 marks a follow-up page, shown by the footer's loading text; a
                // first page hides the footer and relies on the loading view.
                if (mPageNextNo > 0) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, GetLikeUsersBean result, Object... params) {
                if (getContext() == null) {
                    return;
                }
                // A cursor of 0 or 1 counts as a first page, so cached rows replace the list
                // instead of being appended.
                if (mPageNextNo <= 1) {
                    mLikeUserBeans.clear();
                    mLikeAdapter.notifyDataSetInvalidated();
                }

                if (result.likes != null && !result.likes.isEmpty()) {
                    mLikeUserBeans.addAll(result.likes);
                    mLikeAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                // Only a first page without cache shows the full-screen loading message; later
                // pages rely on the footer.
                if (mPageNextNo <= 0) {
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }

            @Override
            public void onComplete(Controller controller, GetLikeUsersBean result, Object... params) {
                // On a first page the network rows replace anything the cache callback already
                // added: if the cache gave 5 rows and the network 20, the list ends with 20, not
                // 25.
                if (mPageNextNo <= 1) {
                    mLikeUserBeans.clear();
                    mLikeAdapter.notifyDataSetInvalidated();
                }

                if (result != null) {
                    if (result.likes != null && !result.likes.isEmpty()) {
                        mLikeUserBeans.addAll(result.likes);
                        mLikeAdapter.notifyDataSetChanged();
                    }

                    // Example with result.count 45 and page size 20: after page one 20 < 45 keeps
                    // load-more on, after page two 40 < 45 keeps it on, and page three adds 5 so
                    // 45 >= 45 turns it off. An empty page also turns it off.
                    if (result.likes == null || result.likes.isEmpty()) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        if (mLikeUserBeans.size() >= result.count) {
                            mLoadMoreAttacher.setLoadMoreEnabled(false);
                        } else {
                            mLoadMoreAttacher.setLoadMoreEnabled(true);
                            mLoadMoreAttacher.start();
                        }
                    }
                }

                // An empty list after loading shows the no-data message instead of a blank screen.
                if (!mLikeUserBeans.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("您还没有收到点赞，快去发布分享吧");
                }
                // The footer switches to its end text after every completed request; onStart of a
                // later page switches it back to loading text.
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setEnabled(true);
                mPullToRefreshView.setRefreshComplete();
                // The cursor moves only when a result arrived; with a null result it stays, so the
                // next load asks for the same page again.
                if (result != null) {
                    mPageNextNo = result.time;
                }
                isLoading = false;
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                if (getContext() == null) {
                    return;
                }
                // With nothing on screen the failure fills the loading view and a tap on it reruns
                // initData; with rows already shown only a toast appears and the rows stay.
                if (mLikeUserBeans.isEmpty()) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
                        @Override
                        public void onClickFailView() {
                            initData();
                        }
                    });
                } else {
                    ToastUtils.show(UserShareLikesActivity.this.getContext(), error.getDetail());
                }
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setEnabled(true);
                mPullToRefreshView.setRefreshFail();
                // onFail leaves the cursor untouched, so re-enabling load-more lets further
                // scrolling retry the same page.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                isLoading = false;
            }
        });
    }

    /**
     * The title bar shows a back arrow and no right view; the back arrow calls finish.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("赞");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The back key is always consumed and sent through finish so the pending request is cancelled;
     * other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    /**
     * Two row layouts, picked by getItemViewType: a single-share row and a multi-share row with a
     * horizontal thumbnail list.
     */
    private class LikesListAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return mLikeUserBeans.size();
        }

        @Override
        public LikeUserBean getItem(int position) {
            return mLikeUserBeans.get(position);
        }

        /**
         * Every row reports id 0.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * The list hands back a recycled view only for the same view type, so the holder in its
         * tag matches the layout inflated for that type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder viewHolder = null;
            if (convertView == null) {
                if (type == 0) {
                    convertView = mLayoutInflater.inflate(R.layout.user_share_like_list_item_single, null);
                    viewHolder = new SingleViewHolder(convertView);
                    convertView.setTag(viewHolder);
                } else if (type == 1) {
                    convertView = mLayoutInflater.inflate(R.layout.user_share_like_list_item_multi, null);
                    viewHolder = new MultiViewHolder(convertView);
                    convertView.setTag(viewHolder);
                }
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            LikeUserBean likeUserBean = mLikeUserBeans.get(position);
            final UserBean user = likeUserBean.user;
            if (user != null) {
                // The avatar is loaded at the S100 size and tapping it opens the same personal
                // space as tapping the row.
                viewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(user.icon)));
                viewHolder.icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OtherSpaceActivity.launch(getActivity(), user.uid, user);
                    }
                });
                viewHolder.name.setText(user.nickName);
                viewHolder.location.setText(user.cityName);
                // The drawable beside the nickname is the boy icon when isBoy() is true and the
                // girl icon otherwise.
                ViewUtils.setRightDrawable(viewHolder.name, user.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
            }
            // The like time is set on every row, whether or not a user is attached.
            viewHolder.time.setText(TimeUtils.timeFormat(likeUserBean.createTime));

            final List<ShareBean> shares = likeUserBean.shares;
            // With no shares, the single layout clears the image and tap that a recycled row kept.
            if (shares != null && !shares.isEmpty()) {
                // getItemViewType gives type 0 only for at most one share, so a single holder that
                // reaches here always has exactly one share.
                if (viewHolder instanceof SingleViewHolder) {
                    final ShareBean share = shares.get(0);
                    SingleViewHolder holder = (SingleViewHolder) viewHolder;
                    // type 1: image share, type 3: video share
                    if (share.type == 1) {
                        // The user's high-image setting chooses between the S200 and S150
                        // thumbnail sizes.
                        if (Helper.useHighImage(UserShareLikesActivity.this.getContext())) {
                            holder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(share.url)));
                        } else {
                            holder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(share.url)));
                        }
                        holder.videoFlag.setVisibility(View.GONE);
                    } else if (share.type == 3) {
                        if (Helper.useHighImage(UserShareLikesActivity.this.getContext())) {
                            holder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(share.attachment)));
                        } else {
                            holder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(share.attachment)));
                        }
                        holder.videoFlag.setVisibility(View.VISIBLE);
                    }
                    // Tapping the thumbnail opens the detail page of that share by its id.
                    holder.img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ShareDetailActivity.launch(getActivity(), share.id);
                        }
                    });
                } else if (viewHolder instanceof MultiViewHolder) {
                    MultiViewHolder holder = (MultiViewHolder) viewHolder;
                    // A fresh adapter is set on every bind so a recycled row never shows the
                    // previous entry's shares.
                    holder.twoWayView.setAdapter(new ImageRecyclerAdapter(shares));
                    // The text includes the number of shares, for example 3 for an entry with
                    // three shares.
                    holder.likeContent.setText("赞了你" + shares.size() + "张图片");
                }
            } else if (viewHolder instanceof SingleViewHolder) {
                SingleViewHolder holder = (SingleViewHolder) viewHolder;
                holder.img.setImageURI((Uri) null);
                holder.img.setOnClickListener(null);
                holder.videoFlag.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Example: a null list or one share gives 0 (single row), two or more give 1 (multi row);
         * the result must stay within 0 to getViewTypeCount() minus 1.
         */
        @Override
        public int getItemViewType(int position) {
            LikeUserBean likeUserBean = mLikeUserBeans.get(position);
            if (likeUserBean.shares == null || likeUserBean.shares.size() <= 1) {
                return 0;
            }
            return 1;
        }

        /**
         * Views common to both row layouts: avatar, nickname, time and city.
         */
        private class ViewHolder {
            public SimpleDraweeView icon;
            public TextView name;
            public TextView time;
            public TextView location;

            public ViewHolder(View convertView) {
                icon = (SimpleDraweeView) convertView.findViewById(R.id.icon);
                name = (TextView) convertView.findViewById(R.id.nickname);
                time = (TextView) convertView.findViewById(R.id.time);
                location = (TextView) convertView.findViewById(R.id.location);
                // Limits the nickname to the screen width minus 180dp converted to pixels, keeping
                // room for the gender icon and the other parts of the row.
                name.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 180));
            }
        }

        private class SingleViewHolder extends ViewHolder {
            public SimpleDraweeView img;
            public ImageView videoFlag;

            public SingleViewHolder(View convertView) {
                super(convertView);
                img = (SimpleDraweeView) convertView.findViewById(R.id.img);
                videoFlag = (ImageView) convertView.findViewById(R.id.video_flag);
            }
        }

        private class MultiViewHolder extends ViewHolder {
            public HListView twoWayView;
            public TextView likeContent;

            public MultiViewHolder(View convertView) {
                super(convertView);
                twoWayView = (HListView) convertView.findViewById(R.id.shares_recycler_view);
                likeContent = (TextView) convertView.findViewById(R.id.like_content);
                // Puts a 10dp gap between thumbnails in the horizontal list.
                twoWayView.setDividerWidth(ScreenUtils.dp2px(getContext(), 10));
            }
        }
    }

    /**
     * Holds the thumbnail and video badge of one item in the horizontal share list, kept in the
     * item view's tag for reuse.
     */
    public class ImageViewHolder {
        public SimpleDraweeView img;
        public ImageView videoFlag;

        public ImageViewHolder(View convertView) {
            img = (SimpleDraweeView) convertView.findViewById(R.id.img);
            videoFlag = (ImageView) convertView.findViewById(R.id.video_flag);
        }
    }

    /**
     * Feeds one entry's shares to the horizontal list, drawing each thumbnail with the same size,
     * type and click rules as the single-share row.
     */
    private class ImageRecyclerAdapter extends BaseAdapter {
        private List<ShareBean> shares;

        public ImageRecyclerAdapter(List<ShareBean> shares) {
            this.shares = shares;
        }

        @Override
        public int getCount() {
            return shares.size();
        }

        /**
         * Always null; rows bind straight from the shares list by position.
         */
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
            ImageViewHolder holder = null;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.user_share_likes_list_item_share_item, null);
                holder = new ImageViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }
            final ShareBean share = shares.get(position);
            // Type 1 uses url and hides the badge, type 3 uses attachment and shows it, matching
            // the single-share row.
            if (share.type == 1) {
                if (Helper.useHighImage(UserShareLikesActivity.this.getContext())) {
                    holder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(share.url)));
                } else {
                    holder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(share.url)));
                }
                holder.videoFlag.setVisibility(View.GONE);
            } else if (share.type == 3) {
                if (Helper.useHighImage(UserShareLikesActivity.this.getContext())) {
                    holder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(share.attachment)));
                } else {
                    holder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(share.attachment)));
                }
                holder.videoFlag.setVisibility(View.VISIBLE);
            }
            // Each thumbnail opens the detail page of its own share.
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareDetailActivity.launch(getActivity(), share.id);
                }
            });
            return convertView;
        }

    }
}
