// Stand-in for Tencent XG push's XGPushTextMessage (vendor SDK, not served by any registry): a text
// message as the push service delivers it to the app's receiver.
package com.tencent.android.tpush;

public class XGPushTextMessage {
    private final String title;
    private final String content;

    XGPushTextMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
