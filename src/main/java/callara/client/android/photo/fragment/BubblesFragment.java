/*
 * Shows a paged grid of bubble icons from the business controllers. Each page has four columns and
 * one row, or two rows when the high-screen flag is passed in the arguments. onViewCreated reads
 * the arguments, sizes the root view, links the pager to its indicator and requests all bubbles.
 * The callback fills the shared bubble list and allocates one cached view slot per page, which the
 * pager adapter fills lazily. Tapping an icon loads its full picture, builds a StickerView from
 * the bubble's text, colours and insets, and passes it to the listener.
 */
package callara.client.android.photo.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.viewpagerindicator.CirclePageIndicator;

import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.entity.Bubble;
import callara.client.android.photo.view.singlefinger.StickerView;
import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.utils.android.ScreenUtils;
import callara.client.android.utils.java.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.R;

public class BubblesFragment extends ClientFragment {
    /**
     * Rows per page in low and high screen mode; with four columns a page holds 4 or 8 bubbles.
     */
    private final static int NUMROWS_LOW = 1;
    private final static int NUMROWS_HIGH = 2;
    private final static int NUMCOLUMNS = 4;

    private ViewPager mViewPager;
    private CirclePageIndicator mCirclePageIndicator;
    private int mViewPagerHeight;
    private int mViewPagerWidth;
    private int mToolsContentHeight;
    private int mItemHeight;
    private boolean isHighScreenMode;

    private LayoutInflater mLayoutInflater;
    /**
     * One cached page view per pager page, built lazily by instantiateItem. It stays null until
     * the bubbles arrive, which keeps the pager count at zero.
     */
    private View[] mBubblesRecyclers = null;
    private final List<Bubble> mBubbles = new ArrayList<Bubble>();
    private BubblesFragmentListener mBubblesFragmentListener;
    private BubblesViewPagerAdapter mBubblesViewPagerAdapter;

