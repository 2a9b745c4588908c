// Stand-in for android-spinnerwheel's antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter (library not served).
package antistatic.spinnerwheel.adapters;

/**
 * A wheel's items, each shown as one line of text.
 */
public abstract class AbstractWheelTextAdapter {

    public abstract int getItemsCount();

    public abstract CharSequence getItemText(int index);
}
