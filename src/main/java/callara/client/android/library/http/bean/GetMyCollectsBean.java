/*
 * Holder for a list of CollectBean items with a count and a time value.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.CollectBean;

import java.util.List;

public class GetMyCollectsBean {

    public List<CollectBean> collectList;
    public int count;
    public long time;

}
