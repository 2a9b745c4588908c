// Stand-in for android-spinnerwheel's antistatic.spinnerwheel.OnWheelChangedListener (library not served).
package antistatic.spinnerwheel;

/**
 * Told each time a wheel's current item changes, by setCurrentItem or by scrolling.
 */
public interface OnWheelChangedListener {
    void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
