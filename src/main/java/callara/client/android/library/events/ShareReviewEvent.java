/*
 * Pairs a share with the new comment made on it. The constructor stores both references unchanged
 * in public fields.
 */
package callara.client.android.library.events;

import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.ShareReviewBean;

/**
 * A share was commented.
 */
public class ShareReviewEvent {

    public ShareBean share;
    public ShareReviewBean review;

    public ShareReviewEvent(ShareBean share, ShareReviewBean review) {
        this.share = share;
        this.review = review;
    }
}
