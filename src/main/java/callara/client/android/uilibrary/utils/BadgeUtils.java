/*
 * Shows a numeric badge on a view by keeping one BadgeView in that view's tag. The first setCount
 * call creates and styles the badge, later calls reuse it to update or hide the count, and
 * clearCount hides it. Counts above 99 display as "99+" (150 shows "99+", 42 shows "42"), and
 * counts of zero or less hide the badge.
 */
package callara.client.android.uilibrary.utils;

import android.graphics.Color;
import android.view.View;

import callara.client.android.uilibrary.widget.BadgeView;

public class BadgeUtils {
    private BadgeUtils() {
    }

    public static void clearCount(View viewBadgerRoot) {
        // Does nothing when no badge has been attached, so calling it before any setCount leaves
        // the view as it is.
        if (viewBadgerRoot.getTag() != null && viewBadgerRoot.getTag() instanceof BadgeView) {
            BadgeView badgeView = (BadgeView) viewBadgerRoot.getTag();
            badgeView.hide();
        }
    }

    public static void setCount(View viewBadgerRoot, long count) {
        BadgeView badgeView;
        if (viewBadgerRoot.getTag() != null && viewBadgerRoot.getTag() instanceof BadgeView) {
            badgeView = (BadgeView) viewBadgerRoot.getTag();
        } else {
            // Styling is applied only when the badge is created here; a tag that holds any other
            // object is overwritten by the new badge.
            badgeView = new BadgeView(viewBadgerRoot.getContext(), viewBadgerRoot);
            badgeView.setBadgePosition(2);
            badgeView.setTextSize(11);
            badgeView.setBadgeBackgroundColor(Color.parseColor("#ff6735"));
            viewBadgerRoot.setTag(badgeView);
        }

        if (count > 0) {
            badgeView.setText(count > 99 ? "99+" : String.valueOf(count));
            badgeView.show();
        } else {
            badgeView.hide();
        }
    }

    public static void setCount(View viewBadgerRoot, long count, int horizontalMargin, int verticalMargin) {
        BadgeView badgeView;
        if (viewBadgerRoot.getTag() != null && viewBadgerRoot.getTag() instanceof BadgeView) {
            badgeView = (BadgeView) viewBadgerRoot.getTag();
        } else {
            badgeView = new BadgeView(viewBadgerRoot.getContext(), viewBadgerRoot);
            // Margins take effect only when the badge is first created; later calls with different
            // margins leave the existing badge's margins unchanged.
            badgeView.setBadgeMargin(horizontalMargin, verticalMargin);
            badgeView.setBadgePosition(2);
            badgeView.setTextSize(11);
            badgeView.setBadgeBackgroundColor(Color.parseColor("#ff6735"));
            viewBadgerRoot.setTag(badgeView);
        }

        if (count > 0) {
            badgeView.setText(count > 99 ? "99+" : String.valueOf(count));
            badgeView.show();
        } else {
            badgeView.hide();
        }
    }
}
