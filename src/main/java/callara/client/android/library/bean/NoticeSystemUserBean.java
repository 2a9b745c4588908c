package callara.client.android.library.bean;

public class NoticeSystemUserBean {

    //    "imageUrl":"http://fb...jpg",
    //    "content":"系统通知内容",
    //    "openType":"1", (1:内部网页, 2:命令, 3:外部浏览器)
    //    "redirectUrl":"http://..."

    public String imageUrl;

    public String content;

    /**
     * Quoted in the sample, but Gson reads a numeric string into this int.
     */
    public int openType;

    public String redirectUrl;

}
