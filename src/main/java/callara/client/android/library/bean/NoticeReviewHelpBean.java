/*
 * Holds one review notice: type, the help and review ids, title, content and reply text.
 */
package callara.client.android.library.bean;

public class NoticeReviewHelpBean {

    //    "type":"2",
    //    "helpId":"211",
    //    "title":"专家提问内容_简述",
    //    "content":"专家回复评论",
    //    "reply":"亲是否咨询以下问题:",
    //    "reviewId":"2121"

    public int type;

    public int helpId;

    public String title;

    public String content;

    public String reply;

    public int reviewId;


}
