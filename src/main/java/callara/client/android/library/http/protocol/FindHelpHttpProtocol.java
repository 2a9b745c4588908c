/*
 * Maps the help-post feature to POST endpoints under /help and the expert listings under /expert,
 * all exchanging FYPB.FY_CLIENT messages in both directions. Only the new, essence and all post
 * lists, the search and the search suggestions take a String tag. The rest take only the body,
 * including the detail call, both review lists and the expert calls.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.utils.retrofit.http.Body;
import callara.client.android.utils.retrofit.http.POST;
import callara.client.android.utils.retrofit.http.Tag;

/**
 * Method names and paths do not always match word for word, so pick by path when adding a
 * counterpart. replyHelp posts to /help/reply and reviewHelp to /help/review. deleteHelpReply and
 * deleteHelpReview target /help/deleteReply and /help/deleteReview. getHelpReviewList and
 * getHelpReviewReplyList read /help/reviewList and /help/reviewReplyList.
 */
public interface FindHelpHttpProtocol {
    /** 获取新帖列表 */
    @POST("/help/newList")
    FYPB.FY_CLIENT getNewHelpList(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);
    /** 获取精华帖列表 */
    @POST("/help/essenceList")
    FYPB.FY_CLIENT getEssenceHelpList(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);
    /** 获取全部帖列表 */
    @POST("/help/allList")
    FYPB.FY_CLIENT getAllHelpList(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);
    /** 获取帖详情 */
    @POST("/help/detail")
    FYPB.FY_CLIENT getHelpDetail(@Body FYPB.FY_CLIENT requestBean);
    /** 获取回复的回复列表 */
    @POST("/help/reviewReplyList")
    FYPB.FY_CLIENT getHelpReviewReplyList(@Body FYPB.FY_CLIENT requestBean);
    /** 获取回复列表 */
    @POST("/help/reviewList")
    FYPB.FY_CLIENT getHelpReviewList(@Body FYPB.FY_CLIENT requestBean);
    /** 找找搜索 */
    @POST("/help/search")
    FYPB.FY_CLIENT getHelpSearch(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);
    /** 找找搜索推荐 */
    @POST("/help/searchSuggest")
    FYPB.FY_CLIENT getHelpSearchSuggest(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);


    /** 回复发帖 */
    @POST("/help/reply")
    FYPB.FY_CLIENT replyHelp(@Body FYPB.FY_CLIENT requestBean);
    /** 回复回复 */
    @POST("/help/review")
    FYPB.FY_CLIENT reviewHelp(@Body FYPB.FY_CLIENT requestBean);
    /** 回复信息 */
    @POST("/help/reviewInfo")
    FYPB.FY_CLIENT reviewInfo(@Body FYPB.FY_CLIENT requestBean);
    /** 发布找找 */
    @POST("/help/publish")
    FYPB.FY_CLIENT publishHelp(@Body FYPB.FY_CLIENT requestBean);
    /** 删除帖子 */
    @POST("/help/delete")
    FYPB.FY_CLIENT deleteHelp(@Body FYPB.FY_CLIENT requestBean);
    /** 删除帖子回复 */
    @POST("/help/deleteReply")
    FYPB.FY_CLIENT deleteHelpReply(@Body FYPB.FY_CLIENT requestBean);
    /** 删除帖子回复回复 */
    @POST("/help/deleteReview")
    FYPB.FY_CLIENT deleteHelpReview(@Body FYPB.FY_CLIENT requestBean);

    /** 专家列表 */
    @POST("/expert/expertList")
    FYPB.FY_CLIENT getExpertList(@Body FYPB.FY_CLIENT requestBean);
    /** 专家详情 */
    @POST("/expert/expertDetail")
    FYPB.FY_CLIENT getExpertDetail(@Body FYPB.FY_CLIENT requestBean);

}
