/*
 * Covers the shared-post feed under /share: listing by friend, pet, user, choice, newest and rank,
 * and reading one post with its reviews and likes. It also holds the writes that add, delete,
 * like, unlike and review. Each of the nineteen methods takes a String tag ahead of the
 * FYPB.FY_CLIENT body and returns the reply as FY_CLIENT, so reads and writes share one call
 * pattern. Liking and unliking are separate endpoints, not one toggle.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.utils.retrofit.http.Body;
import callara.client.android.utils.retrofit.http.POST;
import callara.client.android.utils.retrofit.http.Tag;

/**
 * Several names differ from their paths, so search by path when tracing a server call. newShares
 * posts to /share/latest, getLikeUsers to /share/userLikes, getShareLikes to /share/likes and
 * getUserLikesMessage to /share/userLikesMessage. Rank lists come in two forms,
 * /share/historyRankList and /share/dayRankList. Deleting a post and deleting one of its reviews
 * use /share/del and /share/delReview.
 */
public interface ShareHttpProtocol {
    /** 好友秀 */
    @POST("/share/friendShares")
    FYPB.FY_CLIENT friendShares(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 萌宠秀 */
    @POST("/share/petShares")
    FYPB.FY_CLIENT petShares(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 某只萌宠秀列表 */
    @POST("/share/userShares")
    FYPB.FY_CLIENT userShares(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 发布萌宠秀接口 */
    @POST("/share/add")
    FYPB.FY_CLIENT addShare(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 删除萌宠秀 */
    @POST("/share/del")
    FYPB.FY_CLIENT deleteShare(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 删除萌宠秀评论 */
    @POST("/share/delReview")
    FYPB.FY_CLIENT deleteShareReview(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 萌宠秀详情 */
    @POST("/share/info")
    FYPB.FY_CLIENT getShareInfo(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 评论列表 */
    @POST("/share/reviews")
    FYPB.FY_CLIENT getShareReviews(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 某个用户的评论列表 */
    @POST("/share/userReviews")
    FYPB.FY_CLIENT getUserShareReviews(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 获取集赞列表 */
    @POST("/share/likes")
    FYPB.FY_CLIENT getShareLikes(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 点赞 */
    @POST("/share/like")
    FYPB.FY_CLIENT likeShare(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 取消点赞 */
    @POST("/share/unLike")
    FYPB.FY_CLIENT unlikeShare(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 发布评论 */
    @POST("/share/review")
    FYPB.FY_CLIENT reviewShare(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 宠物精选列表 */
    @POST("/share/choice")
    FYPB.FY_CLIENT choiceShares(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 最新列表 */
    @POST("/share/latest")
    FYPB.FY_CLIENT newShares(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 历史周新人排行 */
    @POST("/share/historyRankList")
    FYPB.FY_CLIENT getHistoryRankList(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 每天新人排行 */
    @POST("/share/dayRankList")
    FYPB.FY_CLIENT getDayRankList(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 点赞数量 */
    @POST("/share/userLikesMessage")
    FYPB.FY_CLIENT getUserLikesMessage(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 接口获取用户点赞详情列表用来标注用户显示用户之间的关系 */
    @POST("/share/userLikes")
    FYPB.FY_CLIENT getLikeUsers(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

}
