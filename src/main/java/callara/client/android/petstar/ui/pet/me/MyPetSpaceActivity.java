/*
 * Shows one pet's own space: a pull-to-zoom header with a blurred copy of the pet icon, the name,
 * honor count, breed, age and sex, a favourite-food row, and a five-column grid with an "add" cell
 * followed by up to nine recent shares. onCreate reads petId and petName from the intent and
 * builds the layout, then initData starts a detail request and a shares request. Their listeners
 * store the results in mGetPetDetailBean and mShareBeans and redraw from them. mShareBeans backs
 * the grid adapter and the click handler, and common event bus handlers patch it when shares are
 * published or deleted and redraw the header when pet or food data changes. finish cancels both
 * requests and unregisters from the bus.
 */
package callara.client.android.petstar.ui.pet.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AccountPetFoodChangeEvent;
import callara.client.android.library.events.AccountPetInfoChangeEvent;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.library.events.ShareDeleteEvent;
import callara.client.android.library.events.SharePublicEvent;
import callara.client.android.library.http.bean.GetPetDetailBean;
import callara.client.android.library.http.bean.GetPetSharesBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.pet.PetFoodDetailActivity;
import callara.client.android.petstar.ui.pet.PetFoodListActivity;
import callara.client.android.petstar.ui.publicview.HonorView;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.uilibrary.image.BlurImagePostprocessor;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.AndroidUtils;
import callara.client.android.utils.android.ScreenUtils;

import java.util.Iterator;
import java.util.LinkedList;

public class MyPetSpaceActivity extends PetstarActivity {
    /**
     * Number of shares requested per load. Grid position PageSize, the ninth share, also gets the
     * "more" label and opens the full share list.
     */
    private static final int PageSize = 9;
    /**
     * Request code for PetFoodListActivity.launchForChoice, matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_CHOICE_FOOD = 0x1010;
    private PullToZoomScrollViewEx mPullToZoomScrollViewEx;

    private TitleBar mTitleBar;

    private long mPetId;
    private String mPetName;

    private GetPetDetailBean mGetPetDetailBean;

    /**
     * Kept so finish() can cancel the request; initData replaces it on each reload.
     */
    private Controller mLastGetDetailController;

    private SimpleDraweeView mIconBgImageView;
    private SimpleDraweeView mIconImageView;
    private TextView mNicknameTextView;
    private HonorView mLikeNumTextView;
    private TextView mBreedTextView;
    private TextView mAgeTextView;
    private TextView mFoodTitleView;
    private SimpleDraweeView mFoodIcon;
    private TextView mFoodView;
    private LinearLayout mFoodLayout;

    private GridView mRecyclerView;
    /**
     * Grid column count: the add cell plus nine shares fill two rows of five.
     */
    private int mColumns = 5;
    private final SharesRecyclerAdapter mSharesRecyclerAdapter = new SharesRecyclerAdapter();

    private LayoutInflater mLayoutInflater;

    /**
     * Same role as mLastGetDetailController, for the shares request.
     */
    private Controller mLastGetSharesController;

    /**
     * Shares in grid order. Grid position p shows element p - 1 because position 0 is the add
     * cell.
     */
    private final LinkedList<ShareBean> mShareBeans = new LinkedList<>();

    /**
     * Icon URL of the last header image load. refreshPetInfo compares against it to skip reloading
     * the same icon.
     */
    private String mLastLoadIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These extra keys must match the ones written by launch().
        mPetName = getIntent().getStringExtra("petName");
        mPetId = getIntent().getLongExtra("petId", -1);
        // A missing or non-positive id closes the screen at once. The overridden finish() then
        // finds both controllers null and only unregisters from the bus.
        if (mPetId <= 0) {
            finish();
            return;
        }
        mLayoutInflater = LayoutInflater.from(this);
        setContentView(R.layout.activity_my_petinfo);
        mPullToZoomScrollViewEx = (PullToZoomScrollViewEx) findViewById(R.id.pull_zoom_view);
        // Header, zoom and scroll content are inflated separately and handed to the pull-to-zoom
        // view before any findViewById below, so the ids inside them can be found.
        mPullToZoomScrollViewEx.setHeaderView(mLayoutInflater.inflate(R.layout.my_pet_space_head, null));
        // The header is sized to the full screen width and a height of 240dp.
        mPullToZoomScrollViewEx.setHeaderViewSize(ScreenUtils.getScreenWidth(getContext()), ScreenUtils.dp2px(getContext(), 240));
        mPullToZoomScrollViewEx.setZoomView(mLayoutInflater.inflate(R.layout.my_pet_space_zoom, null));
        mPullToZoomScrollViewEx.setScrollContentView(mLayoutInflater.inflate(R.layout.my_pet_space_scroll, null));
        mIconBgImageView = (SimpleDraweeView) findViewById(R.id.icon_bg);
        mIconBgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mIconImageView = (SimpleDraweeView) findViewById(R.id.icon);

