/*
 * Turns the error code in a FYPB.COMMON_RESULT into an HttpException. A table built once at class
 * load pairs each known code with a prebuilt HttpException that carries a fixed Chinese
 * description. filter looks the code up and posts an account event on the common event bus for
 * three account-state codes. When the code is not in the table, it builds a new exception from the
 * server's own code and message. getDefaultHttpException returns a separate code-0 exception whose
 * message asks the user to check their network.
 */
package callara.client.android.library.exception;

import callara.client.android.library.account.Account;
import callara.client.android.library.events.AccountUnEnableEvent;
import callara.client.android.library.events.PasswordExpireEvent;
import callara.client.android.library.events.TokenExpireEvent;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.utils.EventBusUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members: the error-code constants, the lookup table and two factory methods.
 */
public class HttpExceptionFilter {
    /**
     * The private constructor blocks instantiation, so callers reach everything statically.
     */
    private HttpExceptionFilter(){}

    //http请求异常上报的相关状态码
    public static final int NO_PERMISSION = 100;
    /**
     * Codes are grouped by leading digits: 41xx account, phone, SMS and invite code; 5101 follows
     * limit; 61xx shares and comments; 62xx pets; 63xx users; 64xx help posts; 65xx store
     * exchange; 66xx pet standards.
     */
    public static final int SERVER_EXCEPTION = 500;

    /**
     * A new constant also needs its own sMaps entry in the static block; without one, filter still
     * works but returns the server's errMsg instead of local text.
     */
    public static final int ACCOUNT_REGISTERED = 4100;//账号已经注册;
    public static final int ACCOUNT_NO_REGISTER = 4101;//账号未注册;
    /**
     * Besides mapping to an exception, filter posts PasswordExpireEvent whenever this code comes
     * back.
     */
    public static final int ACCOUNT_PASSWORD_ERROR = 4102;//密码错误;
    /**
     * Besides mapping to an exception, filter posts AccountUnEnableEvent whenever this code comes
     * back.
     */
    public static final int ACCOUNT_UNENABLE = 4103;//账号不可用;
    public static final int MOBILE_REGISTERED = 4104;//手机号已被注册;
    public static final int MOBEILE_NO_REGISTER = 4105;//手机号未被注册;
    public static final int SMS_VERIFY_ERROR = 4106;//短信验证失败;
    public static final int ACCOUNT_BINDED = 4107;// 账号已绑定
    public static final int ACCOUNT_NO_BIND = 4108;// 没有绑定这个账号
    public static final int ACCOUNT_MUST_NOT_UNBIND = 4109;// 主账号不能取消绑定
    public static final int ACCOUNT_BINDED_LIKE = 4110;// 主账号已经绑定相同类型的账号
    public static final int USER_INVITE_CODE_NOT_EXISTS = 4111;//邀请码不存在
    public static final int USER_HAS_USED_INVITE_CODE = 4112;//您已经使用过邀请码
    public static final int SMS_CODE_USE_TOO_MANY = 4113;//发送短信已超过上限
    public static final int MOBILE_PHONE_IS_ERROR = 4114;//手机号码不对

    public static final int ATTENTION_USER_IS_MAX = 5101;//关注用户已达上限

    public static final int USER_HAS_NOT_PET = 6101;//用户没有宠物
    public static final int NO_DELETE_SHARE_PERMISSION = 6102;//无权删除分享
    public static final int NOT_FIND_SHARE = 6103;//分享没找到
    public static final int NO_DELETE_COMMENT_PERMISSION = 6104;//无权删除评论

    public static final int PET_NOT_EXIST = 6200;//宠物不存在;
    public static final int PET_INFO_UPDATE_ERROR = 6201;//宠物信息更新失败;
    public static final int NO_UPDATE_PET_INFO_PERMISSION = 6202;//您不是宠物的主人，没有权限更新宠物信息
    public static final int PET_FOOD_NO_EXIST = 6203;//宠物粮食不存在;

    public static final int USER_NOT_EXIST = 6300;//用户不存在;
    public static final int USER_INFO_UPDATE_ERROR = 6301;//用户信息更新失败;
    public static final int NO_GET_PET_INFO_PERMISSION = 6302;//用户不是宠物主人，没有权限获取宠物信息;

