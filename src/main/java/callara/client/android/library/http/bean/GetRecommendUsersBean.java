/*
 * Holder for a list of UserBean entries and their count, with no time field.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.UserBean;

import java.util.List;

public class GetRecommendUsersBean {

    public List<UserBean> users;
    public int count;

}
