/*
 * Pairs a user with a creation timestamp, both as public fields.
 */
package callara.client.android.library.bean;

public class AttentionUserBean {

    public UserBean user;

    public long createTime;

}