    public static final int HELP_NOT_EXISTS = 6400;//求助不存在
    public static final int HELP_REVIEW_NOT_EXISTS = 6401;//求助评论不存在
    public static final int HELP_HAS_NO_RIGHT_DELETE = 6402;//您没有权限删除不是您发布的求助
    public static final int HELP_HAS_NO_RIGHT_DELETE_REVIEW = 6403;//您没有权限删除不是您发布的求助评论
    public static final int HELP_DELETE_FAILED = 6404;//删除求助失败
    public static final int HELP_HAS_NO_RIGHT_DELETE_REVIEW_REPLY = 6405;//您没有权限删除这条回复
    public static final int HELP_REVIEW_REPLY_NOT_EXISTS = 6406;//求助评论回复不存在
    public static final int HELP_REVIEW_DELETE_FAILED = 6407;//删除求助评论失败
    public static final int HELP_REPLY_DELETE_FAILED = 6408;//删除求助回复失败
    public static final int HELP_ALREADY_REVIEW_BY_OTHER_EXPERT = 6409;//求助已经被专家回复过，其他专家不能再回复

    public static final int STORE_GOODS_NOT_EXISTS = 6500;//商品不存在
    public static final int STORE_GOODS_COUNT_NOT_ENOUGH = 6501;//商品库存不足
    public static final int STORE_USER_COIN_COUNT_NOT_ENOUGH = 6502;//用户金币不足
    public static final int STORE_SERVER_IS_BUSY = 6503;//服务器忙，请稍候再试
    public static final int STORE_EXCHANGE_FAILED = 6504;//商品兑换失败
    public static final int STORE_EXCHANGE_COUNT_EXCEED_LIMIT = 6505;//兑换数量超过每个账号兑换限制
    public static final int STORE_HISTORY_EXCHANGE_COUNT_EXCEED_LIMIT = 6506;//历史兑换数量达到每个账号兑换限制

    public static final int NO_PET_WEIGHT_STANDARD = 6600;//没有找到对应的宠物重量标准
    public static final int NO_PET_AGE_CONVERT_DATA = 6601;//没有找到对应的宠物年龄转换 数据

