/*
 * Wraps a target view and a red rounded TextView badge in one FrameLayout, so the badge can sit
 * over a corner or the centre of the target. The constructor styles the badge, swaps the container
 * into the target's old slot in its parent, and then applies the layout. setBadgePosition and
 * setBadgeMargin store the new values and rebuild the badge's FrameLayout params each time. show
 * and hide only toggle visibility.
 */
package callara.client.android.uilibrary.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small rounded label (count badge) drawn over a corner of a target view. The target is moved
 * into a new FrameLayout that takes its place and layout params in the parent, with the badge on
 * top of it. The badge starts hidden.
 *
 * Positions for setBadgePosition: 1 top left, 2 top right, 3 bottom left, 4 bottom right, 5 centre.
 */
public class BadgeView extends TextView {
    /**
     * Indexed by position minus one, so a position must be 1 to 5. For example, the default 2
     * picks index 1, right and top; any other value throws ArrayIndexOutOfBoundsException in
     * applyLayout.
     */
    private static final int[] POSITION_GRAVITIES = {
            Gravity.LEFT | Gravity.TOP, Gravity.RIGHT | Gravity.TOP,
            Gravity.LEFT | Gravity.BOTTOM, Gravity.RIGHT | Gravity.BOTTOM, Gravity.CENTER};

    /**
     * Kept as a field so setBadgeBackgroundColor recolours the same drawable that was set as the
     * background.
     */
    private final GradientDrawable mBackground = new GradientDrawable();
    private int mPosition = 2;
    private int mHorizontalMargin;
    private int mVerticalMargin;

    public BadgeView(Context context, View target) {
        super(context);
        mHorizontalMargin = dp(5);
        mVerticalMargin = dp(5);
        mBackground.setCornerRadius(dp(8));
        mBackground.setColor(Color.RED);
        setBackgroundDrawable(mBackground);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setPadding(dp(5), 0, dp(5), 0);
        setVisibility(View.GONE);

        ViewGroup parent = (ViewGroup) target.getParent();
        // Without a parent nothing is moved, and the badge is not added to any view.
        if (parent != null) {
            // Params and index are read before removeView, so the container takes the exact slot
            // and size the target had.
            ViewGroup.LayoutParams params = target.getLayoutParams();
            int index = parent.indexOfChild(target);
            parent.removeView(target);
            FrameLayout container = new FrameLayout(context);
            container.addView(target);
            container.addView(this);
            parent.addView(container, index, params);
        }
        // Runs whether or not a container was built, so the badge always carries FrameLayout
        // params.
        applyLayout();
    }

    public void setBadgePosition(int position) {
        mPosition = position;
        applyLayout();
    }

    public void setBadgeMargin(int horizontal, int vertical) {
        mHorizontalMargin = horizontal;
        mVerticalMargin = vertical;
        applyLayout();
    }

    public void setBadgeBackgroundColor(int color) {
        mBackground.setColor(color);
        invalidate();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void applyLayout() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = POSITION_GRAVITIES[mPosition - 1];
        // Each margin is set on both opposite sides, but only the sides at the gravity edges move
        // the badge. For example, top right with 5dp margins sits 5dp from the top and 5dp from
        // the right.
        lp.setMargins(mHorizontalMargin, mVerticalMargin, mHorizontalMargin, mVerticalMargin);
        setLayoutParams(lp);
    }

    /**
     * Converts dp to pixels for this display and truncates the result: 5dp at density 1.5 gives
     * 7.5, which becomes 7.
     */
    private int dp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
