/*
 * Holds a contact's name, account, linked user and integer friend flag.
 */
package callara.client.android.library.bean;

import com.google.gson.annotations.Expose;

public class ContactUserBean {

    public UserBean user;

    public int isFriend;

    @Expose
    public String name;

    @Expose
    public String account;

    public boolean isFriend() {
        // Only the value 1 counts as a friend.
        return isFriend == 1;
    }
}
