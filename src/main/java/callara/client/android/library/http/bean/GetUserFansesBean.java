/*
 * Holder for a list of FansUserBean items with a count and a time value.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.FansUserBean;

import java.util.List;

public class GetUserFansesBean {

    public List<FansUserBean> fans;
    public int count;
    public long time;

}
