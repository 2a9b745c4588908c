/*
 * Two POST calls under /news fetch the message count and the message list. Both take a String tag
 * plus a FYPB.FY_CLIENT request and return FY_CLIENT.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.utils.retrofit.http.Body;
import callara.client.android.utils.retrofit.http.POST;
import callara.client.android.utils.retrofit.http.Tag;

public interface NewsHttpProtocol {
    /** 消息数量 */
    @POST("/news/info")
    FYPB.FY_CLIENT getNewsInfo(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 消息列表 */
    @POST("/news/messageList")
    FYPB.FY_CLIENT getNewsMessageList(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

}
