/*
 * Serializable review on an expert help post. It holds the author, content, review time, integer
 * flags, and a nested list of replies with a separate reply count.
 */
package callara.client.android.library.bean;

import java.io.Serializable;
import java.util.List;

public class ExpertHelpReviewBean implements Serializable {

    private static final long serialVersionUID = -6652813219670551714L;

    //    "id":"1212",
    //    "content":"题研究发现，美国证件雪花展览和技术流程的领导相对  技术流程人，海博客联合视频教程技术流程海博客联合视频教程的  题研究发现，美国海博客联合视频教程的相关研究机构相",
    //    "cell":"12123112312",
    //    "isExpert":"1",   //1:专家 0:非专家
    //    "user":{
    //            "uid":"12122",
    //            "nickName":"啊啊啊",
    //            "birthday":"12312312312",
    //            "cityId":"1212",
    //            "cityName":"深圳",
    //            "icon":"http://fb...jpg"
    //    },

    public long id;

    /** 发布时间 */
    public long reviewTime;

    public String content;

    public int cell;

    /**
     * Per the sample above, 1 means the author is an expert and 0 means not.
     */
    public int isExpert;

    public int type;

    public UserBean user;

    public int replyCount;

    /**
     * replyCount is held separately, and nothing in this class keeps it equal to this list's size.
     */
    public List<ExpertHelpReviewReplyBean> replyList;

    public int isPublisher;

}
