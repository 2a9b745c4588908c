// Stand-in for Tencent XG push's XGPushManager (vendor SDK, not served by any registry): a plain
// stand-in with no push service behind it. Registering succeeds at once with a token made from
// the account.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {

    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        if (callback != null) {
            callback.onSuccess("xg-token-" + account, 0);
        }
    }

    public static void unregisterPush(Context context) {
    }
}
