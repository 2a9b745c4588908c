/*
 * A sticker picker panel. Once its view exists, it loads all sticker groups asynchronously and
 * shows one icon per group in a horizontal tab strip. The selected group's sticker files are paged
 * through a ViewPager of five-column grids with a dot indicator. Picking a tab swaps in a new
 * pager adapter for that group. Tapping a sticker loads its bitmap, wraps it in a StickerView and
 * hands that to the registered listener. The inner adapters read fields set in onCreateView and
 * onViewCreated (inflater, item height, current group), so they only work after the view has been
 * created.
 */
package callara.client.android.photo.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.viewpagerindicator.CirclePageIndicator;

import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.entity.StickerGroup;
import callara.client.android.photo.view.singlefinger.StickerView;
import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.utils.android.ScreenUtils;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.R;

public class StickersFragment extends ClientFragment {

    /**
     * A pager page holds rows times NUMCOLUMNS stickers; the row count depends on
     * isHighScreenMode.
     */
    private static final int NUMCOLUMNS = 5;
    private static final int NUMROWS_HIGH = 2;
    private static final int NUMROWS_LOW = 1;

    /**
     * Reads mStickerGroups directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private final StickerTabsRecyclerAdapter mStickerTabsRecyclerAdapter = new StickerTabsRecyclerAdapter();
    private final List<StickerGroup> mStickerGroups = new ArrayList<>();
    /**
     * Null until a non-empty group list arrives; StickersViewPagerAdapter's constructor
     * dereferences it, so it must be set before any pager adapter is built.
     */
    private StickerGroup mCurrentStickerGroup;
    private HListView mStickersTabRecyclerView;

    private LayoutInflater mLayoutInflater;

    private ViewPager mViewPager;
    private CirclePageIndicator mCirclePageIndicator;

    private int mItemHeight;
    private int mToolsContentHeight;

    private StickersFragmentListener mStickersFragmentListener;
    /**
     * Stays false until onViewCreated reads it from the arguments.
     */
    private boolean isHighScreenMode;

    /**
     * Index of the highlighted tab; starts at 0 to match the first group selected after loading.
     */
    private int mLastChoiceGroup = 0;

    /**
     * Values travel in the arguments bundle and are read back in onViewCreated rather than being
     * held in fields.
     */
    public static StickersFragment newInstance(int toolsContentHeight, boolean isHighScreenMode) {
        StickersFragment mStickersFragment = new StickersFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("toolsContentHeight", toolsContentHeight);
        bundle.putBoolean("isHighScreenMode", isHighScreenMode);
        mStickersFragment.setArguments(bundle);
        return mStickersFragment;
    }

