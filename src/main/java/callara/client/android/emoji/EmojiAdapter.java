/*
 * Shows an Emojicon array as grid cells. setItemSize stores one width and height for all cells and
 * redraws the grid. getView recycles TextViews and gives each one either its emoji text or the
 * backspace drawable.
 */
package callara.client.android.emoji;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import callara.client.android.emoji.icon.Emojicon;
import callara.client.android.uilibrary.R;

/**
 * Cells of one emoji grid page: each emoji as large centred text, the backspace item (value
 * '\uFFFF') as the delete key image. Cells take the size given to setItemSize.
 */
public class EmojiAdapter extends ArrayAdapter<Emojicon> {
    /**
     * Both sizes stay WRAP_CONTENT until setItemSize is called, so until then each cell sizes
     * itself to its text.
     */
    private int mItemWidth = AbsListView.LayoutParams.WRAP_CONTENT;
    private int mItemHeight = AbsListView.LayoutParams.WRAP_CONTENT;

    public EmojiAdapter(Context context, Emojicon[] data) {
        super(context, 0, data);
    }

    public void setItemSize(int width, int height) {
        mItemWidth = width;
        mItemHeight = height;
        // Redraws the grid, so views already on screen get the new size through getView.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because getView only hands out TextViews, so any recycled view is one.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setTextSize(26);
        }
        // Set on every call, not only when the view is created, so reused views pick up a size
        // that changed after they were made.
        view.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemHeight));
        Emojicon emojicon = getItem(position);
        // Both branches reset text and background, because a recycled view may last have shown the
        // other kind of item.
        if (emojicon.getValue() == '\uFFFF') {
            view.setText("");
            view.setBackgroundResource(R.drawable.emoji_backspace);
        } else {
            view.setText(emojicon.getEmoji());
            view.setBackgroundResource(0);
        }
        return view;
    }
}
