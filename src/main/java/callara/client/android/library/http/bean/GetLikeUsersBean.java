/*
 * Holder for a list of LikeUserBean items with a count and a time value.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.LikeUserBean;

import java.util.List;

public class GetLikeUsersBean {

    public List<LikeUserBean> likes;
    public int count;
    public long time;

}
