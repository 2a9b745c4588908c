/*
 * Serializable comment on a share: id, type, time, text, author and the replied-to user.
 */
package callara.client.android.library.bean;

import java.io.Serializable;

public class ShareReviewBean implements Serializable {

    private static final long serialVersionUID = -2328312732255049665L;
    /**
     * "id":"1212",
     * "type":"1",
     * "createTime":"141323123123123",
     * "content":"分享评论内容",
     * "user":{"uid","nickName","icon", "birthday","cityId","cityName"},
     * "atUser":{id,type,nickName}
     */

    public long id;

    public int type;

    public long createTime;

    public String content;

    /**
     * Author of the comment, kept apart from atUser, which names the user being answered.
     */
    public UserBean user;

    /** 回复对象（显示在回复列表中） */
    public UserBean atUser;
}
