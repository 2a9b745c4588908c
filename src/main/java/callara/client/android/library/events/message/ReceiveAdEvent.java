/*
 * Bundles two ReceiveAdMessageRequestBody values, choiceAds and findAds, into one object; the
 * constructor stores both as given, with no null checks.
 */
package callara.client.android.library.events.message;

import callara.client.android.library.socket.bean.ReceiveAdMessageRequestBody;

public class ReceiveAdEvent {

    public ReceiveAdMessageRequestBody choiceAds;
    public ReceiveAdMessageRequestBody findAds;

    public ReceiveAdEvent(ReceiveAdMessageRequestBody choiceAds, ReceiveAdMessageRequestBody findAds) {
        this.choiceAds = choiceAds;
        this.findAds = findAds;
    }
}
