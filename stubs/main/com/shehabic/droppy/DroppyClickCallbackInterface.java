// Stand-in for the app's fork of Droppy, com.shehabic.droppy.DroppyClickCallbackInterface (served 0.6.0 does not fit).
package com.shehabic.droppy;

import android.view.View;

/**
 * Told which menu item was clicked; id is the item's index in the order it was added.
 */
public interface DroppyClickCallbackInterface {
    void call(View v, int id);
}
