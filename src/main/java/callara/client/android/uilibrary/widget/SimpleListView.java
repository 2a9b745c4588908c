/*
 * Lays out one child per adapter item inside this LinearLayout and inflates a divider before every
 * item except the first. setAdapter moves a single DataSetObserver from the old adapter to the new
 * one and refreshes. Every later onChanged or onInvalidated calls refresh, which discards all
 * children and builds them again. Rebuilding uses fresh getView calls and click listeners that
 * report the item, the view and the position.
 */
package callara.client.android.uilibrary.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A LinearLayout that shows every item of an adapter at once (no scrolling, no recycling), with an
 * optional divider layout between items. The rows are rebuilt whenever the adapter's data changes.
 */
public class SimpleListView extends LinearLayout {
    private ListAdapter mAdapter;
    private int mDividerLayoutRes;
    private OnItemClickListener mOnItemClickListener;

    /**
     * A single shared instance, so it can be unregistered from the old adapter when a new one is
     * set.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onInvalidated() {
            refresh();
        }
    };

    public SimpleListView(Context context) {
        super(context);
    }

    public SimpleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Layout inflated between two items; applies from the next setAdapter or data change.
     */
    public void setDividerView(int layoutRes) {
        // Zero, the default, means no divider is inflated.
        mDividerLayoutRes = layoutRes;
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        refresh();
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        mOnItemClickListener = l;
    }

    private void refresh() {
        // Clears first, so a null adapter leaves the view empty.
        removeAllViews();
        if (mAdapter == null) {
            return;
        }
        // Convert views are always null, so every row is a new view. With three items and a
        // divider, the children are item, divider, item, divider, item.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (i > 0 && mDividerLayoutRes != 0) {
                addView(LayoutInflater.from(getContext()).inflate(mDividerLayoutRes, this, false));
            }
            // A final copy for the listener. The item is fetched with getItem at click time, so it
            // reflects the adapter at that moment.
            final int position = i;
            View view = mAdapter.getView(i, null, this);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener field is read when the click happens, so a listener set after
                    // setAdapter still receives clicks.
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(mAdapter.getItem(position), v, position);
                    }
                }
            });
            addView(view);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Object item, View view, int position);
    }
}
