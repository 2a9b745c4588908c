/*
 * Holds one bound account: its type, account string, ownership flag and name.
 */
package callara.client.android.library.bean;

public class BindAccount {

    public int type;

    public String account;

    /** 绑定自己：1，绑定别人：2 */
    public int isRegAccount;

    public String thridName;

}
