// Stand-in for the app's fork of Droppy, com.shehabic.droppy.DroppyMenuPopup (served 0.6.0 does not fit).
package com.shehabic.droppy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A drop-down menu in a PopupWindow under its anchor: the rows and separators in the order they
 * were added, on a dark background. A click on a row tells the callback the row's index and
 * closes the menu; a touch outside closes it too.
 */
public class DroppyMenuPopup {

    private final View mAnchor;
    private final PopupWindow mPopupWindow;

    private DroppyMenuPopup(View anchor, View menuView) {
        mAnchor = anchor;
        mPopupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
    }

    /**
     * Shows the menu below the anchor, moved by the given offsets in pixels.
     */
    public void show(int xOffset, int yOffset) {
        mPopupWindow.showAsDropDown(mAnchor, xOffset, yOffset);
    }

    private void dismiss() {
        mPopupWindow.dismiss();
    }

    public static class Builder {

        private final Context mContext;
        private final View mAnchor;
        private final LinearLayout mMenuView;
        private boolean mTriggerOnAnchorClick = true;
        private DroppyClickCallbackInterface mCallback;
        private DroppyMenuPopup mPopup;
        private int mItemCount;

        public Builder(Context context, View anchor) {
            mContext = context;
            mAnchor = anchor;
            mMenuView = new LinearLayout(context);
            mMenuView.setOrientation(LinearLayout.VERTICAL);
            mMenuView.setBackgroundColor(0xEE333333);
        }

        /**
         * Whether build() makes a click on the anchor show the menu.
         */
        public Builder triggerOnAnchorClick(boolean trigger) {
            mTriggerOnAnchorClick = trigger;
            return this;
        }

        public Builder addMenuItem(DroppyMenuItem item) {
            final int id = mItemCount++;
            int padding = dp(12);
            LinearLayout row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding * 2, padding);
            ImageView icon = new ImageView(mContext);
            icon.setImageResource(item.iconRes);
            row.addView(icon);
            TextView title = new TextView(mContext);
            title.setText(item.title);
            title.setTextColor(Color.parseColor(item.textColor));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSize);
            title.setPadding(padding, 0, 0, 0);
            row.addView(title);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopup.dismiss();
                    if (mCallback != null) {
                        mCallback.call(v, id);
                    }
                }
            });
            mMenuView.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return this;
        }

        /**
         * Adds a one-pixel line with the given margins in pixels.
         */
        public Builder addSeparator(int left, int top, int right, int bottom) {
            View separator = new View(mContext);
            separator.setBackgroundColor(0x33FFFFFF);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.setMargins(left, top, right, bottom);
            mMenuView.addView(separator, params);
            return this;
        }

        public Builder setOnClick(DroppyClickCallbackInterface callback) {
            mCallback = callback;
            return this;
        }

        public DroppyMenuPopup build() {
            mPopup = new DroppyMenuPopup(mAnchor, mMenuView);
            if (mTriggerOnAnchorClick) {
                mAnchor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPopup.show(0, 0);
                    }
                });
            }
            return mPopup;
        }

        private int dp(int dp) {
            return (int) (dp * mContext.getResources().getDisplayMetrics().density);
        }
    }
}
