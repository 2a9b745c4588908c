// Stand-in for android-spinnerwheel's antistatic.spinnerwheel.adapters.NumericWheelAdapter (library not served).
package antistatic.spinnerwheel.adapters;

import android.content.Context;

/**
 * Shows the numbers from min to max, both included; index 0 is min. The context is taken for the
 * library's signature; the wheel draws the text itself.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private final int mMinValue;
    private final int mMaxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        mMinValue = minValue;
        mMaxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        return mMaxValue - mMinValue + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        return Integer.toString(mMinValue + index);
    }
}
