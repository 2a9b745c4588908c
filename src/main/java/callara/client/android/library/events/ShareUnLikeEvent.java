/*
 * Carries the share whose like was withdrawn, stored as passed by the constructor.
 */
package callara.client.android.library.events;

import callara.client.android.library.bean.ShareBean;

/**
 * A share was un-liked.
 */
public class ShareUnLikeEvent {

    public ShareBean share;

    public ShareUnLikeEvent(ShareBean share) {
        this.share = share;
    }
}
