package callara.client.android.library.bean;

public class UserShareReviewBean {

    //    "id":"121212",
    //    "shareType":"1",            // 分享类型1-图文，2-语音，3-视频
    //    "url":"http://fh…jpg",
    //    "shareId":"233243243",
    //    "content":"分享内容",
    //    "reviewType":0,            //评论类型1-求助，0-分享
    //    "attachment":"22",
    //    "createTime":"1413231231231231",
    //    "user":{
    //    "uid":"141113",
    //    "nickName":"啊啊啊",
    //    "icon":"http://fb...jpg",
    //    "birthday":"12312312312",
    //    "cityId":"12",
    //    "cityName":"深圳"
    //    }

    public long id;

    /**
     * The share type: 1 for image and text, 2 for voice, 3 for video.
     */
    public int shareType;

    public long shareId;

    public String content;

    public String url;

    /**
     * The value 1 marks a review on a help post and 0 a review on a share.
     */
    public int reviewType;

    public String attachment;

    public long createTime;

    public UserBean user;

}
