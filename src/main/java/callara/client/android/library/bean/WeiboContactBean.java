/*
 * Holds a contact name and account string.
 */
package callara.client.android.library.bean;

public class WeiboContactBean {

    public String name;

    public String account;
}
