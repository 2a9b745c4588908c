/*
 * Serializable shared post with three TYPE constants for image, voice and video. Its fields hold
 * the author, pet, counts, the like list and a location.
 */
package callara.client.android.library.bean;

import java.io.Serializable;
import java.util.LinkedList;

public class ShareBean implements Serializable {

    private static final long serialVersionUID = -4698490043555160911L;

    /** 图文 */
    public static final int TYPE_IMAGE = 1;

    /** 语音 */
    public static final int TYPE_VOICE = 2;

    /** 视频 */
    public static final int TYPE_VIDEO = 3;

    //    "id":"121212",
    //    "type":"1",
    //    "createTime":"141323123123123",
    //    "content":"分享内容",
    //    "attachment":"att",
    //    "url":"http://fhg%.jpg",
    //    "reviewNum":"23",
    //    "likeNum":"456",
    //    "isLike":"1",
    //    "isAttention":"1",   //关注
    //    "user":{"uid":"121212","nickName":"小明","icon":"http://fb...jpg", "birthday":"12312312312","cityId":"12","cityName":"深圳"},
    //    "pet":{"id":"121212","name":"小黑白","icon":"https...jpg","age":2,"gender":0,"birthday","isDefault":0},
    //    "likes":[{"uid","nickName","icon"],…]

    public long id;

    /**
     * Per the constants, 1 is image, 2 is voice and 3 is video.
     */
    public int type;

    public long createTime;

    public String content;

    public String attachment;

    public String url;

    /**
     * reviewNum and likeNum are stored counts, and nothing here ties likeNum to the size of likes.
     */
    public int reviewNum;

    public int likeNum;

    /** 是否已点赞 */
    public int isLike;

    /** 是否已关注 */
    public int isAttention;

    public UserBean user;

    public PetBean pet;

    /**
     * Users who liked the post, matching the likes array in the sample.
     */
    public LinkedList<UserBean> likes;

    /** 分享的地理位置 */
    public String address;

    public long lng;

    public long lat;
}
