/*
 * Shows a fixed array of emojicons in a grid inflated from a layout, and reports the emojicon
 * under a tapped cell to an optional listener. The constructor stores the data and listener before
 * calling initView, because initView builds the adapter from mData. setItemSize then passes cell
 * sizes on to that adapter.
 */
package callara.client.android.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import callara.client.android.emoji.icon.Emojicon;
import callara.client.android.uilibrary.R;

public class EmojiconGridView extends FrameLayout {
    private OnEmojiconClickedListener mOnEmojiconClickedListener;

    private Emojicon[] mData;
    private EmojiAdapter mEmojiAdapter;

    /**
     * Reads the tapped item through the adapter view rather than mData, and drops the tap when no
     * listener is set.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mOnEmojiconClickedListener != null) {
                mOnEmojiconClickedListener.onEmojiconClicked((Emojicon) parent.getItemAtPosition(position));
            }
        }
    };


    public EmojiconGridView(Context context,Emojicon[] data, OnEmojiconClickedListener l) {
        super(context);
        this.mData = data;
        this.mOnEmojiconClickedListener = l;
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.emojicon_grid, this);

        GridView gridView = (GridView) findViewById(R.id.Emoji_GridView);
        mEmojiAdapter = new EmojiAdapter(getContext(), mData);
        gridView.setAdapter(mEmojiAdapter);
        gridView.setOnItemClickListener(mOnItemClickListener);
    }

    public void setItemSize(int width, int height) {
        if (mEmojiAdapter != null) {
            mEmojiAdapter.setItemSize(width, height);
        }
    }

    /**
     * Replaces the listener given to the constructor; passing null makes taps do nothing.
     */
    public void setOnEmojiconClickedListener(OnEmojiconClickedListener l) {
        this.mOnEmojiconClickedListener = l;
    }

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }
}
