/*
 * Holder for a list of UserBean entries named blackList, plus a count.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.UserBean;

import java.util.List;

public class GetBlackUserList {

    public List<UserBean> blackList;
    public int count;

}
