/*
 * Declares the account calls. Login, logout, registration and password reset sit under /login, and
 * follow and fan lists under /friend. A keyword search sits under /search, and profile, location,
 * blacklist, collect, delivery-address, wealth, post, contact-upload and account-binding calls sit
 * under /user. Every method posts a FYPB.FY_CLIENT message and returns the reply as FY_CLIENT.
 * Only login, getUserAttentions and getUserFanses take a String tag, while the other thirty take
 * just the body.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.utils.retrofit.http.Body;
import callara.client.android.utils.retrofit.http.POST;
import callara.client.android.utils.retrofit.http.Tag;

/**
 * Several names point at paths that are easy to swap. cancelCollect posts to
 * /user/cancelCollectByTarget while cancelCollects posts to /user/cancelCollect. attentionUsers
 * posts to /friend/addList while getUserAttentions posts to /friend/attentionList, and setBlack
 * posts to /user/addBlack. Following uses two separate path sets: /friend/add and /friend/del, and
 * /user/collect with the two cancel paths. Contact uploads come in matching pairs:
 * contactsUserUpload with getUploadContactsUser, and weiboContactsUserUpload with
 * getUploadWeiboContactsUser. accountBind, cancelAccountBind and bindAccountList bind an account,
 * remove a binding and list bindings.
 */
public interface UserHttpProtocol {
    /** 登录 */
    @POST("/login/login")
    FYPB.FY_CLIENT login(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);
    /** 登出 */
    @POST("/login/logout")
    FYPB.FY_CLIENT logout(@Body FYPB.FY_CLIENT requestBean);
    /** 注册 */
    @POST("/login/reg")
    FYPB.FY_CLIENT register(@Body FYPB.FY_CLIENT requestBean);
    /** 重置密码 */
    @POST("/login/resetPassword")
    FYPB.FY_CLIENT resetPassword(@Body FYPB.FY_CLIENT requestBean);
    /** 更新用户信息 */
    @POST("/user/update")
    FYPB.FY_CLIENT update(@Body FYPB.FY_CLIENT requestBean);
    /** 获取用户信息 */
    @POST("/user/info")
    FYPB.FY_CLIENT getUserInfo(@Body FYPB.FY_CLIENT requestBean);
    /** 获取用户信息列表 */
    @POST("/user/sysUserInfo")
    FYPB.FY_CLIENT getSysUserInfo(@Body FYPB.FY_CLIENT requestBean);
    /**
     * 根据关键字获用户列表
     */
    @POST("/search/getUserByKeyword")
    FYPB.FY_CLIENT getUserByKeyword(@Body FYPB.FY_CLIENT requestBean);
    /**
     * 关注用户列表
     * 我关注了多少人
     */
    @POST("/friend/attentionList")
    FYPB.FY_CLIENT getUserAttentions(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);
    /**
     * 用户粉丝列表
     * 我的Fans
     */
    @POST("/friend/fansList")
    FYPB.FY_CLIENT getUserFanses(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);
    /* for  App friend*/
    /** 推荐用户 */
    @POST("/friend/recommend")
    FYPB.FY_CLIENT getRecommendUsers(@Body FYPB.FY_CLIENT requestBean);
    /** 添加关注,偷窥 */
    @POST("/friend/add")
    FYPB.FY_CLIENT addFriend(@Body FYPB.FY_CLIENT requestBean);
    /** 取消关注，偷窥 */
    @POST("/friend/del")
    FYPB.FY_CLIENT delFriend(@Body FYPB.FY_CLIENT requestBean);
    /** 关注列表 */
    @POST("/friend/addList")
    FYPB.FY_CLIENT attentionUsers(@Body FYPB.FY_CLIENT requestBean);
    /* for  App block*/
    /** 更新用户经纬度信息 */
    @POST("/user/updateLocation")
    FYPB.FY_CLIENT updateLocation(@Body FYPB.FY_CLIENT requestBean);
    /** 获取拉黑用户列表*/
    @POST("/user/blackList")
    FYPB.FY_CLIENT getBlackList(@Body FYPB.FY_CLIENT requestBean);
    /** 取消拉黑**/
    @POST("/user/cancelBlack")
    FYPB.FY_CLIENT cancelBlack(@Body FYPB.FY_CLIENT requestBean);
    /** 设置黑名单*/
    @POST("/user/addBlack")
    FYPB.FY_CLIENT setBlack(@Body FYPB.FY_CLIENT requestBean);

    /** 获取粉加米关注*/
    @POST("/user/getMyCollectList")
    FYPB.FY_CLIENT getMyCollectList(@Body FYPB.FY_CLIENT requestBean);
    /** 取消关注*/
    @POST("/user/cancelCollectByTarget")
    FYPB.FY_CLIENT cancelCollect(@Body FYPB.FY_CLIENT requestBean);
    /** 取消关注列表*/
    @POST("/user/cancelCollect")
    FYPB.FY_CLIENT cancelCollects(@Body FYPB.FY_CLIENT requestBean);
    /** 关注*/
    @POST("/user/collect")
    FYPB.FY_CLIENT collect(@Body FYPB.FY_CLIENT requestBean);
    /** 收获地址接口*/
    @POST("/user/getDeliveryAddress")
    FYPB.FY_CLIENT getDeliveryAddress(@Body FYPB.FY_CLIENT requestBean);
    /** 更新收获地址 */
    @POST("/user/updateDeliveryAddress")
    FYPB.FY_CLIENT updateDeliveryAddress(@Body FYPB.FY_CLIENT requestBean);

    /** 获取用户的猫币数量*/
    @POST("/user/getUserWealth")
    FYPB.FY_CLIENT getUserWealth(@Body FYPB.FY_CLIENT requestBean);
    /** 获取用户发布的所有动态*/
    @POST("/user/getMyPosts")
    FYPB.FY_CLIENT getMyPosts(@Body FYPB.FY_CLIENT requestBean);
    /** 上传通讯录用户信息*/
    @POST("/user/contactsUserUpload")
    FYPB.FY_CLIENT contactsUserUpload(@Body FYPB.FY_CLIENT requestBean);
    /** 获取已上传的通讯录用户信息列表*/
    @POST("/user/getUploadContactsUser")
    FYPB.FY_CLIENT getUploadContactsUser(@Body FYPB.FY_CLIENT requestBean);
    /** 获取已上传的微博关系信息数量*/
    @POST("/user/getUploadWeiboContactsUser")
    FYPB.FY_CLIENT getUploadWeiboContactsUser(@Body FYPB.FY_CLIENT requestBean);
    /** 上传微博通讯录用户信息*/
    @POST("/user/weiboContactsUserUpload")
    FYPB.FY_CLIENT weiboContactsUserUpload(@Body FYPB.FY_CLIENT requestBean);
    /** 账号绑定*/
    @POST("/user/accountBind")
    FYPB.FY_CLIENT accountBind(@Body FYPB.FY_CLIENT requestBean);
    /** 解除绑定*/
    @POST("/user/cancelAccountBind")
    FYPB.FY_CLIENT cancelAccountBind(@Body FYPB.FY_CLIENT requestBean);
    /** 已绑定的账号列表*/
    @POST("/user/bindAccountList")
    FYPB.FY_CLIENT bindAccountList(@Body FYPB.FY_CLIENT requestBean);
}
