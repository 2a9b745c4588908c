/*
 * Notice payload that carries only its display text in content.
 */
package callara.client.android.library.bean;

public class NoticeAddFriendBean {

    //    "content":"xxx关注了你"

    public String content;

}
