/*
 * Shows the signed-in user's favourites as a paged, pull-to-refresh list, opens an item's detail
 * screen on tap and lets the user delete favourites in an edit mode. Data flows through loadData,
 * whose listener fills mCollectBeans first from a cached result and then from the network result,
 * and FavoritesRecyclerAdapter renders that list. mPageNextNo is shared by both paths and is read
 * when a result arrives, so it must not change while a request runs. Edit mode, select-all and
 * delete share mDeleteCollectBeans as the current selection. Add and delete events from elsewhere
 * reload the list from the first page.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.bean.CollectBean;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.NewsInfoBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AddCollectEvent;
import callara.client.android.library.events.DeleteCollectEvent;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.library.http.bean.GetMyCollectsBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpDetailActivity;
import callara.client.android.petstar.ui.find.news.MultipageNewsActivity;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class MyFavoritesActivity extends PetstarActivity {
	
	/**
	 * Static, so it outlives this screen: a delete sets it false, and the next screen opened
	 * before a network load completes then skips the cached copy, which would still hold the
	 * deleted rows.
	 */
	private static boolean sIsNeedCache = true;
	
    private LayoutInflater mLayoutInflater;
    private TitleBar mTitleBar;
    private LoadingView mLoadingView;
    private PullToRefreshView mPullToRefreshView;
    private ListView mRecyclerView;
    private Button mDeleteButton;
    private LoadMoreView mLoadMoreView;
    private BaseAttacher mLoadMoreAttacher;
    private View mToolbar;
    private ImageView mAllCheckbox;
    
    private final FavoritesRecyclerAdapter mFavoritesRecyclerAdapter = new FavoritesRecyclerAdapter();
    private final List<CollectBean> mCollectBeans = new ArrayList<CollectBean>();
    /**
     * Favourites ticked for deletion in edit mode, filled by the row checkboxes or by select-all
     * and read by the delete button.
     */
    private final List<CollectBean> mDeleteCollectBeans = new ArrayList<CollectBean>();
    /**
     * Holds the user's own ticks while select-all is on, so that turning select-all off can put
     * them back.
     */
    private final List<CollectBean> mDeleteCollectTmpBeans = new ArrayList<CollectBean>();
    /**
     * Page number for the next request. initData sets it to 0, and each completed load adds one,
     * so it reads 1 once the first page is shown.
     */
    private long mPageNextNo = 1;
    private final int mPageSize = 20;
    private Controller mLastController;
    
    /**
     * Read by the load-more attacher so it does not start a second load while one is running.
     */
    private boolean isLoading;
    /**
     * Whether select-all is on, which picks the branch the select-all click takes.
     */
    private boolean isChecked;

    /**
     * A null activity is ignored rather than throwing.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, MyFavoritesActivity.class);
            activity.startActivity(intent);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favorites);

        mLayoutInflater = LayoutInflater.from(this);
        
        initTitleBar();
        
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);

        mToolbar = findViewById(R.id.toolbar);
        mAllCheckbox = (ImageView) findViewById(R.id.all_check_view);
        mDeleteButton = (Button) findViewById(R.id.delete);
        findViewById(R.id.all_check_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Turning select-all off restores the saved ticks. Turning it on saves them first.
				// For example, with two rows ticked, the first tap selects every loaded row and
				// the second tap leaves just those two again.
				if(isChecked){
					mDeleteCollectBeans.clear();
					mDeleteCollectBeans.addAll(mDeleteCollectTmpBeans);
					mDeleteCollectTmpBeans.clear();
					mAllCheckbox.setBackgroundResource(R.drawable.icon_check_hook_grey);
				}else{
					mDeleteCollectTmpBeans.clear();
					mDeleteCollectTmpBeans.addAll(mDeleteCollectBeans);
					mDeleteCollectBeans.clear();
					mDeleteCollectBeans.addAll(mCollectBeans);
					mAllCheckbox.setBackgroundResource(R.drawable.icon_check_hook_light);
				}
				isChecked = !isChecked;
				mFavoritesRecyclerAdapter.notifyDataSetChanged();
			}
		});
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mLastController != null){
					mLastController.cancelController();
					mLastController = null;
				}
				// The request gets a copy because the selection list is cleared a few lines below.
				// No listener is passed, so the rows are removed locally at once, whatever the
				// server answers.
				mLastController = UserController.getInstance().cancelCollects(getLoginAccount(), new ArrayList<CollectBean>(mDeleteCollectBeans), null);
				// Makes the next open of this screen ask the server instead of showing a cache
				// that may still hold the deleted rows.
				sIsNeedCache = false;
				for (CollectBean bean : mDeleteCollectBeans) {
					mCollectBeans.remove(bean);
				}
				mDeleteCollectBeans.clear();
				mFavoritesRecyclerAdapter.isEditMode = false;
				mPullToRefreshView.setEnabled(true);
				mFavoritesRecyclerAdapter.notifyDataSetChanged();
				mToolbar.setVisibility(View.GONE);
				
				// Hides the edit button if the delete emptied the list.
				initTitleRight();
			}
		});
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        // A pull reloads from the first page without the cache.
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData(false);
            }
        });
        mRecyclerView = (ListView) findViewById(R.id.favorites_recycler_view);
        mRecyclerView.setDividerHeight(0);
        mRecyclerView.addFooterView(mLoadMoreView);
        mRecyclerView.setAdapter(mFavoritesRecyclerAdapter);
        
        registerCommonEventBus();
        
        // Taps open a detail screen only outside edit mode. In edit mode a tap does nothing here,
        // and selection goes through the row checkbox.
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!mFavoritesRecyclerAdapter.isEditMode
						&& (position >= 0 || position < parent.getAdapter().getCount())) {
					CollectBean bean = (CollectBean) parent.getAdapter().getItem(position);
					if(bean != null){
						// type 1: expert help, type 4: news
						if(bean.type == 1){
							ExpertHelpBean data = bean.getExpertHelpBean();
							if(data != null){
								ExpertHelpDetailActivity.launch(getActivity(), data.id);
							}
						}else if(bean.type == 4){
							NewsInfoBean data = bean.getNewsInfoBean();
							if(data != null){
								// showType 1 opens the news page's URL in a web view, and 2 opens
								// the multi-page news screen. Other values do nothing.
								if(data.showType == 1){//直接跳转H5
									PublicWebViewActivity.launch(getActivity(), data.htmlUrl, data.title);
								}else if(data.showType == 2){//跳转多图文详情
									MultipageNewsActivity.launch(getActivity(), data.newsId);
								}
							}
						}
					}
				}
			}
		});
        
        // The attacher calls loadMoreData as the list scrolls near its end. Because
        // hasLoadedAllItems always answers false, the end of the list is signalled only by
        // setLoadMoreEnabled in the load listener.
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
        // Pull-to-refresh stays off until the first load completes or fails, so a pull cannot race
        // the initial request.
        mPullToRefreshView.setEnabled(false);
        
        initData(sIsNeedCache);
    }
	
	/**
	 * Cancels the last request started here when the screen closes, so its listener does not
	 * update views that are going away.
	 */
	@Override
	public void finish() {
		super.finish();
		if(mLastController != null){
			mLastController.cancelController();
		}
	}

    /**
     * Page 0 makes onStart hide the load-more footer and makes onCacheFail show the full-screen
     * loading view, which later pages never do.
     */
    private void initData(boolean needCache) {
        mPageNextNo = 0;
        loadData(needCache);
    }

    /**
     * 加载更多
     */
    private void loadMoreData() {
       // Favourites removed here have left the server's list too, which shifts its pages. Past
       // the first page, the next page is the one holding the row after the last shown, and
       // onComplete skips the rows before it.
       if (mPageNextNo > 1) {
           mPageNextNo = mCollectBeans.size() / mPageSize + 1;
       }
       loadData(false);
    }
    
    /**
     * Each call replaces mLastController, so only the newest request can be cancelled by finish or
     * by the delete button.
     */
    private void loadData(boolean needCache) {
        mLastController = UserController.getInstance().getMyCollectList(getLoginAccount(), needCache, mPageNextNo, mPageSize, new Listener<GetMyCollectsBean>() {

            @Override
            public void onStart(Controller controller) {
                isLoading = true;
                // Only loads after the first show the footer spinner. A first load shows either
                // the cached rows or the full-screen loading view instead.
                if (mPageNextNo > 0) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, GetMyCollectsBean result, Object... otherResults) {
                if (getContext() != null) {
	                // Page numbers 0 and 1 both count as the first page, so their results replace
	                // the list instead of adding to it.
	                if (mPageNextNo <= 1) {
	                    mCollectBeans.clear();
	                    mFavoritesRecyclerAdapter.notifyDataSetInvalidated();
	                }
	                
	                // Cached rows are added whole, with none of the offset skipping that
	                // onComplete applies.
	                if (result.collectList != null && !result.collectList.isEmpty()) {
	                    mCollectBeans.addAll(result.collectList);
	                    mFavoritesRecyclerAdapter.notifyDataSetChanged();
	                }
                
	                initTitleRight();
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
            	// Without a cache, the full-screen loading view shows only on the first load,
            	// because later pages already have rows on screen.
            	if(mPageNextNo <= 0){
            		mLoadingView.setLoading("正在载入中,请稍候...");
            	}
            }

            @Override
            public void onComplete(Controller controller, GetMyCollectsBean result, Object... otherResults) {
            	if (getContext() != null) {
            		// A completed network load means the cache is current again.
            		sIsNeedCache = true;
	                if (mPageNextNo <= 1) {
	                    mCollectBeans.clear();
	                    mFavoritesRecyclerAdapter.notifyDataSetInvalidated();
	                }
	
	                if(result != null){
		                if (result.collectList != null && !result.collectList.isEmpty()) {
		                	// Skips rows of this page that are already shown. With 37 rows shown,
		                	// loadMoreData asks for page 37 / 20 + 1 = 2, and 37 % 20 = 17 rows
		                	// are dropped, so only the 18th row onward is added. After a reset the
		                	// list is empty, so nothing is skipped.
		                	mCollectBeans.addAll(result.collectList.subList(Math.min(mCollectBeans.size() % mPageSize, result.collectList.size()), result.collectList.size()));
		                    mFavoritesRecyclerAdapter.notifyDataSetChanged();
		                }
		                
		                // Load-more stops on an empty page or once the shown rows reach the total
		                // count the server reports. Otherwise it is re-armed and started for the
		                // next page.
		                if(result.collectList == null || result.collectList.isEmpty()){
		                    mLoadMoreAttacher.setLoadMoreEnabled(false);
		                }else{
			                if(mCollectBeans.size() >= result.count){
			                    mLoadMoreAttacher.setLoadMoreEnabled(false);
			                }else{
			                	mLoadMoreAttacher.setLoadMoreEnabled(true);
			                    mLoadMoreAttacher.start();
			                }
		                }
	                }
	
	
	                if (!mCollectBeans.isEmpty()) {
	                	mLoadingView.setLoading(false);
	                } else {
	                    mLoadingView.setNoDataVisible("您还没有收藏哦~");
	                }
	                mLoadMoreView.noMoreText();
	
	                mPullToRefreshView.setEnabled(true);
	                mPullToRefreshView.setRefreshComplete();
	                // Moves to the next page only after a completed load, so a failed load retries
	                // the same page.
	                mPageNextNo++;
	                isLoading = false;
	                
	                initTitleRight();
            	}
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
            	if (getContext() != null) {
	                // With nothing on screen, the error fills the page with a retry that reloads
	                // from the first page. With rows already shown, a toast is enough.
	                if(mCollectBeans.isEmpty()){
	                	mLoadingView.setLoadFailVisible(error.getDetail());
	                	mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
							
							@Override
							public void onClickFailView() {
								initData(false);
							}
						});
	                }else{
	                	ToastUtils.show(getContext(), error.getDetail());
	                }
	                mLoadMoreView.noMoreText();
	                mPullToRefreshView.setEnabled(true);
	                mPullToRefreshView.setRefreshFail();
	                // Left on after a failure so scrolling to the end tries the same page again.
	                mLoadMoreAttacher.setLoadMoreEnabled(true);
	                isLoading = false;
            	}
            }
        });
    }
    
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);

        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("我的收藏");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    /**
     * The edit button exists only while there are rows to edit. An analytics event is posted each
     * time it is shown, which happens after every load and every delete that leaves rows.
     */
    private void initTitleRight(){
    	if (!mCollectBeans.isEmpty()) {
    		mTitleBar.setRightView("编辑");
    		mTitleBar.setRightViewOnClickListener(mEditOnClickListener);
    		EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "favorite_edit"));
    	} else {
    		mTitleBar.setRightViewIsGone();
    		mTitleBar.setRightViewOnClickListener(null);
    	}
    }


    /**
     * Holds the views shared by both row layouts. The title field shows the favourite's user
     * nickname and the content field the item's title.
     */
    private class ViewHolder {

        public SimpleDraweeView icon;
        public CheckBox checkBox;
        public TextView title;
        public TextView content;
        public TextView time;

        public ViewHolder(View view) {

            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            checkBox = (CheckBox) view.findViewById(R.id.check);
            title = (TextView) view.findViewById(R.id.title);
            content = (TextView) view.findViewById(R.id.content);
            time = (TextView) view.findViewById(R.id.time);
        }
    }

    private class ExpertHelpFacoriteViewHolder extends ViewHolder {

        public ExpertHelpFacoriteViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Adds the picture that only news rows carry.
     */
    private class NewsFacoriteViewHolder extends ViewHolder {

        public SimpleDraweeView image;

        public NewsFacoriteViewHolder(View view) {
            super(view);

            image = (SimpleDraweeView) view.findViewById(R.id.image);
        }
    }

    /**
     * Renders mCollectBeans directly, so every change to that list must be followed by a notify
     * call here. isEditMode decides whether rows show a checkbox or the user icon.
     */
    private class FavoritesRecyclerAdapter extends BaseAdapter {
    	public boolean isEditMode = false;
    	
        @Override
        public int getViewTypeCount() {
            // Row types are the favourite's type minus one, so type 1 maps to view type 0 and type
            // 4 to view type 3. Four slots cover types 1 to 4.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            return mCollectBeans.get(position).type - 1;
        }

        @Override
        public int getCount() {
            return mCollectBeans.size();
        }

        @Override
        public CollectBean getItem(int position) {
            return mCollectBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int viewType = getItemViewType(position);
            ViewHolder holder = null;
            // A recycled view comes from the same view type, so its tag already holds the matching
            // holder subclass.
            if (convertView == null) {
                if (viewType == 0) {
                    convertView = mLayoutInflater.inflate(R.layout.my_facorite_list_item_expert_help, null);
                    holder = new ExpertHelpFacoriteViewHolder(convertView);
                } else if (viewType == 3) {
                    convertView = mLayoutInflater.inflate(R.layout.my_facorite_list_item_news, null);
                    holder = new NewsFacoriteViewHolder(convertView);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final CollectBean bean = getItem(position);

            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(bean.user.icon)));
            holder.time.setText(TimeUtils.timeFormat(bean.createTime));
            // The old listener is removed before setChecked, because a recycled checkbox still
            // carries the listener of its previous row. Without this, showing a row would add or
            // remove the wrong favourite.
            holder.checkBox.setOnCheckedChangeListener(null);
            if (isEditMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.INVISIBLE);
                // The tick is rebuilt from the selection list on every bind, so ticks follow the
                // favourites rather than the recycled views.
                if(mDeleteCollectBeans.contains(bean)){
                	holder.checkBox.setChecked(true);
                }else{
                	holder.checkBox.setChecked(false);
                }
                // The parameter isChecked here is the checkbox state and shadows the select-all
                // field of the same name.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        			@Override
        			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        				if(isChecked){
        					mDeleteCollectBeans.add(bean);
        				}else{
        					mDeleteCollectBeans.remove(bean);
        				}
        			}
        		});
            } else {
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.icon.setVisibility(View.VISIBLE);
            }

            if (holder instanceof ExpertHelpFacoriteViewHolder) {
            	ExpertHelpBean data = bean.getExpertHelpBean();
            	if(data != null){
                    final ExpertHelpFacoriteViewHolder nHolder = (ExpertHelpFacoriteViewHolder) holder;
                    nHolder.title.setText(bean.user.nickName);
                    nHolder.content.setText(data.title);
                    
            	}
            } else if (holder instanceof NewsFacoriteViewHolder) {
            	NewsInfoBean data = bean.getNewsInfoBean();
            	if(data != null){
	                final NewsFacoriteViewHolder nHolder = (NewsFacoriteViewHolder) holder;
	                nHolder.image.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(data.image)));
	                nHolder.title.setText(bean.user.nickName);
	                nHolder.content.setText(data.title);
            	}
            }

            return convertView;
        }
    }

	/**
	 * Called through the common event bus registered in onCreate. Any added favourite reloads the
	 * first page without the cache.
	 */
	public void onEventMainThread(AddCollectEvent event) {
		initData(false);
	}

	/**
	 * Any favourite deleted elsewhere also reloads the first page without the cache.
	 */
	public void onEventMainThread(DeleteCollectEvent event) {
		initData(false);

	}
	
    /**
     * Entering edit mode starts with nothing ticked, shows the delete toolbar and turns
     * pull-to-refresh off, so a reload cannot swap rows under the selection.
     */
    private View.OnClickListener mEditOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mDeleteCollectBeans.clear();
			mFavoritesRecyclerAdapter.isEditMode = true;
			mPullToRefreshView.setEnabled(false);
			mFavoritesRecyclerAdapter.notifyDataSetChanged();
			mToolbar.setVisibility(View.VISIBLE);
			mTitleBar.setRightView("取消");
			mTitleBar.setRightViewOnClickListener(mCancelEditOnClickListener);
		}
	};

    /**
     * Cancelling drops the selection and restores the normal list, the pull-to-refresh and the
     * edit button.
     */
    private View.OnClickListener mCancelEditOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mDeleteCollectBeans.clear();
			mFavoritesRecyclerAdapter.isEditMode = false;
			mPullToRefreshView.setEnabled(true);
			mFavoritesRecyclerAdapter.notifyDataSetChanged();
			mToolbar.setVisibility(View.GONE);
			mTitleBar.setRightView("编辑");
			mTitleBar.setRightViewOnClickListener(mEditOnClickListener);
		}
	};
}
