/*
 * Holder for a list of UserBean likes with a count and a time value.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.UserBean;

import java.util.List;

public class GetShareLikesBean {

    public List<UserBean> likes;
    public int count;
    public long time;

}