    /**
     * Stickers per pager page, for example 2 * 5 = 10 in high-screen mode and 1 * 5 = 5 otherwise.
     */
    private int getPageNum() {
        return (isHighScreenMode ? NUMROWS_HIGH : NUMROWS_LOW) * NUMCOLUMNS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the inner adapters can inflate their item views later.
        mLayoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_camera_stickers, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToolsContentHeight = getArguments().getInt("toolsContentHeight");
        isHighScreenMode = getArguments().getBoolean("isHighScreenMode");
        // The back button is only made visible and wired up in low-screen mode.
        if (!isHighScreenMode) {
            view.findViewById(R.id.back).setVisibility(View.VISIBLE);
            view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener may not be registered yet, so a click before
                    // setStickersFragmentListener does nothing.
                    if (mStickersFragmentListener != null) {
                        mStickersFragmentListener.onClose(StickersFragment.this);
                    }
                }
            });
        }
        // Grid cell height is the panel height minus 45dp, halved with integer division. For
        // example, 500 px with 45dp = 90 px gives (500 - 90) / 2 = 205 px. The halving applies in
        // both screen modes.
        mItemHeight = (mToolsContentHeight - ScreenUtils.dp2px(getContext(), 45.0F)) / 2;
        mStickersTabRecyclerView = (HListView) view.findViewById(R.id.stickers_tab_recycler_view);
        mStickersTabRecyclerView.setAdapter(mStickerTabsRecyclerAdapter);
        mStickersTabRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Reference comparison, so tapping the tab that is already selected skips
                // rebuilding the pager.
                if (mCurrentStickerGroup != mStickerGroups.get(position)) {
                    mLastChoiceGroup = position;
                    // Redraws the tabs so the highlight follows mLastChoiceGroup, which is updated
                    // first.
                    mStickerTabsRecyclerAdapter.notifyDataSetChanged();
                    mCurrentStickerGroup = mStickerGroups.get(position);
                    // A new adapter is required because page count and cached page views are
                    // computed per group in StickersViewPagerAdapter.
                    mViewPager.setAdapter(new StickersViewPagerAdapter());
                    mCirclePageIndicator.setViewPager(mViewPager);
                }
            }
        });

        // Forces the root layout to the panel height passed in by the caller.
        int toolsContentHeight = getArguments().getInt("toolsContentHeight");
        ViewGroup.LayoutParams layoutParams = view.findViewById(R.id.root_layout).getLayoutParams();
        layoutParams.height = toolsContentHeight;
        view.findViewById(R.id.root_layout).setLayoutParams(layoutParams);

        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        mCirclePageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        mCirclePageIndicator.setPageColor(Color.parseColor("#33000000"));
        mCirclePageIndicator.setFillColor(Color.parseColor("#88000000"));

        BusinessControllers.getInstance().getAllStickers(getLoginAccount(), new Listener<List<StickerGroup>>() {
            @Override
            public void onComplete(Controller controller, List<StickerGroup> result, Object... otherResults) {
                // Clears and refills the list so a repeated load replaces the groups instead of
                // appending to them.
                mStickerGroups.clear();
                mStickerGroups.addAll(result);
                mStickerTabsRecyclerAdapter.notifyDataSetChanged();
                // With an empty result the tabs show nothing and the pager is left without an
                // adapter.
                if (!mStickerGroups.isEmpty()) {
                    mCurrentStickerGroup = mStickerGroups.get(0);
                    mViewPager.setAdapter(new StickersViewPagerAdapter());
                    mCirclePageIndicator.setViewPager(mViewPager);
                }
            }
        });
    }

    public void setStickersFragmentListener(StickersFragmentListener stickersFragmentListener) {
        mStickersFragmentListener = stickersFragmentListener;
    }

    /**
     * Cached in the item view's tag so recycled grid cells skip findViewById.
     */
    private class StickerViewHolder {
        public SimpleDraweeView icon;

        public StickerViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
        }
    }

    private class StickerTabViewHolder {
        public SimpleDraweeView icon;

        public StickerTabViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
        }
    }

    /**
     * Backs the grid on one pager page; its list holds at most getPageNum() file paths.
     */
    private class StickersRecyclerAdapter extends BaseAdapter {

        private List<String> mStickers;

        public StickersRecyclerAdapter(List<String> stickers) {
            mStickers = stickers;
        }

        @Override
        public int getCount() {
            // A null list is treated as an empty page.
            return mStickers == null ? 0 : mStickers.size();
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
            StickerViewHolder stickerViewHolder;
            // New cells get the fixed mItemHeight; recycled cells reuse the holder stored in their
            // tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.sticker_item_view, null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight));
                stickerViewHolder = new StickerViewHolder(convertView);
                convertView.setTag(stickerViewHolder);
            } else {
                stickerViewHolder = (StickerViewHolder) convertView.getTag();
            }
            // Each sticker file is decoded downsampled to about 100 x 100 to keep grid thumbnails
            // small.
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.fromFile(new File(mStickers.get(position))))
                    .setResizeOptions(new ResizeOptions(100, 100))
                    .build();
            // Passing the old controller lets Fresco reuse it when a recycled cell gets a new
            // image.
            DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(stickerViewHolder.icon.getController())
                    .build();
            stickerViewHolder.icon.setController(draweeController);
            return convertView;
        }
    }

    /**
     * Backs the horizontal tab strip, one item per StickerGroup, using that group's icon file.
     */
    private class StickerTabsRecyclerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mStickerGroups == null ? 0 : mStickerGroups.size();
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
            StickerTabViewHolder stickerViewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.sticker_tab_item_view, null);
                stickerViewHolder = new StickerTabViewHolder(convertView);
                convertView.setTag(stickerViewHolder);
            } else {
                stickerViewHolder = (StickerTabViewHolder) convertView.getTag();
            }
            // The selected tab gets a light gray background. Other tabs get a hierarchy without
            // one, which clears a highlight left on a recycled view.
            if (mLastChoiceGroup == position) {
                GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
                List<Drawable> drawables = new ArrayList<>();
                drawables.add(new ColorDrawable(Color.parseColor("#ededed")));
                GenericDraweeHierarchy hierarchy = builder
                        .setFadeDuration(150)
                        .setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                        .setBackgrounds(drawables)
                        .build();
                stickerViewHolder.icon.setHierarchy(hierarchy);
            } else {
                GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
                GenericDraweeHierarchy hierarchy = builder
                        .setFadeDuration(150)
                        .setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                        .build();
                stickerViewHolder.icon.setHierarchy(hierarchy);
            }
            // Tab icons load at full size, with no resize options.
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.fromFile(new File(mStickerGroups.get(position).icon)))
                    .build();
            DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(stickerViewHolder.icon.getController())
                    .build();
            stickerViewHolder.icon.setController(draweeController);
            return convertView;
        }
    }

    /**
     * Builds and caches one grid view per page of the current group's stickers.
     */
    private class StickersViewPagerAdapter extends PagerAdapter {

        private View[] stickersRecyclers = null;

        public StickersViewPagerAdapter() {
            // Page count rounds up. For example, 23 stickers at 10 per page gives 23 / 10 = 2 with
            // remainder 3, so 3 pages. Twenty stickers give exactly 2 pages, and zero stickers
            // give 0 pages.
            int pageCount = mCurrentStickerGroup.subStickers.size() / getPageNum();
            stickersRecyclers = new View[mCurrentStickerGroup.subStickers.size() % getPageNum() > 0 ? pageCount + 1 : pageCount];
        }

        @Override
        public int getCount() {
            return stickersRecyclers == null ? 0 : stickersRecyclers.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is detached from the pager but stays cached in the array, so
            // instantiateItem re-adds the same view later.
            container.removeView(stickersRecyclers[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page's grid is built the first time it is shown and then reused for the life of
            // this adapter.
            if (stickersRecyclers[position] == null) {
                View contentView = mLayoutInflater.inflate(R.layout.stickers_viewpager_item, null);
                GridView recyclerView = (GridView) contentView.findViewById(R.id.stickers_recycler_view);
                recyclerView.setNumColumns(NUMCOLUMNS);
                final List<String> stickers = new ArrayList<>();
                // Takes this page's slice of the group. For position 2 at 10 per page, indices 20
                // to 29 are scanned; with 23 stickers the bounds check keeps only 20 to 22.
                for (int i = getPageNum() * position; i < getPageNum() * (position + 1); i++) {
                    if (i < mCurrentStickerGroup.subStickers.size()) {
                        stickers.add(mCurrentStickerGroup.subStickers.get(i));
                    }
                }
                recyclerView.setAdapter(new StickersRecyclerAdapter(stickers));

                recyclerView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                        if (mStickersFragmentListener != null) {
                            // The bitmap is only fetched when a listener exists; the check is not
                            // repeated when the callback arrives.
                            BusinessControllers.getInstance().getPic(getLoginAccount(), new File(stickers.get(position)), new Listener<Bitmap>() {
                                @Override
                                public void onComplete(Controller controller, Bitmap result, Object... otherResults) {
                                    // A new StickerView is made for each tap and sized to fill its
                                    // eventual parent.
                                    StickerView stickerView = new StickerView(getContext());
                                    stickerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    stickerView.setWaterMark(result, null, 0, 0, 0, 0, 0, 0, 0);
                                    stickerView.setShowInputController(false);
                                    mStickersFragmentListener.onChoiceSticker(stickerView);
                                }
                            });
                        }
                    }
                });

                stickersRecyclers[position] = contentView;
            }
            container.addView(stickersRecyclers[position]);
            return stickersRecyclers[position];
        }
    }

    /**
     * The host receives each chosen sticker view and the close request from the back button.
     */
    public interface StickersFragmentListener {
        void onChoiceSticker(StickerView stickerView);

        void onClose(Fragment fragment);
    }
}
