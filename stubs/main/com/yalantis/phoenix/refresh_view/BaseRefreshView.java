// Stand-in for the app's fork of Phoenix, com.yalantis.phoenix.refresh_view.BaseRefreshView (library not served).
package com.yalantis.phoenix.refresh_view;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import com.yalantis.phoenix.PullToRefreshView;

/**
 * The drawable a PullToRefreshView draws in the space its content leaves while pulled down. It
 * is told each move of the content, and started and stopped with the refresh.
 */
public abstract class BaseRefreshView extends Drawable implements Animatable {

    private final PullToRefreshView mRefreshLayout;

    public BaseRefreshView(PullToRefreshView layout) {
        mRefreshLayout = layout;
    }

    public Context getContext() {
        return mRefreshLayout.getContext();
    }

    /**
     * The content moved down by offset pixels (up when negative).
     */
    public abstract void offsetTopAndBottom(int offset);

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
