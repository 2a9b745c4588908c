/*
 * Carries the share that was liked, stored as passed by the constructor.
 */
package callara.client.android.library.events;

import callara.client.android.library.bean.ShareBean;

/**
 * A share was liked.
 */
public class ShareLikeEvent {

    public ShareBean share;

    public ShareLikeEvent(ShareBean share) {
        this.share = share;
    }
}
