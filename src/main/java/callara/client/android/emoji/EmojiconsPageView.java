/*
 * Builds a swipeable emoji panel from the Custom emoji set. The set is split into grid pages of up
 * to 20 emojis plus one trailing extra item, and a ViewPager cycles through them endlessly under a
 * circle indicator. Taps from every grid go through one shared listener, which tells the backspace
 * value apart from a normal emoji and forwards either to the OnEmojiconListener. The static input
 * and backspace helpers apply those events to an EditText.
 */
package callara.client.android.emoji;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.viewpagerindicator.CirclePageIndicator;

import callara.client.android.emoji.icon.Custom;
import callara.client.android.emoji.icon.Emojicon;
import callara.client.android.emoji.icon.Other;
import callara.client.android.uilibrary.R;
import callara.client.android.utils.android.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EmojiconsPageView extends FrameLayout {

    private ViewPager mEmojisPager;
    private CirclePageIndicator mCirclePageIndicator;
    private OnEmojiconListener mOnEmojiconListener;
    private EmojisPagerAdapter mEmojisPagerAdapter;

    private int mWidth;
    private int mHeight;
    /**
     * True when there were fewer than four real pages and the page list was repeated, so the
     * indicator count must be divided by four.
     */
    private boolean mIsLessFourCount;

    private EmojiconGridView.OnEmojiconClickedListener mOnEmojiconClickedListener = new EmojiconGridView.OnEmojiconClickedListener() {
        @Override
        public void onEmojiconClicked(Emojicon emojicon) {
            // A value of '\uFFFF' marks the backspace item
            if (emojicon.getValue() != '\uFFFF') {
                if (mOnEmojiconListener != null) {
                    mOnEmojiconListener.onEmojiconClicked(emojicon);
                }
            } else {
                if (mOnEmojiconListener != null) {
                    mOnEmojiconListener.onEmojiconBackspaceClicked();
                }
            }
        }
    };


    public EmojiconsPageView(Context context, int width, int height) {
        super(context);
        this.mWidth = width;
        // Takes 20dp off the given height, never going below zero, before the grid rows are sized
        // from it.
        this.mHeight = Math.max(0, height - ScreenUtils.dp2px(getContext(), 20.0F));
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.emojicons, this);
        mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mCirclePageIndicator.setFillColor(getResources().getColor(R.color.c507daf));
        mCirclePageIndicator.setPageColor(getResources().getColor(R.color.cf4f4f4));
        mEmojisPager = (ViewPager) findViewById(R.id.face_pager);

        List<Emojicon> allEmojicons = new ArrayList<>();
        allEmojicons.addAll(Arrays.asList(Custom.DATA));

        List<EmojiconGridView> allEmojiconGridViews = new ArrayList<>();
        // Splits the emojis into chunks of 20. For example, 45 emojis give pages of 20, 20 and 5,
        // with the inner loop breaking once pos reaches the end.
        for (int i = 0; i < allEmojicons.size(); i += 20) {
            List<Emojicon> typeEmojicons = new ArrayList<>();
            for (int j = 0; j < 20; j++) {
                int pos = i + j;
                if (pos < allEmojicons.size()) {
                    typeEmojicons.add(allEmojicons.get(pos));
                } else {
                    break;
                }
            }
            // Every page ends with Other.DATA[0] after its emojis, so a full page holds 21 items.
            typeEmojicons.add(Other.DATA[0]);
            allEmojiconGridViews.add(new EmojiconGridView(getContext(), typeEmojicons.toArray(new Emojicon[0]), mOnEmojiconClickedListener));
        }

        // With few pages, repeat the list four times so the endless pager has enough views to cycle
        if (allEmojiconGridViews.size() < 4) {
            mIsLessFourCount = true;
            // ArrayList.addAll copies its argument before appending, so adding the list to itself
            // doubles it. Two calls make it four times as long, so 3 pages become 12.
            allEmojiconGridViews.addAll(allEmojiconGridViews);
            allEmojiconGridViews.addAll(allEmojiconGridViews);
        } else {
            mIsLessFourCount = false;
        }

        mEmojisPagerAdapter = new EmojisPagerAdapter(allEmojiconGridViews);
        mEmojisPager.setAdapter(mEmojisPagerAdapter);

        if (mIsLessFourCount) {
            // Shows only the real pages; for example, 12 repeated views give 3 dots.
            mCirclePageIndicator.setCount(allEmojiconGridViews.size() / 4);
        } else {
            mCirclePageIndicator.setCount(allEmojiconGridViews.size());
        }
        mCirclePageIndicator.setViewPager(mEmojisPager);

        // Seven columns by three rows give 21 cells, which fits a full page of 20 emojis plus the
        // extra item.
        mEmojisPagerAdapter.setItemSize(mWidth / 7, mHeight / 3);

        // Starts far from position 0 so the user can also swipe backwards. A multiple of the list
        // size maps to index 0: with 12 views the pager starts at 1200, and 1200 % 12 is 0.
        mEmojisPager.setCurrentItem(allEmojiconGridViews.size() * 100);
    }

    /**
     * Recomputes the same reduced height and sends the new cell size to every page.
     */
    public void setSize(int width, int height) {
        this.mWidth = width;
        this.mHeight = Math.max(0, height - ScreenUtils.dp2px(getContext(), 20.0F));
        if (mEmojisPagerAdapter != null) {
            mEmojisPagerAdapter.setItemSize(mWidth / 7, mHeight / 3);
        }
    }

    public void setOnEmojiconListener(OnEmojiconListener l) {
        this.mOnEmojiconListener = l;
    }

    /**
     * Replaces the selected range with the emoji text, or appends it when the selection start is
     * below zero. Min and max order the ends because a selection can run backwards.
     */
    public static void input(EditText editText, Emojicon emojicon) {
        if (editText == null || emojicon == null) {
            return;
        }

        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0) {
            editText.append(emojicon.getEmoji());
        } else {
            editText.getText().replace(Math.min(start, end),
                    Math.max(start, end), emojicon.getEmoji(), 0,
                    emojicon.getEmoji().length());
        }
    }

    /**
     * Sends one delete key press (action 0, ACTION_DOWN) flagged as coming from the soft keyboard,
     * so the EditText handles it through its own key handling.
     */
    public static void backspace(EditText editText) {
        KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        editText.dispatchKeyEvent(event);
    }

    public interface OnEmojiconListener {
        void onEmojiconClicked(Emojicon emojicon);
        void onEmojiconBackspaceClicked();
    }

    private static class EmojisPagerAdapter extends PagerAdapter {
        private List<EmojiconGridView> gridviews;

        public EmojisPagerAdapter(List<EmojiconGridView> gridviews) {
            this.gridviews = gridviews;
        }

        public void setItemSize(int width, int height) {
            if (gridviews != null) {
                for (EmojiconGridView gridview : gridviews) {
                    if (gridview != null) {
                        gridview.setItemSize(width, height);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            // Reports Integer.MAX_VALUE pages so the pager seems endless; positions are folded
            // back onto the list by modulo.
            return gridviews == null ? 0 : Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Uses the same modulo as instantiateItem, so the removed view is the one added for
            // this position.
            int pos = position % gridviews.size();
            container.removeView(gridviews.get(pos));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int pos = position % gridviews.size();
            container.addView(gridviews.get(pos));
            return gridviews.get(pos);
        }
    }
}
