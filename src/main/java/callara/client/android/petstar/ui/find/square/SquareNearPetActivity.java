/*
 * Shows a paged list of nearby pets, one row per pet, built by turning each nearby user's pets
 * into NearPetBean entries. onCreate wires up the list, the pull-to-refresh view and a
 * scroll-driven load-more attacher, then calls initData, which resets the page counter to 1 and
 * requests data through FindController. Each request cancels the one before it. One shared
 * listener fills mNearPetBeanList, clearing it while the page number is 1, and advances
 * mPageNextNo after each completed request. The filter screen returns breed and gender through
 * onActivityResult, which restarts from page one with the new criteria.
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
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.bean.NearPetBean;
import callara.client.android.library.bean.NearUserBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.NearPetsListBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.petstar.ui.pet.other.OtherPetSpaceActivity;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.AndroidUtils;
import callara.client.android.utils.android.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class SquareNearPetActivity extends PetstarActivity {
    /**
     * Request code passed to the filter screen and matched in onActivityResult to pick up its
     * result.
     */
    private static final int REQUEST_CODE_CHOICE_FILTER = 0x3003;

    /**
     * Does nothing when context is null.
     */
    public static void launch(Activity context) {
        if (context != null) {
            Intent intent = new Intent(context, SquareNearPetActivity.class);
            context.startActivity(intent);
        }
    }

    private final NearPetAdapter mAdapter = new NearPetAdapter();
    /**
     * Backing list read by NearPetAdapter; every clear or append below is followed by a notify
     * call on the adapter.
     */
    private final List<NearPetBean> mNearPetBeanList = new ArrayList<NearPetBean>();
    private TitleBar mTitleBar;
    private ListView mRecyclerView;
    private LayoutInflater mLayoutInflater;

    /**
     * One-based number of the next page to request. initData resets it to 1 and onComplete
     * increments it once per request, so while it is 1 the next response replaces the list instead
     * of appending to it.
     */
    private int mPageNextNo = 1;
    private final int mPageSize = 20;

    private LoadMoreView mLoadMoreView;
    private PullToRefreshView mPullToRefreshView;
    private LoadingView mLoadingView;

    private BaseAttacher mLoadMoreAttacher;
    /**
     * Set true in onStart and false on complete or fail; the load-more attacher reads it through
     * the isLoading callback.
     */
    private boolean isLoading;
    /**
     * Handle of the latest request, cancelled before a new one starts and when the screen
     * finishes.
     */
    private Controller mLastController;
    /**
     * Breed and gender filters from the filter screen; both start at 0 and are sent with every
     * page request.
     */
    private long mBreedId;
    private int mGender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_square_near_pet);
        mLayoutInflater = LayoutInflater.from(this);

        initTitleBar();

        mLoadMoreView = new LoadMoreView(getContext());
        // The footer stays hidden until a page after the first is requested in onStart.
        mLoadMoreView.setVisibility(View.GONE);

        mLoadingView = (LoadingView)findViewById(R.id.loadingView);
        mRecyclerView = (ListView)findViewById(R.id.recycler_view);
        mRecyclerView.setDividerHeight(0);
        // The footer is added before setAdapter, which ListView required on older Android
        // versions.
        mRecyclerView.addFooterView(mLoadMoreView);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 || position < parent.getAdapter().getCount()) {
                    final NearPetBean item = (NearPetBean)parent.getAdapter().getItem(position);
                    // Rows without a pet open nothing.
                    if (item != null && item.pet != null) {
                        OtherPetSpaceActivity.launch(SquareNearPetActivity.this, item.pet.id, item, true);
                    }
                }
            }
        });

        mPullToRefreshView = (PullToRefreshView)findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                initData();
            }
        });

        // The callbacks give the attacher loadMoreData and the isLoading flag. hasLoadedAllItems
        // always answers false, so paging stops only through setLoadMoreEnabled in onComplete.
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
        // Pull-to-refresh stays disabled until the first request completes or fails; both paths
        // turn it back on.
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
     * Restarts paging from page 1. fromCache is true only when nothing is shown yet; refreshes,
     * retries and filter changes made while rows are visible pass false.
     */
    private void initData() {
        mPageNextNo = 1;
        if (mNearPetBeanList.isEmpty()) {
            loadData(true);
        } else {
            loadData(false);
        }
    }

    private void loadMoreData() {
        loadData(false);
    }
    /**
     * Cancels any previous request, then asks for page mPageNextNo with mPageSize, mGender and
     * mBreedId. All list, footer and loading-view updates happen in the listener.
     */
    private void loadData(boolean fromCache) {
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mLastController = FindController.getInstance().getNearPets(getLoginAccount(), fromCache,
                mPageNextNo, mPageSize, mGender, mBreedId,
                new Listener<NearPetsListBean>(){
                    @Override
                    public void onStart(Controller controller) {
                        isLoading = true;
                        // The footer shows loading text only for pages after the first.
                        if (mPageNextNo > 1) {
                            mLoadMoreView.setVisibility(View.VISIBLE);
                            mLoadMoreView.loadMoreText();
                        } else {
                            mLoadMoreView.setVisibility(View.GONE);
                        }
                    }

                    // Cached rows are shown, but mPageNextNo is not advanced here, so when the
                    // network response for page 1 arrives it clears and replaces them.
                    @Override
                    public void onCacheComplete(final Controller controller, NearPetsListBean result, Object... params) {
                        // Results are dropped when getContext returns null.
                        if (getContext() != null) {
                            // A page-1 result replaces the list, so rows from an earlier query or
                            // filter are not kept.
                            if (mPageNextNo <= 1) {
                                mNearPetBeanList.clear();
                                mAdapter.notifyDataSetInvalidated();
                            }
                            if (result.nearPets != null && !result.nearPets.isEmpty()) {
                                updataPetListSync(result.nearPets);
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onCacheFail(final Controller controller) {
                        // The loading placeholder appears only for page 1, when no cached rows
                        // could be shown.
                        if (mPageNextNo <= 1) {
                            mLoadingView.setLoading("正在载入中,请稍候...");
                        }

                    }

                    @Override
                    public void onComplete(final Controller controller, NearPetsListBean result, Object... params) {
                        if (getContext() != null) {
                            if (mPageNextNo <= 1) {
                                mNearPetBeanList.clear();
                                mAdapter.notifyDataSetInvalidated();
                            }
                            // A page counts as empty by user entries, not rows. For example, a
                            // page of two users with 3 and 0 pets adds 3 rows and keeps load-more
                            // on, while a page with no users turns it off.
                            if (result != null) {
                                if (result.nearPets != null && !result.nearPets.isEmpty()) {
                                    updataPetListSync(result.nearPets);
                                    mAdapter.notifyDataSetChanged();
                                }
                                //更新用户下一页数据状态
                                if (result.nearPets == null || result.nearPets.isEmpty()) {
                                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                                } else {
                                    mLoadMoreAttacher.setLoadMoreEnabled(true);
                                    mLoadMoreAttacher.start();
                                }
                            }

                            // The empty-state message appears only when the list is still empty
                            // after this response.
                            if (mNearPetBeanList.isEmpty()) {
                                mLoadingView.setNoDataVisible("附近暂无此类萌宠，请查找其它品种");
                            } else {
                                mLoadingView.setLoading(false);
                            }

                            mLoadMoreView.noMoreText();

                            mPullToRefreshView.setEnabled(true);
                            mPullToRefreshView.setRefreshComplete();

                            // Advanced even when the page was empty or result was null. After page
                            // 1 completes it is 2, so the next loadMoreData asks for page 2 and
                            // onStart shows the footer.
                            mPageNextNo++;
                            isLoading = false;
                        }
                    }

                    @Override
                    public void onFail(final Controller controller, final ClientException error) {
                        if (getContext() != null) {
                            // When nothing is shown, a failure view replaces the list, and tapping
                            // it reruns initData. When rows are already shown they are kept and
                            // the error goes to a toast.
                            if (mNearPetBeanList.isEmpty()) {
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
                            // Load-more is turned back on and mPageNextNo is left as it was, so
                            // the next scroll asks for the same page again.
                            mLoadMoreAttacher.setLoadMoreEnabled(true);
                            isLoading = false;
                            ToastUtils.show(getContext(), error.getDetail());
                        }
                    }
                });
    }

    /**
     * Appends one entry per pet and never clears. Each entry copies the owner's uid, nickname,
     * icon, gender and distance. Users whose pets list is null or empty add nothing. For example,
     * user A with pets p1 and p2 plus user B with none gives two entries, both carrying A's
     * distance.
     */
    private void updataPetListSync(List<NearUserBean> mFeedList) {
        for (NearUserBean nearUserBean : mFeedList) {
            List<PetBean> mPets = nearUserBean.pets;
            if (mPets != null && !mPets.isEmpty()) {
                for (PetBean mPet : mPets) {
                    NearPetBean nearPetBean = new NearPetBean();
                    nearPetBean.uid=nearUserBean.uid;
                    nearPetBean.nickName=nearUserBean.nickName;
                    nearPetBean.icon=nearUserBean.icon;
                    nearPetBean.gender=nearUserBean.gender;
                    nearPetBean.distance=nearUserBean.distance;
                    nearPetBean.pet=mPet;
                    mNearPetBeanList.add(nearPetBean);
                }
            }
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("附近萌宠");
        mTitleBar.setRightView("筛选");
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is handled in onActivityResult under REQUEST_CODE_CHOICE_FILTER.
                SquareNearPetFilterActivity.launch(SquareNearPetActivity.this, REQUEST_CODE_CHOICE_FILTER);
            }
        });

        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result changes the criteria. The keys match the filter screen's BREED_ID and
        // GENDER_TYPE. That screen's initial gender of -1, meaning none picked, is turned into 0
        // before initData refetches from page 1.
        if (requestCode == REQUEST_CODE_CHOICE_FILTER) {
            if (resultCode == Activity.RESULT_OK) {
                mBreedId = data.getLongExtra("breed_id", 0);
                mGender = data.getIntExtra("gender_type", 0);
                if (mGender < 0) {
                    mGender = 0;
                }
                initData();
            }
        }
    }


    /**
     * Adapter over mNearPetBeanList; each item id is its position.
     */
    private class NearPetAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mNearPetBeanList.size();
        }

        @Override
        public NearPetBean getItem(int position) {
            return mNearPetBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NearPetViewHolder holder;
            // Rows are recycled. A view and holder are built only when convertView is null;
            // otherwise the holder stored in the tag is reused.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.square_near_pet_list_item, null);
                holder = new NearPetViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (NearPetViewHolder)convertView.getTag();
            }

            final NearPetBean bean = mNearPetBeanList.get(position);
            // Both images are set on every bind, so a recycled row does not keep the previous
            // pet's pictures.
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(bean.pet.icon)));
            holder.userIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(bean.icon)));
            // Any pet for which isBoy is false gets the girl icon.
            if (bean.pet.isBoy()) {
                holder.sexIcon.setBackgroundResource(R.drawable.space_pet_sex_boy);
            } else {
                holder.sexIcon.setBackgroundResource(R.drawable.space_pet_sex_girl);
            }
            holder.name.setText(bean.pet.name);
            holder.age.setText(TimeUtils.getPetAge(bean.pet.birthday));
            holder.distance.setText(AndroidUtils.getDistance(bean.distance));
            // The breed badge is set back to visible here because the row may be recycled from one
            // where it was hidden.
            if (bean.pet.breed != null) {
                holder.breedTextView.setVisibility(View.VISIBLE);
                holder.breedTextView.setTitleText(bean.pet.breed.name);
                holder.breedTextView.setBackgroundColor(parseBreedColor(bean.pet.breed.color));
                holder.breedTextView.setTitleColor(parseBreedColor(bean.pet.breed.color));
            } else {
                holder.breedTextView.setVisibility(View.GONE);
            }
            // A new listener is set on every bind, so the avatar opens the owner of the row now
            // shown, not the owner the view was first built for.
            holder.userIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OtherSpaceActivity.launch(SquareNearPetActivity.this, bean.uid, bean);
                }
            });
            return convertView;
        }
    }

    /**
     * Holds a row's child views, looked up once per inflated row.
     */
    private class NearPetViewHolder {
        public RoundLetterView breedTextView;
        public SimpleDraweeView icon;
        public SimpleDraweeView userIcon;
        public TextView name;
        public ImageView sexIcon;
        public TextView age;
        public TextView distance;

        public NearPetViewHolder(View view) {
            breedTextView = (RoundLetterView)view.findViewById(R.id.type);
            icon = (SimpleDraweeView)view.findViewById(R.id.icon);
            userIcon = (SimpleDraweeView)view.findViewById(R.id.user_icon);
            name = (TextView)view.findViewById(R.id.name);
            sexIcon = (ImageView)view.findViewById(R.id.sex_icon);
            age = (TextView)view.findViewById(R.id.age);
            distance = (TextView)view.findViewById(R.id.distance);
            // The pet name is capped at the screen width less 140dp.
            final int maxWidth = ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 140.0F);
            name.setMaxWidth(maxWidth);
        }
    }
}
