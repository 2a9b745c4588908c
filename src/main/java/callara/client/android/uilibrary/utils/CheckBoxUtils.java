/*
 * Turns an array of check boxes into a single-choice group. Each box gets a listener that shares
 * the array. Checking one box unchecks the others, disables the checked box so a tap cannot clear
 * it, and re-enables the rest.
 */
package callara.client.android.uilibrary.utils;

import android.widget.CheckBox;
import android.widget.CompoundButton;

public class CheckBoxUtils {
    private CheckBoxUtils() {
    }

    public static void makeCheckBoxGroup(CheckBox[] checkBoxs, int defaultCheckPostion) {
        // A negative default index is allowed and means nothing starts checked; an index at or
        // past the end throws.
        if (checkBoxs == null || defaultCheckPostion >= checkBoxs.length) {
            throw new IllegalArgumentException();
        }
        for (CheckBox cb : checkBoxs) {
            if (cb != null) {
                cb.setOnCheckedChangeListener(new CustomOnCheckedChangeListener(checkBoxs));
            }
        }
        // Listeners are attached before this, so the default check runs the group logic and
        // disables that box.
        if (defaultCheckPostion >= 0 && defaultCheckPostion < checkBoxs.length) {
            checkBoxs[defaultCheckPostion].setChecked(true);
        }
    }

    private static class CustomOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        private CheckBox[] mCheckBoxs;

        public CustomOnCheckedChangeListener(CheckBox[] checkBoxs) {
            mCheckBoxs = checkBoxs;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking the other boxes re-enters this method with isChecked false, which falls
            // through and does nothing.
            if (isChecked && mCheckBoxs != null) {
                for (CheckBox cb : mCheckBoxs) {
                    if (cb != null && cb != buttonView) {
                        cb.setChecked(false);
                    }
                }
                for (CheckBox cb : mCheckBoxs) {
                    if (cb != null && cb != buttonView) {
                        cb.setEnabled(true);
                    } else if (cb != null) {
                        cb.setEnabled(false);
                    }
                }
            }
        }
    }
}