    /**
     * onViewCreated reads these arguments back, so the fragment must be created through this
     * factory; toolsContentHeight becomes the root view's height.
     */
    public static BubblesFragment newInstance(int toolsContentHeight, boolean isHighScreenMode) {
        BubblesFragment fragment = new BubblesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("toolsContentHeight", toolsContentHeight);
        bundle.putBoolean("isHighScreenMode", isHighScreenMode);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setBubblesFragmentListener(BubblesFragmentListener listener) {
        mBubblesFragmentListener = listener;
    }

    /**
     * Bubbles per page: 1×4 = 4 in low mode, 2×4 = 8 in high mode. It reads isHighScreenMode,
     * which is only set in onViewCreated.
     */
    private int getPageNum() {
        return (isHighScreenMode ? NUMROWS_HIGH : NUMROWS_LOW) * NUMCOLUMNS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_camera_bubbles, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToolsContentHeight = getArguments().getInt("toolsContentHeight");
        isHighScreenMode = getArguments().getBoolean("isHighScreenMode");

        // The back button is made visible and wired only in low-screen mode; in high mode it keeps
        // the layout's own visibility.
        if (!isHighScreenMode) {
            view.findViewById(R.id.back).setVisibility(View.VISIBLE);
            view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mBubblesFragmentListener != null) {
                        mBubblesFragmentListener.onClose(BubblesFragment.this);
                    }
                }
            });
        }

        // Integer division: a 300px content height with 20dp = 40px gives (300 - 40) / 2 = 130px
        // per cell.
        mItemHeight = (mToolsContentHeight - ScreenUtils.dp2px(getContext(), 20)) / 2;
        mViewPagerHeight = mToolsContentHeight;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = mViewPagerHeight;
        view.setLayoutParams(params);

        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        mCirclePageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        // ARGB colours for the unselected and selected indicator dots.
        mCirclePageIndicator.setPageColor(Color.parseColor("#33000000"));
        mCirclePageIndicator.setFillColor(Color.parseColor("#88000000"));
        mBubblesViewPagerAdapter = new BubblesViewPagerAdapter();
        mViewPager.setAdapter(mBubblesViewPagerAdapter);
        mCirclePageIndicator.setViewPager(mViewPager);

        // The callback replaces the bubble list and the page cache, so pages built earlier are
        // dropped and rebuilt on demand.
        BusinessControllers.getInstance().getAllBubbles(getLoginAccount(), new Listener<List<Bubble>>() {
            @Override
            public void onComplete(Controller controller, List<Bubble> result, Object... otherResults) {
                mBubbles.clear();
                mBubbles.addAll(result);
                // Ceiling of size / pageNum: 10 bubbles at 8 per page give 1 + 1 = 2 pages, 16
                // give exactly 2, and 0 give 0.
                mBubblesRecyclers = new View[result.size()/getPageNum() + (result.size()%getPageNum() > 0 ? 1 : 0)];
                mBubblesViewPagerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Each page object is its cached view, so isViewFromObject compares identity and destroyItem
     * only detaches the view.
     */
    private class BubblesViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mBubblesRecyclers == null ? 0 : mBubblesRecyclers.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view stays in the cache array, so a page that scrolls back into range is
            // re-added instead of rebuilt.
            container.removeView(mBubblesRecyclers[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Built once per position. Page p covers bubbles p*pageNum up to (p+1)*pageNum - 1,
            // and the last page is cut short at the end of the list.
            if (mBubblesRecyclers[position] == null) {
                View contentView = mLayoutInflater.inflate(R.layout.bubbles_viewpager_item, null);
                GridView recyclerView = (GridView) contentView.findViewById(R.id.bubbles_recycler_view);
                recyclerView.setNumColumns(NUMCOLUMNS);
                List<Bubble> bubbles = new ArrayList<Bubble>();
                // Example: page 1 in high mode covers indices 8 to 15; with 10 bubbles, only 8 and
                // 9 are added.
                for (int i=getPageNum()*position; i<getPageNum()*(position + 1); i++) {
                    if (i < mBubbles.size()) {
                        bubbles.add(mBubbles.get(i));
                    }
                }
                BubblesRecyclerAdapter adapter = new BubblesRecyclerAdapter(bubbles);
                recyclerView.setAdapter(adapter);
                recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Here position is the cell index within a page, so it is mapped back
                        // through the pager's current page: page 1, cell 2 in high mode gives
                        // index 10.
                        final Bubble bubble = mBubbles.get(mViewPager.getCurrentItem()*getPageNum() + position);
                        if (mBubblesFragmentListener != null) {
                            // Nothing is loaded without a listener. The full picture comes from
                            // iconName, while grid cells show defaultIconName.
                            BusinessControllers.getInstance().getPic(getLoginAccount(), new File(bubble.iconName), new Listener<Bitmap>() {
                                @Override
                                public void onComplete(Controller controller, Bitmap result, Object... otherResults) {
                                    try {
                                        StickerView stickerView = new StickerView(getContext());
                                        stickerView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                                        // A missing colour string becomes 0. edgeInsets is read at
                                        // indices 0 to 3, so it needs four entries. A bad colour
                                        // string or a short inset list is caught below and only
                                        // printed, and no sticker is delivered.
                                        stickerView.setWaterMark(result, bubble.content,
                                                StringUtils.isNotEmpty(bubble.textColor)?Color.parseColor(bubble.textColor):0, bubble.strokeWidth,
                                                StringUtils.isNotEmpty(bubble.strokeColor)?Color.parseColor(bubble.strokeColor):0,
                                                bubble.edgeInsets.get(0), bubble.edgeInsets.get(1), bubble.edgeInsets.get(2), bubble.edgeInsets.get(3));
                                        mBubblesFragmentListener.onChoiceBubble(stickerView);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });
                mBubblesRecyclers[position] = contentView;
            }
            container.addView(mBubblesRecyclers[position]);
            return mBubblesRecyclers[position];
        }
    }

    /**
     * getItem and getItemId return placeholders; clicks are resolved by index in the pager
     * adapter, not through them.
     */
    private class BubblesRecyclerAdapter extends BaseAdapter {
        private List<Bubble> bubbles;

        public BubblesRecyclerAdapter(List<Bubble> bubbles) {
            this.bubbles = bubbles;
        }

        @Override
        public int getCount() {
            return bubbles == null ? 0 : bubbles.size();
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
            BubblesViewHolder viewHolder;
            // Recycled cells keep their holder in the view tag. New cells get the fixed height
            // mItemHeight, half the content height.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.bubble_item_view, null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(-1, mItemHeight));
                viewHolder = new BubblesViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (BubblesViewHolder) convertView.getTag();
            }
            // Loads the bubble's defaultIconName as a local file URI.
            viewHolder.icon.setImageURI(Uri.fromFile(new File(bubbles.get(position).defaultIconName)));
            return convertView;
        }
    }

    private class BubblesViewHolder {
        public SimpleDraweeView icon;

        public BubblesViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
        }
    }

    /**
     * onChoiceBubble receives a new StickerView that matches its parent's size. onClose comes only
     * from the back button, which is wired only in low-screen mode.
     */
    public interface BubblesFragmentListener {
        public void onChoiceBubble(StickerView stickerView);
        public void onClose(Fragment fragment);
    }
}
