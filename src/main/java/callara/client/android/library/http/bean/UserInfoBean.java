/*
 * Serializable profile holder that joins a UserBean, its pets, counters and a code string; its int
 * flags are read through boolean helpers.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.UserBean;

import java.io.Serializable;
import java.util.List;

public class UserInfoBean implements Serializable {

    private static final long serialVersionUID = 5654884093799807848L;

    //1：已关注
    public int isAttention;
    
    //关注数量
    public int attNum;
    //被关注(粉丝)数量
    public int fansNum;
    //喜欢数量
    public int likeNum;
    //1：已关联黑名单；2：未关联黑名单;
    public int isBlack;
    //今日活跃
    public int todayActive;
    //累计活跃天数
    public int activeDay;
    public int shareCount;

    public UserBean user;
    public List<PetBean> pets;
    
    public String code;

    /**
     * Any value but 1 reads as false, including the default 0 when the field is absent.
     */
    public boolean isAttention() {
        return (isAttention == 1);
    }

    public boolean isBlack() {
        return (isBlack == 1);
    }

    /**
     * Writes 1 or 2, never 0, so isBlack() gives back the value passed.
     */
    public void setBlack(boolean black) {
        if(black) {
            isBlack = 1;
        } else {
            isBlack = 2;
        }
    }
}
