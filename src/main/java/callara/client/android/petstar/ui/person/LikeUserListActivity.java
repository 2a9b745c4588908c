/*
 * Lists the users who liked a given user's shares, paging through ShareController.getLikeUsers
 * with pull-to-refresh and scroll-triggered loading. The target comes from a "uid" extra or a
 * UserBean extra, and the bean's uid wins when both are given. initData restarts from page cursor
 * 0, loadMoreData reuses the current cursor, and one shared listener fills mUsersBeans, switches
 * the loading, no-data and fail states, and moves the cursor to the result's time value. isLoading
 * is set in onStart and cleared on completion or failure, and it is reported to the load-more
 * attacher. Tapping a row opens its first share; tapping the avatar opens the liker's space.
 */
package callara.client.android.petstar.ui.person;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import callara.client.android.petstar.ui.publicview.LevelView;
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

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class LikeUserListActivity extends PetstarActivity {
	
	private TitleBar mTitleBar;
	private LoadingView mLoadingView;
	private PullToRefreshView mPullToRefreshView;
	private ListView mRecyclerView;
	private LoadMoreView mLoadMoreView;
	private LayoutInflater mLayoutInflater;
	/**
	 * Handle of the latest request. It is cancelled before a restart and in finish.
	 */
	private Controller mLastController;
	private BaseAttacher mLoadMoreAttacher;

	private long mUserId;
	private UserBean mUserBean;

	private final UsersRecyclerAdapter mUsersRecyclerAdapter = new UsersRecyclerAdapter();
	private final List<LikeUserBean> mUsersBeans = new ArrayList<LikeUserBean>();
	/**
	 * Cursor sent with each request: 0 for a fresh load, then the time value of the last result.
	 * The initial 1 is overwritten by initData before the first request.
	 */
	private long mPageNextNo = 1;
	private boolean isLoading;
	private final int mPageSize = 20;
	
	public static void launch(Activity activity, long uid){
		if (activity != null) {
			activity.startActivity(new Intent(activity, LikeUserListActivity.class).putExtra("uid", uid));
		}
	}
	
	public static void launch(Activity activity, UserBean user){
		if (activity != null) {
			activity.startActivity(new Intent(activity, LikeUserListActivity.class).putExtra("user", user));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUserId = getIntent().getLongExtra("uid", -1);
		mUserBean = (UserBean)getIntent().getSerializableExtra("user");
		if(mUserBean != null){
			mUserId = mUserBean.uid;
		}
		// The screen closes only when there is no bean and the uid extra is absent or not
		// positive. A bean is accepted whatever its uid.
		if(mUserId <= 0 && mUserBean == null){
			finish();
		}else{
			mLayoutInflater = LayoutInflater.from(this);

			setContentView(R.layout.activity_like_users);
			initTitleBar();
			mLoadMoreView = new LoadMoreView(getContext());
			mLoadMoreView.setVisibility(View.GONE);
			mLoadingView = (LoadingView) findViewById(R.id.loadingView);
			mRecyclerView = (ListView) findViewById(R.id.users_recycler_view);
			mRecyclerView.setDividerHeight(0);
			// The footer shows the loading or no-more text and starts hidden.
			mRecyclerView.addFooterView(mLoadMoreView);
			mRecyclerView.setAdapter(mUsersRecyclerAdapter);
			mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if(position >= 0 || position < parent.getAdapter().getCount()){
						LikeUserBean userBean = (LikeUserBean)parent.getAdapter().getItem(position);
						// The parent's adapter wraps the list with its footer. For the footer row,
						// getItem gives the footer's data, which is null here, so nothing opens.
						// Rows without shares do nothing either, and only the first share is ever
						// opened.
						if(userBean != null && userBean.shares != null && !userBean.shares.isEmpty()){
							ShareBean share = userBean.shares.get(0);
							if(share != null){
								ShareDetailActivity.launch(getActivity(),share.id);
							}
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
			// hasLoadedAllItems always returns false, so load-more stops only through
			// setLoadMoreEnabled calls in the listener.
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
			// Pull-to-refresh stays off until the first onComplete or onFail turns it on.
			mPullToRefreshView.setEnabled(false);
			initData();
		}
	}

	@Override
	public void finish() {
		super.finish();
		if(mLastController != null){
			mLastController.cancelController();
		}
	}
	
	private void initData(){
		if(mLastController != null){
			mLastController.cancelController();
		}
		// Cursor 0 marks a fresh load. onStart hides the footer, and the cache and complete
		// callbacks clear the list before adding rows.
		mPageNextNo = 0;
		// needCache is true only while nothing is shown, as on the first load or a retry after a
		// failure with an empty list.
		loadData(mUsersBeans.isEmpty());
	}

	private void loadMoreData(){
		loadData(false);
	}

	private void loadData(boolean needCache){
		// Each call replaces mLastController, so only the newest request can be cancelled.
		mLastController = ShareController.getInstance().getLikeUsers(getLoginAccount(), needCache, mUserId, mPageNextNo,mPageSize, mGetLikeUsersListener);
	}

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

	private class UserViewHolder{
		public SimpleDraweeView icon;
		public TextView name;
		public LevelView level;
		public TextView time;
		public SimpleDraweeView img;
		public ImageView videoFlag;

		public UserViewHolder(View view) {
			icon = (SimpleDraweeView) view.findViewById(R.id.icon);
			name = (TextView) view.findViewById(R.id.nickname);
			level = (LevelView) view.findViewById(R.id.level);
			time= (TextView) view.findViewById(R.id.time);
			img = (SimpleDraweeView) view.findViewById(R.id.img);
			videoFlag = (ImageView) view.findViewById(R.id.video_flag);
			// The nickname width is capped at screen width minus 200 dp; for example, a 360 dp
			// wide screen leaves 160 dp.
			name.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 200));
		}
	}

	private class UsersRecyclerAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return mUsersBeans.size();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserViewHolder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.user_like_list_item, null);
				holder = new UserViewHolder(convertView);
				convertView.setTag(holder);
			}else {
				holder = (UserViewHolder)convertView.getTag();
			}
			final LikeUserBean like = mUsersBeans.get(position);
			holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(like.user.icon)));
			holder.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OtherSpaceActivity.launch(getActivity(), like.user.uid, like.user);
				}
			});
			holder.name.setText(like.user.nickName);
			ViewUtils.setRightDrawable(holder.name,like.user.isBoy() ? R.drawable.icon_space_boy
					: R.drawable.icon_space_girl);
			holder.level.setLevel(like.user.level);
			holder.time.setText(TimeUtils.timeFormat(like.createTime));
			// Uses the row's first share, if any; type 1 shows the share url as the
			// thumbnail, type 3 shows the attachment and the video flag. Rows without a share and
			// other types keep whatever the recycled row showed.
			ShareBean share = (like.shares != null && !like.shares.isEmpty()) ? like.shares.get(0) : null;
			if(share != null && share.type == 1){
				if(Helper.useHighImage(getContext())){
					holder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(share.url)));
				} else {
					holder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(share.url)));
				}
				holder.videoFlag.setVisibility(View.GONE);
			}else if(share != null && share.type == 3){
				if(Helper.useHighImage(getContext())){
					holder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(share.attachment)));
				} else {
					holder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(share.attachment)));
				}
				holder.videoFlag.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		@Override
		public LikeUserBean getItem(int position) {
			return mUsersBeans.get(position);
		}

	}

	private Listener<GetLikeUsersBean> mGetLikeUsersListener = new Listener<GetLikeUsersBean>() {
		@Override
		public void onStart(Controller controller) {
			if(getContext() != null) {
				isLoading = true;
				// A cursor above 0 means a later page, so the footer shows its loading text. On a
				// fresh load the footer stays hidden.
				if(mPageNextNo > 0){
					mLoadMoreView.setVisibility(View.VISIBLE);
					mLoadMoreView.loadMoreText();
				}else{
					mLoadMoreView.setVisibility(View.GONE);
				}
			}
		}
		@Override
		public void onCacheComplete(Controller controller, GetLikeUsersBean result, Object... params) {
			if(getContext() != null) {
				// Cached rows replace the list only on a fresh load; otherwise they are appended.
				if(mPageNextNo <= 0){
					mUsersBeans.clear();
					mUsersRecyclerAdapter.notifyDataSetInvalidated();
				}
				if(result.likes != null && !result.likes.isEmpty()){
					mUsersBeans.addAll(result.likes);
					mUsersRecyclerAdapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		public void onCacheFail(Controller controller) {
			// When a fresh load finds no cache, the full-screen loading message is shown.
			if(mPageNextNo <= 0){
				mLoadingView.setLoading("正在载入中,请稍候...");
			}
		}
		@Override
		public void onComplete(Controller controller, GetLikeUsersBean result, Object... params) {
			if(getContext() != null) {
				// Clears when the cursor is 0 or 1, so a fresh load's network result replaces rows
				// the cache callback added. For example, 20 cached rows followed by 20 network
				// rows leave 20 rows, not 40.
				if(mPageNextNo <= 1){
					mUsersBeans.clear();
					mUsersRecyclerAdapter.notifyDataSetInvalidated();
				}
				if(result != null){
					if(result.likes != null && !result.likes.isEmpty()){
						mUsersBeans.addAll(result.likes);
						mUsersRecyclerAdapter.notifyDataSetChanged();
					}
					if(result.likes != null && !result.likes.isEmpty()){
						// Load-more stays on only while fewer rows are held than result.count. For
						// example, 40 held of 45 re-enables and restarts it, while 20 held of 20
						// turns it off. An empty page also turns it off.
						if(mUsersBeans.size() >= result.count){
							mLoadMoreAttacher.setLoadMoreEnabled(false);
						} else {
							mLoadMoreAttacher.setLoadMoreEnabled(true);
							mLoadMoreAttacher.start();
						}
					} else {
						mLoadMoreAttacher.setLoadMoreEnabled(false);
					}
				}
				if(!mUsersBeans.isEmpty()){
					mLoadingView.setLoading(false);
				} else {
					// The empty-state text depends on whether the signed-in user is the one being
					// viewed.
					if(getLoginAccount().getUid() == mUserId){
						mLoadingView.setNoDataVisible("您还没有被赞哦~");
					}else{
						mLoadingView.setNoDataVisible("TA还没有被赞哦~");
					}
				}
				mLoadMoreView.noMoreText();
				mPullToRefreshView.setEnabled(true);
				mPullToRefreshView.setRefreshComplete();
				if(result != null){
					// The next cursor is the result's time value; a null result keeps the old
					// cursor.
					mPageNextNo = result.time;
				}
				isLoading = false;
			}
		}
		@Override
		public void onFail(Controller controller, ClientException error) {
			if(getContext() != null) {
				// With nothing shown, the full-screen error view appears and tapping it reruns
				// initData. Otherwise the error is toasted and the existing rows stay.
				if(mUsersBeans.isEmpty()){
					mLoadingView.setLoadFailVisible(error.getDetail());
					mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
						@Override
						public void onClickFailView() {
							initData();
						}
					});
				}else{
					ToastUtils.show(getContext(), error.getDetail());
				}
				mLoadMoreView.noMoreText();
				mPullToRefreshView.setEnabled(true);
				mPullToRefreshView.setRefreshFail();
				// Load-more is switched back on after a failure. The cursor did not move, so the
				// next scroll retries the same page.
				mLoadMoreAttacher.setLoadMoreEnabled(true);
				isLoading = false;
			}

		}
	};

}