    /**
     * Map from code to a prebuilt exception, written only by the static block and only read after
     * that. filter returns these same instances on every hit, so all callers that get a given code
     * share one HttpException object. Each key equals the code stored inside its exception.
     */
    private static Map<Integer,HttpException> sMaps = new HashMap<>();
    static {
        // Every value put here is a new non-null HttpException, which is why filter can treat a
        // null lookup as "unknown code".
        sMaps.put(NO_PERMISSION,new HttpException(NO_PERMISSION, "无权限"));
        sMaps.put(SERVER_EXCEPTION,new HttpException(SERVER_EXCEPTION, "服务器内部异常"));

        sMaps.put(ACCOUNT_REGISTERED,new HttpException(ACCOUNT_REGISTERED, "账号已经注册"));
        sMaps.put(ACCOUNT_NO_REGISTER,new HttpException(ACCOUNT_NO_REGISTER, "账号未注册"));
        sMaps.put(ACCOUNT_PASSWORD_ERROR,new HttpException(ACCOUNT_PASSWORD_ERROR, "登陆密码错误"));
        sMaps.put(ACCOUNT_UNENABLE,new HttpException(ACCOUNT_UNENABLE,   "账号不可用"));
        sMaps.put(MOBILE_REGISTERED,new HttpException(MOBILE_REGISTERED, "手机号已经被注册"));
        sMaps.put(MOBEILE_NO_REGISTER,new HttpException(MOBEILE_NO_REGISTER, "手机号未注册"));
        sMaps.put(SMS_VERIFY_ERROR,new HttpException(SMS_VERIFY_ERROR, "短信验证失败"));
        sMaps.put(ACCOUNT_BINDED,new HttpException(ACCOUNT_BINDED, "账号已绑定"));
        sMaps.put(ACCOUNT_NO_BIND,new HttpException(ACCOUNT_NO_BIND, "没有绑定这个账号"));
        sMaps.put(ACCOUNT_MUST_NOT_UNBIND,new HttpException(ACCOUNT_MUST_NOT_UNBIND, "主账号不能取消绑定"));
        sMaps.put(ACCOUNT_BINDED_LIKE,new HttpException(ACCOUNT_BINDED_LIKE, "主账号已经绑定相同类型的账号"));
        sMaps.put(USER_INVITE_CODE_NOT_EXISTS,new HttpException(USER_INVITE_CODE_NOT_EXISTS, "邀请码不存在"));
        sMaps.put(USER_HAS_USED_INVITE_CODE,new HttpException(USER_HAS_USED_INVITE_CODE, "您已经使用过邀请码"));
        sMaps.put(SMS_CODE_USE_TOO_MANY,new HttpException(SMS_CODE_USE_TOO_MANY, "发送短信已超过上限"));
        sMaps.put(MOBILE_PHONE_IS_ERROR,new HttpException(MOBILE_PHONE_IS_ERROR, "手机号码不对"));
        sMaps.put(ATTENTION_USER_IS_MAX,new HttpException(ATTENTION_USER_IS_MAX, "关注用户已达上限"));
        sMaps.put(USER_HAS_NOT_PET,new HttpException(USER_HAS_NOT_PET, "用户没有宠物"));
        sMaps.put(NO_DELETE_SHARE_PERMISSION,new HttpException(NO_DELETE_SHARE_PERMISSION, "无权删除分享"));
        sMaps.put(NOT_FIND_SHARE,new HttpException(NOT_FIND_SHARE, "分享没找到"));
        sMaps.put(NO_DELETE_COMMENT_PERMISSION,new HttpException(NO_DELETE_COMMENT_PERMISSION, "无权删除评论"));
        sMaps.put(PET_NOT_EXIST,new HttpException(PET_NOT_EXIST, "宠物不存在"));
        sMaps.put(PET_INFO_UPDATE_ERROR,new HttpException(PET_INFO_UPDATE_ERROR, "宠物信息更新失败"));
        sMaps.put(NO_UPDATE_PET_INFO_PERMISSION,new HttpException(NO_UPDATE_PET_INFO_PERMISSION, "您不是宠物的主人，没有权限更新宠物信息"));
        sMaps.put(PET_FOOD_NO_EXIST,new HttpException(PET_FOOD_NO_EXIST, "宠物粮食不存在"));
        sMaps.put(USER_NOT_EXIST,new HttpException(USER_NOT_EXIST, "用户不存在"));
        sMaps.put(USER_INFO_UPDATE_ERROR,new HttpException(USER_INFO_UPDATE_ERROR, "用户信息更新失败"));
        sMaps.put(NO_GET_PET_INFO_PERMISSION,new HttpException(NO_GET_PET_INFO_PERMISSION, "用户不是宠物主人，没有权限获取宠物信息"));
        sMaps.put(HELP_NOT_EXISTS,new HttpException(HELP_NOT_EXISTS, "求助不存在"));
        sMaps.put(HELP_REVIEW_NOT_EXISTS,new HttpException(HELP_REVIEW_NOT_EXISTS, "求助评论不存在"));
        sMaps.put(HELP_HAS_NO_RIGHT_DELETE,new HttpException(HELP_HAS_NO_RIGHT_DELETE, "您没有权限删除不是您发布的求助"));
        sMaps.put(HELP_HAS_NO_RIGHT_DELETE_REVIEW,new HttpException(HELP_HAS_NO_RIGHT_DELETE_REVIEW, "您没有权限删除不是您发布的求助评论"));
        sMaps.put(HELP_DELETE_FAILED,new HttpException(HELP_DELETE_FAILED, "删除求助失败"));
        sMaps.put(HELP_HAS_NO_RIGHT_DELETE_REVIEW_REPLY,new HttpException(HELP_HAS_NO_RIGHT_DELETE_REVIEW_REPLY, "您没有权限删除这条回复"));
        sMaps.put(HELP_REVIEW_REPLY_NOT_EXISTS,new HttpException(HELP_REVIEW_REPLY_NOT_EXISTS, "求助评论回复不存在"));
        sMaps.put(HELP_REVIEW_DELETE_FAILED,new HttpException(HELP_REVIEW_DELETE_FAILED, "删除求助评论失败"));
        sMaps.put(HELP_REPLY_DELETE_FAILED,new HttpException(HELP_REPLY_DELETE_FAILED, "删除求助回复失败"));
        sMaps.put(HELP_ALREADY_REVIEW_BY_OTHER_EXPERT,new HttpException(HELP_ALREADY_REVIEW_BY_OTHER_EXPERT, "求助已经被专家回复过，其他专家不能再回复"));
        sMaps.put(STORE_GOODS_NOT_EXISTS,new HttpException(STORE_GOODS_NOT_EXISTS, "商品不存在"));
        sMaps.put(STORE_GOODS_COUNT_NOT_ENOUGH,new HttpException(STORE_GOODS_COUNT_NOT_ENOUGH, "商品库存不足"));
        sMaps.put(STORE_USER_COIN_COUNT_NOT_ENOUGH,new HttpException(STORE_USER_COIN_COUNT_NOT_ENOUGH, "用户金币不足"));
        sMaps.put(STORE_SERVER_IS_BUSY,new HttpException(STORE_SERVER_IS_BUSY, "服务器忙，请稍候再试"));
        sMaps.put(STORE_EXCHANGE_FAILED,new HttpException(STORE_EXCHANGE_FAILED, "商品兑换失败"));
        sMaps.put(STORE_EXCHANGE_COUNT_EXCEED_LIMIT,new HttpException(STORE_EXCHANGE_COUNT_EXCEED_LIMIT, "兑换数量超过每个账号兑换限制"));
        sMaps.put(STORE_HISTORY_EXCHANGE_COUNT_EXCEED_LIMIT,new HttpException(STORE_HISTORY_EXCHANGE_COUNT_EXCEED_LIMIT, "历史兑换数量达到每个账号兑换限制"));
        sMaps.put(NO_PET_WEIGHT_STANDARD,new HttpException(NO_PET_WEIGHT_STANDARD, "没有对应的宠物重量标准"));
        sMaps.put(NO_PET_AGE_CONVERT_DATA,new HttpException(NO_PET_AGE_CONVERT_DATA, "没有对应的宠物年龄转换数据"));
    }

