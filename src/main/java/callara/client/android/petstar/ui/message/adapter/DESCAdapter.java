package callara.client.android.petstar.ui.message.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

/**
 * CursorAdapter that shows the cursor rows in descending order: list item 0 is the last row.
 * Subclasses bind with the list position through bindView(View, Context, Cursor, int).
 */
public abstract class DESCAdapter extends CursorAdapter {

    /**
     * Flag 0: no auto-requery. The cursor's owner must swap or change it when data changes.
     */
    public DESCAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    public abstract void bindView(View view, Context context, Cursor cursor, int position);

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Maps row to list position. With 5 rows, cursor row 4 binds as list item 0 and row 0 as
        // item 4.
        bindView(view, context, cursor, getCount() - 1 - cursor.getPosition());
    }

    @Override
    public Object getItem(int position) {
        // The same reversal the other way. List item 0 of 5 reads row 4. CursorAdapter's getItem
        // also moves the cursor to that row.
        return super.getItem(getCount() - 1 - position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(getCount() - 1 - position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base getView is bypassed, so newView and bindView get a cursor already moved to the
        // reversed row, plus the list position.
        Cursor cursor = (Cursor) getItem(position);
        View view = convertView != null ? convertView : newView(mContext, cursor, parent);
        bindView(view, mContext, cursor, position);
        return view;
    }
}
