/*
 * Holds a Weibo friend record in which only id and name carry @Expose, so a Gson instance that
 * excludes unexposed fields reads just those two.
 */
package callara.client.android.library.bean;

import com.google.gson.annotations.Expose;

public class SinaFriendBean {

    //==uid
    /** 用户UID */
    @Expose
    public long id;

    /** 用户UID */
    public long uid;

    /** 友好显示名称 */
    @Expose
    public String name;

    /** 用户昵称 */
    public String screen_name;

    /**  微博头像地址（中图），50×50像素 */
    public String profile_image_url;

    /** 用户个人描述 */
    public String description;

    /** 用户博客地址 */
    public String url;

    /** 用户所在地 */
    public String location;

    /** 性别，m：男、f：女、n：未知 */
    public String gender;

    /**  用户在线状态，0：不在线、1：在线 */
    public int online_status;

    /** 是否为好友，1：是 */
    public int isFriend;

    public String remark;

    public boolean isFriend() {
        // Returns true only for 1; the unset default 0 means not a friend.
        return isFriend == 1;
    }


}
