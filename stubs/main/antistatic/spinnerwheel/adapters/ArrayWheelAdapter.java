// Stand-in for android-spinnerwheel's antistatic.spinnerwheel.adapters.ArrayWheelAdapter (library not served).
package antistatic.spinnerwheel.adapters;

import android.content.Context;

/**
 * Shows the items of an array by their toString(). The context is taken for the library's
 * signature; the wheel draws the text itself.
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

    private final T[] mItems;

    public ArrayWheelAdapter(Context context, T[] items) {
        mItems = items;
    }

    @Override
    public int getItemsCount() {
        return mItems.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        T item = mItems[index];
        return item == null ? "" : item.toString();
    }
}
