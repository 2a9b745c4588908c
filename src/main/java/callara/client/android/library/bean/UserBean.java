package callara.client.android.library.bean;

import java.io.Serializable;
import java.util.List;

public class UserBean implements Serializable {

    private static final long serialVersionUID = -7798038995577122226L;

    /**
     {
     "uid",
     "nickName",
     "gender",
     "cityId",
     "cityName",
     "address":"深圳",
     "signature",
     "age",
     "birthday":"20150115", (20150115)
     "icon",
     “level”,
     “vip”        （1-通过认证的VIP用户  0：无效 ）
     }
     */

    public long uid;
    /** 用户昵称 */
    public String nickName;
    /** 性别1公0母 */
    public int gender;
    /** 城市id */
    public int cityId;
    /** 城市名 */
    public String cityName;
    /** 用户位置 */
    public String address;
    /** 个性签名 */
    public String signText;
    /** 年龄 */
    public int age;
    /** 头像 */
    public String icon;
    /** 等级 */
    public int level;
    /** 出生日期 */
    public long birthday;
    /** 是否为VIP 1是 其他非 */
    public int vip;

    /** 是否已关注 */
    public boolean isAttention;

    public List<PetBean> pets;

    /**
     * Uses the same rule as PetBean: only gender 1 counts as male.
     */
    public boolean isBoy() {
        return gender == 1;
    }

}
