/*
 * Declares the points and order calls under /score: exchange history, user task list, coin
 * history, order detail, order submission and invite-code use. All six take a String tag and a
 * FYPB.FY_CLIENT body and return FY_CLIENT.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.utils.retrofit.http.Body;
import callara.client.android.utils.retrofit.http.POST;
import callara.client.android.utils.retrofit.http.Tag;

/**
 * getUserTaskStatusList posts to /score/userTaskList, and the Status in its name has no separate
 * path.
 */
public interface ShopHttpProtocol {
    /**
     * 积分兑换记录列表
     */
    @POST("/score/exchangeHistoryList")
    FYPB.FY_CLIENT getExchangeHistoryList(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /**
     * 用户任务列表
     */
    @POST("/score/userTaskList")
    FYPB.FY_CLIENT getUserTaskStatusList(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /**
     * 用户猫币流水
     */
    @POST("/score/userCoinHistoryList")
    FYPB.FY_CLIENT getUserCoinHistoryList(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /**
     * 获取订单详情
     */
    @POST("/score/orderDetail")
    FYPB.FY_CLIENT getOrderDetail(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /**
     * 提交订单
     */
    @POST("/score/submitOrder")
    FYPB.FY_CLIENT submitOrder(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /**
     * 使用邀请码
     */
    @POST("/score/useInviteCode")
    FYPB.FY_CLIENT useInviteCode(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);
}
