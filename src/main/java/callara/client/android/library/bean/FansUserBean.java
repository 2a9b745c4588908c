/*
 * A list entry that wraps a single UserBean and nothing else.
 */
package callara.client.android.library.bean;

public class FansUserBean {

    public UserBean user;

}
