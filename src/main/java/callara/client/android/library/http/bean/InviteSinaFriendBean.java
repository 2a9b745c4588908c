/*
 * Carries only the Weibo API error code of an invite call.
 */
package callara.client.android.library.http.bean;

public class InviteSinaFriendBean {

    /** 微博接口错误码，大于0表示失败 */
    public int error_code;

}