        mNicknameTextView = (TextView) findViewById(R.id.nickname);
        mLikeNumTextView = (HonorView) findViewById(R.id.like_num_txt);
        mBreedTextView = (TextView) findViewById(R.id.type);
        mAgeTextView = (TextView) findViewById(R.id.age_txt);
        mFoodTitleView = (TextView) findViewById(R.id.food_title);
        mFoodIcon = (SimpleDraweeView) findViewById(R.id.food_icon);
        mFoodView = (TextView) findViewById(R.id.food);
        mFoodLayout = (LinearLayout) findViewById(R.id.food_layout);

        mRecyclerView = (GridView) findViewById(R.id.share_grid_recycler_view);
        mRecyclerView.setNumColumns(mColumns);
        mRecyclerView.setAdapter(mSharesRecyclerAdapter);

        // Shows the name passed in the intent until the detail response replaces it with pet.name.
        mNicknameTextView.setText(mPetName);

        initTitleBar();
        setListener();
        initData();
        registerCommonEventBus();
    }

    /**
     * Copies the share ids in grid order. For example, shares with ids 7, 5, 3 give {7, 5, 3}.
     */
    private long[] getShareIds() {
        long shareIds[] = new long[mShareBeans.size()];
        for (int i = 0; i < shareIds.length; i++) {
            shareIds[i] = mShareBeans.get(i).id;
        }
        return shareIds;
    }

    /**
     * A cached result and a fresh result take the same path. Each one replaces mGetPetDetailBean
     * whole, so whichever arrives last is what stays on screen.
     */
    private Listener<GetPetDetailBean> mGetPetDetailListener = new Listener<GetPetDetailBean>() {
        @Override
        public void onCacheComplete(Controller request, GetPetDetailBean result, Object... datas) {
            mGetPetDetailBean = result;
            refreshPetInfo();
        }

        @Override
        public void onComplete(Controller request, GetPetDetailBean result, Object... datas) {
            mGetPetDetailBean = result;
            refreshPetInfo();
        }
    };

    /**
     * Both cache and network results rebuild the grid from scratch through refreshPhotoVideoInfo.
     */
    private Listener<GetPetSharesBean> mGetPetSharesListener = new Listener<GetPetSharesBean>() {
        @Override
        public void onCacheComplete(Controller request, GetPetSharesBean result, Object... datas) {
            refreshPhotoVideoInfo(result);
        }

        @Override
        public void onComplete(Controller request, GetPetSharesBean result, Object... datas) {
            refreshPhotoVideoInfo(result);
        }
    };

    private void setListener() {
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Every handler here ignores a click that AndroidUtils reports as a fast double
                // click.
                if (!AndroidUtils.isFastDoubleClick()) {
                    // Position PageSize (9) is the ninth share, which carries the "more" label. It
                    // opens the pet's full share list once the detail has loaded.
                    if (position == PageSize) {
                        if (mGetPetDetailBean != null && mGetPetDetailBean.pet != null) {
                            PetShareListActivity.launch(getActivity(), mGetPetDetailBean.pet.id, true);
                        }
                    } else if (position == 0) {
                        Account account = getLoginAccount();
                        account.setDefaultPet(mPetId);
                        account.updateToLoginAccount();
                        setMobclickAgentEvent("pethome_addpost");
                        showShareActionMenu();
                    } else {
                        // Any other position maps through the adapter to mShareBeans.get(position
                        // - 1).
                        ShareBean shareBean = (ShareBean) adapterView.getAdapter().getItem(position);
                        ShareDetailActivity.launch(getActivity(), shareBean.id);
                    }
                }
            }
        });

        mIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AndroidUtils.isFastDoubleClick()) {
                    // Clicks before the detail has loaded do nothing. With a non-empty icon the
                    // image is shown full size, otherwise the pet editor opens.
                    if (mGetPetDetailBean != null && mGetPetDetailBean.pet != null) {
                        if (!TextUtils.isEmpty(mGetPetDetailBean.pet.icon)) {
                            ShowImagesActivity.launch(getActivity(), mGetPetDetailBean.pet.icon);
                        } else {
                            EditPetInfoActivity.launch(getActivity(), mGetPetDetailBean.pet, mGetPetDetailBean.food);
                        }
                    }
                }
            }
        });

        mLikeNumTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!AndroidUtils.isFastDoubleClick()) {
                    if (mGetPetDetailBean != null && mGetPetDetailBean.pet != null) {
                        // The like count is converted to a string before being passed to
                        // WebUrlConfig.getLikeUrl. The page title "我的勋章" means "My medals".
                        String url = WebUrlConfig.getLikeUrl(mGetPetDetailBean.pet.icon, mGetPetDetailBean.pet.name, mGetPetDetailBean.likeNum + "");
                        PublicWebViewActivity.launch(getActivity(), url, "我的勋章");
                    }
                }
            }
        });
    }

    private void initData() {
        // Starts both loads and keeps their controllers for cancellation. Passes whether
        // mShareBeans is still empty, with offset 0 and PageSize items.
        mLastGetDetailController = PetController.getInstance().getPetDetail(getLoginAccount(), mPetId, mGetPetDetailListener);
        mLastGetSharesController = ShareController.getInstance().getPetShares(getLoginAccount(), mShareBeans.isEmpty(), mPetId, 0, PageSize, mGetPetSharesListener);
    }

    /**
     * Also called again by refreshPetInfo() on each detail result, which looks up the title bar
     * and reattaches its listeners.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setBackgroundColor(Color.TRANSPARENT);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setRightView(R.drawable.icon_title_bar_edit);
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AndroidUtils.isFastDoubleClick()) {
                    // The edit button does nothing until a detail result has arrived.
                    if (mGetPetDetailBean != null) {
                        EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "pethome_edit"));
                        EditPetInfoActivity.launch(getActivity(), mGetPetDetailBean.pet, mGetPetDetailBean.food);
                    }
                }
            }
        });
    }

    /**
     * Redraws the header and the food row from mGetPetDetailBean. A null bean leaves the screen as
     * it is.
     */
    private void refreshPetInfo() {
        if (mGetPetDetailBean != null) {
            initTitleBar();
            refreshPetInfo(mGetPetDetailBean.pet);
            refreshFoodInfo(mGetPetDetailBean.food);
        }
    }

    /**
     * Also called from the account-change handler with the account's copy of the pet. The text
     * fields come from that pet argument, but the images and like count always come from
     * mGetPetDetailBean.
     */
    private void refreshPetInfo(PetBean pet) {
        if (pet == null) {
            return;
        }
        //loadImages
        boolean needReload = true;
        // The icon is reloaded unless it matches the last loaded URL. For example, a cached result
        // and then a fresh one with the same icon trigger only one load.
        if (!TextUtils.isEmpty(mLastLoadIcon) && pet != null) {
            if (mLastLoadIcon.equals(pet.icon)) {
                needReload = false;
            }
        }
        if (needReload) {
            mLastLoadIcon = mGetPetDetailBean.pet.icon;

            // The background uses the 400-size picture passed through BlurImagePostprocessor. The
            // round icon below uses the 200-size picture.
            ImageRequest imageRequest =
                    ImageRequestBuilder.newBuilderWithSource(UriUtils.parseUri(ImageDisplayer.getS400PicUrl(mGetPetDetailBean.pet.icon)))
                            .setPostprocessor(new BlurImagePostprocessor(40))
                            .build();
            // Passing the current controller lets Fresco reuse it instead of building a new one
            // for each reload.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(mIconBgImageView.getController())
                    .build();
            mIconBgImageView.setController(controller);
            mIconImageView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(mGetPetDetailBean.pet.icon)));
        }
        mNicknameTextView.setText(pet.name);
        mLikeNumTextView.setHonor(mGetPetDetailBean.likeNum);
        // An unknown breed leaves whatever breed text is already shown.
        if (pet.breed != null) {
            mBreedTextView.setText(pet.breed.name);
        }
        mAgeTextView.setText(TimeUtils.getPetAge(pet.birthday));

        // The age text carries a boy icon when pet.isBoy(), otherwise a girl icon.
        if (pet.isBoy()) {
            ViewUtils.setLeftDrawable(mAgeTextView, R.drawable.space_pet_sex_boy);
        } else {
            ViewUtils.setLeftDrawable(mAgeTextView, R.drawable.space_pet_sex_girl);
        }
    }

    /**
     * The listener is set again on every call, so a click always follows the latest food state.
     * Each click also requires a known breed, because breed.raceId is needed to pick or show food.
     */
    private void refreshFoodInfo(final PetFoodBean food) {
        // With no food the row becomes a centred grey "点击添加" ("tap to add") prompt. Clicking it
        // opens the food picker for a result under REQUEST_CODE_CHOICE_FOOD.
        if (food == null) {
            mFoodIcon.setVisibility(View.GONE);
            mFoodTitleView.setTextColor(getResources().getColor(R.color.c999999));
            mFoodTitleView.setText("点击添加");
            mFoodTitleView.setGravity(Gravity.CENTER);
            mFoodView.setVisibility(View.GONE);
            mFoodLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "pethome_addfood"));
                    if (mGetPetDetailBean.pet.breed != null) {
                        PetFoodListActivity.launchForChoice(getActivity(), mGetPetDetailBean.pet.breed.raceId, REQUEST_CODE_CHOICE_FOOD);
                    }
                }
            });
        } else {
            // With a food set, the row shows its 100-size icon and black left-aligned name, and
            // clicking opens that food's detail.
            mFoodIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(food.icon)));
            mFoodIcon.setVisibility(View.VISIBLE);
            mFoodTitleView.setTextColor(getResources().getColor(R.color.black));
            mFoodTitleView.setText(food.name);
            mFoodTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            mFoodView.setVisibility(View.VISIBLE);
            mFoodLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mGetPetDetailBean.pet.breed != null) {
                        PetFoodDetailActivity.launch(getActivity(), mGetPetDetailBean.pet.breed.raceId, food.id, true);
                    }
                }
            });
        }
    }

    /**
     * Replaces the whole list rather than merging, so a null result or null shares list leaves
     * only the add cell.
     */
    private void refreshPhotoVideoInfo(GetPetSharesBean getPetSharesBean) {

        mShareBeans.clear();

        if (getPetSharesBean != null && getPetSharesBean.shares != null) {
            mShareBeans.addAll(getPetSharesBean.shares);
        }

        mSharesRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter over mShareBeans with one extra leading cell: getCount is size + 1 and getItem(p) is
     * mShareBeans.get(p - 1).
     */
    private class SharesRecyclerAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            // View type 0 is the add cell. Other positions report the share's own type field, and
            // getView inflates layouts for types 1 (photo) and 3 (video).
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 returns before getItem is called, because getItem(0) would read index -1.
            return position == 0 ? 0 : getItem(position).type;
        }

        @Override
        public int getCount() {
            return mShareBeans.size() + 1;
        }

        @Override
        public ShareBean getItem(int position) {
            return mShareBeans.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);

            ShareViewHolder viewHolder = null;
            // A recycled view keeps its holder in the tag. This relies on the grid passing back a
            // view of the same type, since the holder kind differs between types.
            if (convertView == null) {
                if (type == 0) {
                    convertView = mLayoutInflater.inflate(R.layout.space_main_add_item, null);
                    viewHolder = new ShareViewHolder(convertView);
                } else if (type == 1) {
                    convertView = mLayoutInflater.inflate(R.layout.space_main_photo_item, null);
                    viewHolder = new ShareImageViewHolder(convertView);
                    // Photo and video thumbnails are forced square.
                    viewHolder.img.setAspectRatio(1f);
                } else if (type == 3) {
                    convertView = mLayoutInflater.inflate(R.layout.space_main_video_item, null);
                    viewHolder = new ShareVideoViewHolder(convertView);
                    viewHolder.img.setAspectRatio(1f);
                }
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ShareViewHolder) convertView.getTag();
            }

            // The add cell needs no binding. Share cells pick the 200-size URL when
            // Helper.useHighImage is true, otherwise the 150-size one.
            if (type != 0) {
                ShareBean shareBean = mShareBeans.get(position - 1);

                if (type == 1) {
                    if (Helper.useHighImage(MyPetSpaceActivity.this.getContext())) {
                        // Photos take their thumbnail from shareBean.url.
                        viewHolder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.url)));
                    } else {
                        viewHolder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.url)));
                    }
                } else if (type == 3) {
                    if (Helper.useHighImage(MyPetSpaceActivity.this.getContext())) {
                        ((ShareVideoViewHolder) viewHolder).img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(shareBean.attachment)));
                    } else {
                        ((ShareVideoViewHolder) viewHolder).img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(shareBean.attachment)));
                    }
                }
                // The label must be hidden again on other positions, because a recycled view may
                // still show it from position PageSize.
                if (position == PageSize) {
                    viewHolder.more.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.more.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    /**
     * Holds the img and more views of a grid cell. The subclasses below add no fields and only
     * mark which layout was inflated.
     */
    private class ShareViewHolder {
        public SimpleDraweeView img;
        public TextView more;

        public ShareViewHolder(View view) {
            img = (SimpleDraweeView) view.findViewById(R.id.img);
            more = (TextView) view.findViewById(R.id.more);
        }
    }

    private class ShareImageViewHolder extends ShareViewHolder {
        public ShareImageViewHolder(View view) {
            super(view);
        }
    }

    private class ShareVideoViewHolder extends ShareViewHolder {
        public ShareVideoViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Runs after any early exit in onCreate too, so both controllers are null-checked before being
     * cancelled.
     */
    @Override
    public void finish() {
        super.finish();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if (mLastGetDetailController != null) {
            mLastGetDetailController.cancelController();
        }
        if (mLastGetSharesController != null) {
            mLastGetSharesController.cancelController();
        }
    }

    public static void launch(Activity activity, long petId, String petName) {
        // A null activity is ignored.
        if (activity != null) {
            activity.startActivity(new Intent(activity, MyPetSpaceActivity.class)
                    .putExtra("petId", petId)
                    .putExtra("petName", petName)
            );
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_CHOICE_FOOD:
                // The picked food comes back as the serializable "result" extra and is sent to
                // updatePetFood with the current food and no listener. In this class the food row
                // is redrawn only by refreshPetInfo or the AccountPetFoodChangeEvent handler.
                if (resultCode == RESULT_OK) {
                    PetFoodBean oldFood = mGetPetDetailBean.food;
                    PetFoodBean newFood = (PetFoodBean) data.getSerializableExtra("result");
                    PetController.getInstance().updatePetFood(getLoginAccount(), mPetId, oldFood, newFood, null);
                }
                break;
        }
    }

    /**
     * Reloads detail and shares, then immediately redraws the header from the account's copy of
     * the same pet, matched by id. Nothing is redrawn before the first detail result.
     */
    public void onEventMainThread(AccountPetInfoChangeEvent event) {
        initData();
        if (mGetPetDetailBean != null && mGetPetDetailBean.pet != null) {
            for (PetBean pet : MyPetSpaceActivity.this.getLoginAccount().getPets()) {
                if (pet.id == mGetPetDetailBean.pet.id) {
                    MyPetSpaceActivity.this.refreshPetInfo(pet);
                    break;
                }
            }
        }
    }

    public void onEventMainThread(AccountPetFoodChangeEvent event) {
        // Only applies to this pet. It stores the new food in the detail bean so later clicks and
        // the editor see it, then redraws the food row.
        if (mGetPetDetailBean != null && mGetPetDetailBean.pet != null && event.petId == mGetPetDetailBean.pet.id) {
            mGetPetDetailBean.food = event.food;
            MyPetSpaceActivity.this.refreshFoodInfo(event.food);
        }
    }

    /**
     * A new share for this pet is put first only while fewer than PageSize are shown. For example,
     * with 8 shares it becomes the ninth; with 9 it is dropped.
     */
    public void onEventMainThread(final SharePublicEvent event) {
        if (event.share.pet.id == mPetId) {
            if (mShareBeans.size() < PageSize) {
                mShareBeans.addFirst(event.share);
                mSharesRecyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    public void onEventMainThread(final ShareDeleteEvent event) {
        if (event.share.pet.id == mPetId) {
            Iterator<ShareBean> iterator = mShareBeans.iterator();
            while (iterator.hasNext()) {
                // Removes the first share with the matching id through the iterator, then stops.
                // If the id is not found, the grid is left unchanged.
                if (iterator.next().id == event.share.id) {
                    iterator.remove();
                    mSharesRecyclerAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }
}
