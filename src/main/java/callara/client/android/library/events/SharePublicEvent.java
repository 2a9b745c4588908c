/*
 * Carries the newly published share, stored as passed in its single public field.
 */
package callara.client.android.library.events;

import callara.client.android.library.bean.ShareBean;

/**
 * A share was published.
 */
public class SharePublicEvent {

    public ShareBean share;

    public SharePublicEvent(ShareBean share) {
        this.share = share;
    }
}
