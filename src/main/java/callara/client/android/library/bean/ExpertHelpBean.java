package callara.client.android.library.bean;

import java.io.Serializable;

/**
 * One expert help post. Its type (0 to 4) matches the TYPE_ constants, where 0 is used for "all"
 * rather than as a real post type.
 */
public class ExpertHelpBean implements Serializable {

    public static final int TYPE_All = 0;

    public static final int TYPE_MEDICAL = 1;

    public static final int TYPE_CONSERVATION = 2;

    public static final int TYPE_TRAINING = 3;

    public static final int TYPE_OTHER = 4;

    private static final long serialVersionUID = 5096483694234694074L;

    /**
     * "id":"122203",
     * "title":"专家求助标题",
     * "content":"求助内容,",
     * "type":"1",
     * "isHot":"0",
     * "isTop":"0",
     * "isEssence":"0",
     * "reviewCount":"3",  ==("回复数")
     * "isNew":"0",    ==("新")
     * "hasImage"："0",   ==("图标")
     * "isCollect":"0",    ==("是否收藏")
     *
     * "user":{
     * "uid":"121212",
     * "nickName":"小明",
     * "icon":"http://fb...jpg",
     * "birthday":"12312312312",
     * "cityId":"12",
     * "cityName":"深圳"
     * },    ==("个人信息")
     */

    public long id;

    public String title;

    public String content;

    public long createTime;

    /**
     * 求助类型
     * 1-医疗（检疫）  --标红
     * 2-疾病（保健）  --标蓝
     * 3-训导（繁育）  --标橙色
     * 4-其它         --标黑
     */
    public int type;

    /** 1-true 热， 热 */
    public int isHot;

    /** 1-true 固定 顶 */
    public int isTop;

    /** 1-true 精 */
    public int isEssence;

    /** 1-true 新 */
    public int isNew;

    /** 是否有图 */
    public int hasImage;

    /** 是否收藏，1-是 */
    public int isCollect;

    /** 图片链接地址 */
    public String[] imageUrls;

    /** 回复数 */
    public int reviewCount;

    /** 最新回复时间 */
    public long newReplyTime;

    /** 用户信息 */
    public UserBean user;

    /**
     * The server sends flags as ints, and only exactly 1 counts as true; 0 or any other value is
     * false.
     */
    public boolean isHot() {
        return isHot == 1;
    }

    public boolean isTop() {
        return isTop == 1;
    }

    public boolean isEssence() {
        return isEssence == 1;
    }

    public boolean isNew() {
        return isNew == 1;
    }

    public boolean hasImage() {
        return hasImage == 1;
    }
}