    /**
     * 根据异常码找到相关异常描述
     */
    public static HttpException filter(Account account,FYPB.COMMON_RESULT result){
        // result must not be null, because getErrCode is called on it directly.
        int statusCode = result.getErrCode();
        // msg is used only by the fallback below, when the code has no table entry.
        String msg = result.getErrMsg();
        // The lookup comes before the event posts; the posts below depend only on the code, not on
        // whether a table entry exists.
        HttpException e = sMaps.get(statusCode);
        // These three codes post an event on every call, so repeated failing requests post
        // repeated events. Only TokenExpireEvent receives the account. Example: code 4102 posts
        // PasswordExpireEvent and then returns the shared table exception with "登陆密码错误".
        if (statusCode == NO_PERMISSION){
            EventBusUtil.getInstance()
                    .getCommonEventBus()
                    .post(new TokenExpireEvent(account));
        } else if (statusCode == ACCOUNT_PASSWORD_ERROR){
            EventBusUtil.getInstance()
                    .getCommonEventBus()
                    .post(new PasswordExpireEvent());
        } else if (statusCode == ACCOUNT_UNENABLE){
            EventBusUtil.getInstance()
                    .getCommonEventBus()
                    .post(new AccountUnEnableEvent());
        }

        // Fallback for codes outside the table. Example: code 7000 with errMsg "busy" gives a new
        // HttpException(7000, "busy"), and each call creates a new object.
        if (e == null){
            e = new HttpException(statusCode,msg);
        }

        // The result is never null: it is either a non-null table value or the fallback just
        // built.
        return  e;
    }

    /**
     * Returns a new object on each call; code 0 is not a key in sMaps, so it cannot collide with a
     * server code in the table.
     */
    public static HttpException getDefaultHttpException(){
        return new HttpException(0, "您的网络不给力,请检查网络");
    }
}
