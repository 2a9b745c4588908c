/*
 * Carries the share that was deleted. The constructor stores the passed reference in its single
 * public field.
 */
package callara.client.android.library.events;

import callara.client.android.library.bean.ShareBean;

/**
 * A share was deleted.
 */
public class ShareDeleteEvent {

    public ShareBean share;

    public ShareDeleteEvent(ShareBean share) {
        this.share = share;
    }
}
