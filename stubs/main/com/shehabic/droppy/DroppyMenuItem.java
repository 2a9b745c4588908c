// Stand-in for the app's fork of Droppy, com.shehabic.droppy.DroppyMenuItem (served 0.6.0 does not fit).
package com.shehabic.droppy;

/**
 * One row of a DroppyMenuPopup: an icon and a title in the given colour ("#rrggbb") and size (sp).
 */
public class DroppyMenuItem {

    final String title;
    final int iconRes;
    final String textColor;
    final int textSize;

    public DroppyMenuItem(String title, int iconRes, String textColor, int textSize) {
        this.title = title;
        this.iconRes = iconRes;
        this.textColor = textColor;
        this.textSize = textSize;
    }
}
