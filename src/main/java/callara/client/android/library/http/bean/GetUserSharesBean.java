/*
 * Holder for a list of ShareBean items with a count and a time value.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ShareBean;

import java.util.List;

public class GetUserSharesBean {

    public List<ShareBean> shares;
    public int count;
    public long time;

}
