/*
 * Holds a Weibo friend list together with the Weibo API error code returned with it.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.SinaFriendBean;

import java.util.List;

public class GetSinaFriendsBean {

    /** 微博接口错误码，大于0表示失败 */
    public int error_code;

    public List<SinaFriendBean> users;

}
