/*
 * Shows another user's pet profile: a pull-to-zoom header with a blurred icon background, the
 * pet's name, breed, age, sex and like count, its food, and a five-column grid of its first ten
 * shares. launch opens this screen only when the pet is not among the logged-in account's pets.
 * onCreate checks the intent extras, binds views and starts two requests in initData. Each
 * listener passes cached and network results to refreshPetInfo or refreshPhotoVideoInfo, which
 * rewrite mGetPetDetailBean and mShareBeans. Click handlers read those fields, and finish cancels
 * both requests.
 */
package callara.client.android.petstar.ui.pet.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetPetDetailBean;
import callara.client.android.library.http.bean.GetPetSharesBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.petstar.ui.pet.PetFoodDetailActivity;
import callara.client.android.petstar.ui.pet.me.MyPetSpaceActivity;
import callara.client.android.petstar.ui.pet.me.PetShareListActivity;
import callara.client.android.petstar.ui.publicview.HonorView;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.uilibrary.image.BlurImagePostprocessor;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.AndroidUtils;
import callara.client.android.utils.android.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class OtherPetSpaceActivity extends PetstarActivity {
    /**
     * First page size for the share request; with five columns it fills two grid rows, and the
     * tenth cell, position 9, carries the more label.
     */
    private static final int PageSize = 10;

    /**
     * Owner's uid, copied from mUserBean in onCreate and passed to the owner space screen when the
     * owner icon is tapped.
     */
    private long mUserId;
    private UserBean mUserBean;
    /**
     * Pet id from the intent; onCreate finishes the activity when it is zero or negative,
     * including the default -1 when the extra is absent.
     */
    private long mPetId;

    private LayoutInflater mLayoutInflater;
    private PullToZoomScrollViewEx mPullToZoomScrollViewEx;
    private TitleBar mTitleBar;
    private SimpleDraweeView mIconBgImageView;
    private SimpleDraweeView mIconImageView;
    private SimpleDraweeView mUserIconImageView;
    private TextView mNicknameTextView;
    private HonorView mLikeNumTextView;
    private TextView mBreedTextView;
    private TextView mAgeTextView;
    private TextView mFoodTitleView;
    private SimpleDraweeView mFoodIcon;
    private TextView mFoodView;
    private GridView mRecyclerView;

    private LinearLayout mFoodLayout;
    private View mFoodEmptyView;
    private View mShareEmptyView;
    private View mFoodLineView;

    private int mColumns = 5;
    /**
     * mShareBeans is this adapter's only data source; refreshPhotoVideoInfo clears and refills it,
     * then notifies the adapter.
     */
    private final SharesRecyclerAdapter mSharesRecyclerAdapter = new SharesRecyclerAdapter();
    private final List<ShareBean> mShareBeans = new ArrayList<ShareBean>();

    private Controller mLastGetDetailController;
    /**
     * Latest detail result, null until the first cache or network callback; the food and icon
     * click handlers check it before use.
     */
    private GetPetDetailBean mGetPetDetailBean;
    private Controller mLastGetSharesController;
    /**
     * Icon URL last sent to the header images, used to skip reloading and re-blurring when a later
     * result carries the same icon.
     */
    private String mLastLoadIcon;

    /**
     * When false the owner icon in the header stays hidden and has no click action.
     */
    private boolean isShowUserIcon;

    /**
     * Picks the screen by ownership: if any pet of the logged-in account has petId,
     * MyPetSpaceActivity opens, otherwise this activity, and both get the same three extras. A
     * null activity does nothing, and a null or empty pet list counts as not owned.
     */
    public static void launch(Activity activity, long petId, UserBean user, boolean showUserIcon) {
        if (activity != null) {
            Account account = AccountManager.getInstance().getLoginAccount();
            boolean bMe = false;
            List<PetBean> pets = account.getPets();
            if (pets != null && !pets.isEmpty()) {
                for (PetBean pet : pets) {
                    if (pet.id == petId) {
                        bMe = true;
                        break;
                    }
                }
            }

            if (bMe) {
                activity.startActivity(new Intent(activity, MyPetSpaceActivity.class).putExtra("petId", petId).putExtra("user", user).putExtra("isShowUserIcon", showUserIcon));
            } else {
                activity.startActivity(new Intent(activity, OtherPetSpaceActivity.class).putExtra("petId", petId).putExtra("user", user).putExtra("isShowUserIcon", showUserIcon));
            }

        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra names user, petId and isShowUserIcon must match the ones written by launch.
        mUserBean = (UserBean) getIntent().getSerializableExtra("user");
        mPetId = getIntent().getLongExtra("petId", -1);
        isShowUserIcon = getIntent().getBooleanExtra("isShowUserIcon", false);

        // Without a valid pet id and owner nothing can be requested or shown, so the screen closes
        // before any content view is set.
        if (mPetId <= 0 || mUserBean == null) {
            finish();
            return;
        }

        mUserId = mUserBean.uid;
        mLayoutInflater = LayoutInflater.from(this);
        setContentView(R.layout.activity_other_petinfo);

        mPullToZoomScrollViewEx = (PullToZoomScrollViewEx) findViewById(R.id.pull_zoom_view);
        mPullToZoomScrollViewEx.setHeaderView(mLayoutInflater.inflate(R.layout.other_pet_space_head, null));
        // The header is as wide as the screen and 240dp tall.
        mPullToZoomScrollViewEx.setHeaderViewSize(ScreenUtils.getScreenWidth(getContext()), ScreenUtils.dp2px(getContext(), 240));
        mPullToZoomScrollViewEx.setZoomView(mLayoutInflater.inflate(R.layout.other_pet_space_zoom, null));
        mPullToZoomScrollViewEx.setScrollContentView(mLayoutInflater.inflate(R.layout.other_pet_space_scroll, null));

        mIconBgImageView = (SimpleDraweeView) findViewById(R.id.icon_bg);
        mIconBgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mIconImageView = (SimpleDraweeView) findViewById(R.id.icon);
        mUserIconImageView = (SimpleDraweeView) findViewById(R.id.user_icon);
        mNicknameTextView = (TextView) findViewById(R.id.nickname);
        mLikeNumTextView = (HonorView) findViewById(R.id.like_num_txt);
        mBreedTextView = (TextView) findViewById(R.id.type);
        mAgeTextView = (TextView) findViewById(R.id.age_txt);
        mFoodTitleView = (TextView) findViewById(R.id.food_title);
        mFoodIcon = (SimpleDraweeView) findViewById(R.id.food_icon);
        mFoodView = (TextView) findViewById(R.id.food);
        mFoodLayout = (LinearLayout) findViewById(R.id.food_layout);
        mFoodEmptyView = findViewById(R.id.food_empty_view);
        mShareEmptyView = findViewById(R.id.share_empty_view);
        mFoodLineView = findViewById(R.id.food_line);

        mRecyclerView = (GridView) findViewById(R.id.share_grid_recycler_view);
        android.view.ViewGroup.LayoutParams layoutParams = mRecyclerView.getLayoutParams();
        // Starts at the two-row height: the screen width less 40dp is split five ways, doubled,
        // and 25dp is added. On a 1080-pixel screen where 40dp and 25dp come to 120 and 75 pixels,
        // that is 960 / 5 = 192, times 2 is 384, plus 75 gives 459 pixels. refreshPhotoVideoInfo
        // sets the height again once shares arrive.
        layoutParams.height = (ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 40)) / 5 * 2 + ScreenUtils.dp2px(getContext(), 25);
        mRecyclerView.setLayoutParams(layoutParams);
        mRecyclerView.setNumColumns(mColumns);
        mRecyclerView.setAdapter(mSharesRecyclerAdapter);

        initTitleBar();
        // mUserBean is non-null here, since onCreate has already returned otherwise.
        if (isShowUserIcon && mUserBean != null) {
            mUserIconImageView.setVisibility(View.VISIBLE);
            mUserIconImageView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(mUserBean.icon)));
            mUserIconImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every click handler in this screen is gated by isFastDoubleClick before it
                    // launches anything.
                    if (!AndroidUtils.isFastDoubleClick()) {
                        OtherSpaceActivity.launch(getActivity(), mUserId, mUserBean);
                    }
                }
            });
        }else {
            mUserIconImageView.setVisibility(View.GONE);
        }
        // setListener installs a first food click handler that refreshFoodInfo replaces once a
        // food is known.
        setListener();
        initData();
    }

    /**
     * Copies the ids of the loaded shares in list order; with no shares it returns an empty array.
     */
    private long[] getShareIds() {
        long shareIds[] = new long[mShareBeans.size()];
        for (int i = 0; i < shareIds.length; i++) {
            shareIds[i] = mShareBeans.get(i).id;
        }
        return shareIds;
    }

    private void setListener() {
        // Opens a message screen with the pet's owner, using the owner bean from the intent.
        findViewById(R.id.send_msg_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AndroidUtils.isFastDoubleClick()) {
                    UserMessageActivity.launch(getActivity(), mUserBean);
                }
            }
        });

        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                if (!AndroidUtils.isFastDoubleClick()) {
                    // Position 9 is the tenth cell, the last one a first page of PageSize 10 can
                    // fill, and getView shows the "more" label there. Tapping it opens the full
                    // share list instead of that share. The pet id comes from the intent, so this
                    // click does not wait for the detail request.
                    if (position == 9) {
                        PetShareListActivity.launch(getActivity(), mPetId, false);
                    } else {
                        // getItem reads mShareBeans directly, so the tapped position maps to the
                        // share shown in that cell.
                        ShareBean shareBean = (ShareBean) parent.getAdapter().getItem(position);
                        if (shareBean != null) {
                            ShareDetailActivity.launch(getActivity(), shareBean.id);
                        }
                    }
                }

            }
        });

        mFoodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AndroidUtils.isFastDoubleClick()) {
                    // If the detail has not arrived yet, the tap is ignored.
                    if (mGetPetDetailBean != null && mGetPetDetailBean.pet != null) {
                        // raceId 大于 2 时提示没有相关品牌
                        if (mGetPetDetailBean.pet.breed != null && mGetPetDetailBean.pet.breed.raceId > 2) {
                            new MaterialDialog.Builder(getActivity()).title("提示").content("没有找到相关品牌").positiveText("确定").show();
                            return;
                        }

                        // Both breed and food are needed to open the food detail; without either
                        // the tap does nothing.
                        if(mGetPetDetailBean.pet.breed != null && mGetPetDetailBean.food != null) {
                            PetFoodDetailActivity.launch(getActivity(), mGetPetDetailBean.pet.breed.raceId,
                                    mGetPetDetailBean.food.id, true);
                        }
                    }
                }
            }
        });

        mIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AndroidUtils.isFastDoubleClick()) {
                    if (mGetPetDetailBean != null && mGetPetDetailBean.pet != null) {
                        // Shows the pet icon from the latest detail; before the detail arrives the
                        // tap is ignored.
                        ShowImagesActivity.launch(getActivity(), mGetPetDetailBean.pet.icon);
                    }
                }
            }
        });
    }

    @Override
    public void finish() {
        // The activity is closed first, then the two requests from initData are cancelled. On the
        // early finish in onCreate both controllers are still null and are skipped.
        super.finish();
        if (mLastGetDetailController != null) {
            mLastGetDetailController.cancelController();
        }
        if (mLastGetSharesController != null) {
            mLastGetSharesController.cancelController();
        }
    }

    private void initData() {
        mLastGetDetailController = PetController.getInstance().getPetDetail(getLoginAccount(), mPetId, mGetPetDetailListener);
        // Offset 0 and PageSize ask for the first ten shares. Neither request waits for the other;
        // each result goes to its own listener.
        mLastGetSharesController = ShareController.getInstance().getPetShares(getLoginAccount(), mShareBeans.isEmpty(), mPetId, 0, PageSize, mGetPetSharesListener);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        // A transparent bar lets the blurred header show through; only the back button is shown,
        // and it closes the screen.
        mTitleBar.setBackgroundColor(0);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AndroidUtils.isFastDoubleClick()) {
                    finish();
                }
            }
        });
    }

    /**
     * Cached and network details go through the same refresh, so a later result overwrites what an
     * earlier one drew.
     */
    private Listener<GetPetDetailBean> mGetPetDetailListener = new Listener<GetPetDetailBean>() {
        @Override
        public void onCacheComplete(Controller controller, GetPetDetailBean result, Object... args) {
            OtherPetSpaceActivity.this.refreshPetInfo(result);
        }

        @Override
        public void onComplete(Controller controller, GetPetDetailBean result, Object... args) {
            OtherPetSpaceActivity.this.refreshPetInfo(result);
        }
    };

    /**
     * As with details, cached and network share lists each replace the whole grid content.
     */
    private Listener<GetPetSharesBean> mGetPetSharesListener = new Listener<GetPetSharesBean>() {
        @Override
        public void onCacheComplete(Controller controller, GetPetSharesBean result, Object... args) {
            OtherPetSpaceActivity.this.refreshPhotoVideoInfo(result);
        }

        @Override
        public void onComplete(Controller controller, GetPetSharesBean result, Object... args) {
            OtherPetSpaceActivity.this.refreshPhotoVideoInfo(result);
        }
    };

    /**
     * Ignores null results. The icon is reloaded only when it differs from mLastLoadIcon; for
     * example, two results with the same icon URL blur it once. mGetPetDetailBean is stored before
     * any view update so click handlers see the newest data.
     */
    private void refreshPetInfo(final GetPetDetailBean result) {
        if (result != null) {
            boolean bRefreshIcon = true;
            if (!TextUtils.isEmpty(mLastLoadIcon) && result.pet != null && mLastLoadIcon.equals(result.pet.icon)) {
                bRefreshIcon = false;
            }

            mGetPetDetailBean = result;

            if (bRefreshIcon) {
                mLastLoadIcon = mGetPetDetailBean.pet.icon;
                // The background uses the 400-size image run through BlurImagePostprocessor, while
                // the foreground icon uses the 200-size image.
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(UriUtils.parseUri(ImageDisplayer.getS400PicUrl(mGetPetDetailBean.pet.icon))).setPostprocessor(new BlurImagePostprocessor(40)).build();
                // Passing the old controller lets Fresco reuse the view's existing controller
                // instead of building a new one on every refresh.
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(mIconBgImageView.getController()).build();
                mIconBgImageView.setController(controller);
                mIconImageView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(mGetPetDetailBean.pet.icon)));
            }

            mLikeNumTextView.setHonor(result.likeNum);

            // With no breed the previous breed text is left as it was.
            if (result.pet.breed != null) {
                mBreedTextView.setText(result.pet.breed.name);
            }

            mAgeTextView.setText(TimeUtils.getPetAge(result.pet.birthday));

            // The sex icon sits left of the age text; any pet for which isBoy is false gets the
            // girl icon.
            if (result.pet.isBoy()) {
                ViewUtils.setLeftDrawable(mAgeTextView, R.drawable.space_pet_sex_boy);
            } else {
                ViewUtils.setLeftDrawable(mAgeTextView, R.drawable.space_pet_sex_girl);
            }

            mNicknameTextView.setText(result.pet.name);

            refreshFoodInfo(result.food);
        }
    }

    /**
     * A null food hides the food row and its divider and shows the empty view; a non-null food
     * shows the row with its 100-size icon and name.
     */
    private void refreshFoodInfo(final PetFoodBean food) {
        if (food == null) {
            mFoodLayout.setVisibility(View.GONE);
            mFoodLineView.setVisibility(View.GONE);
            mFoodEmptyView.setVisibility(View.VISIBLE);
        } else {
            mFoodLayout.setVisibility(View.VISIBLE);
            mFoodLineView.setVisibility(View.VISIBLE);
            mFoodEmptyView.setVisibility(View.GONE);
            mFoodIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(food.icon)));
            mFoodTitleView.setText(food.name);
            // This replaces the listener set in setListener, so once food is known the raceId
            // check and its dialog no longer run. A null pet.breed makes the click do nothing.
            mFoodLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AndroidUtils.isFastDoubleClick() && mGetPetDetailBean.pet.breed != null) {
                        PetFoodDetailActivity.launch(getActivity(), mGetPetDetailBean.pet.breed.raceId, food.id, true);
                    }
                }
            });
        }
    }

    /**
     * Replaces rather than appends, so each callback shows only its own page; a null result or
     * null list leaves the grid empty.
     */
    private void refreshPhotoVideoInfo(final GetPetSharesBean result) {
        mShareBeans.clear();
        if (result != null && result.shares != null) {
            mShareBeans.addAll(result.shares);
        }

        // One to five shares fit in one row, so the grid shrinks; none or more than five keep the
        // two-row height. With three shares on the example screen from onCreate, the height is 192
        // plus 20dp (60 pixels), giving 252.
        if (mShareBeans.isEmpty() || mShareBeans.size() > 5) {
            //设置高度
            android.view.ViewGroup.LayoutParams layoutParams = mRecyclerView.getLayoutParams();
            layoutParams.height = (ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 40)) / 5 * 2 + ScreenUtils.dp2px(getContext(), 25);
            mRecyclerView.setLayoutParams(layoutParams);
        } else {
            //设置高度
            android.view.ViewGroup.LayoutParams layoutParams = mRecyclerView.getLayoutParams();
            layoutParams.height = (ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 40)) / 5 + ScreenUtils.dp2px(getContext(), 20);
            mRecyclerView.setLayoutParams(layoutParams);
        }

        // The adapter's override of notifyDataSetChanged also shows or hides the share empty view
        // from the new count.
        mSharesRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Lists mShareBeans in the grid, choosing a photo or video cell by each share's type.
     */
    private class SharesRecyclerAdapter extends BaseAdapter {
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Running after the base call keeps the empty view in step with every data change,
            // including the clear in refreshPhotoVideoInfo.
            if (getCount() == 0) {
                mShareEmptyView.setVisibility(View.VISIBLE);
            } else {
                mShareEmptyView.setVisibility(View.GONE);
            }
        }

        @Override
        public ShareBean getItem(final int position) {
            return mShareBeans.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Ids are not used; the click handler looks the share up by position.
            return 0;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            int type = getItemViewType(position);
            View view = convertView;
            ShareViewHolder viewHolder = null;
            // A new cell gets a holder whose class records photo or video; recycled cells reuse
            // the holder stored in their tag.
            if (view == null) {
                // 0、1 为图片，3 为视频
                if (type == 0 || type == 1) {
                    view = mLayoutInflater.inflate(R.layout.space_main_photo_item, null);
                    viewHolder = new ShareImageViewHolder(view);
                    viewHolder.img.setAspectRatio(1f);
                } else if (type == 3) {
                    view = mLayoutInflater.inflate(R.layout.space_main_video_item, null);
                    viewHolder = new ShareVideoViewHolder(view);
                    viewHolder.img.setAspectRatio(1f);
                }
                view.setTag(viewHolder);
            } else {
                viewHolder = (ShareViewHolder) view.getTag();
            }

            // Photos load their thumbnail from url and videos from attachment; useHighImage picks
            // the 200 or 150 size.
            ShareBean shareBean = mShareBeans.get(position);
            if (viewHolder instanceof ShareImageViewHolder) {
                if (Helper.useHighImage(getContext())) {
                    viewHolder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.url)));
                } else {
                    viewHolder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.url)));
                }
            } else if (viewHolder instanceof ShareVideoViewHolder) {
                if (Helper.useHighImage(getContext())) {
                    viewHolder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.attachment)));
                } else {
                    viewHolder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.attachment)));

                }

            }

            // The more label is reset on every bind, since a recycled view that was once at
            // position 9 may be reused at another position.
            if (position == 9) {
                viewHolder.more.setVisibility(View.VISIBLE);
            } else {
                viewHolder.more.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public int getItemViewType(final int position) {
            ShareBean shareBean = getItem(position);
            // GridView sizes its recycle pool from getViewTypeCount, so views are only reused
            // within the same type, and getView picks the image or video binding from the
            // holder's class.
            return shareBean.type;
        }

        @Override
        public int getViewTypeCount() {
            // Types 0 and 1 are photos and 3 is video, so four slots cover every value.
            return 4;
        }

        @Override
        public int getCount() {
            return mShareBeans.size();
        }
    }

    /**
     * Holds the image and more label of one cell; both item layouts must contain views with the
     * ids img and more.
     */
    private class ShareViewHolder {
        public SimpleDraweeView img;
        public TextView more;

        public ShareViewHolder(final View view) {
            img = (SimpleDraweeView) view.findViewById(R.id.img);
            more = (TextView) view.findViewById(R.id.more);
        }
    }

    /**
     * Adds no fields; its class alone tells getView to bind a photo from the share's url.
     */
    private class ShareImageViewHolder extends ShareViewHolder {

        public ShareImageViewHolder(final View view) {
            super(view);
        }
    }

    /**
     * Its class alone marks a video cell for getView, which then loads the thumbnail from the
     * share's attachment.
     */
    private class ShareVideoViewHolder extends ShareViewHolder {

        public ShareVideoViewHolder(final View view) {
            super(view);
        }
    }
}
