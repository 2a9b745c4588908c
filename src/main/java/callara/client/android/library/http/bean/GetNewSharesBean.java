/*
 * Holder for a ShareBean list, in a field named latest, with a count and a time value.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ShareBean;

import java.util.List;

public class GetNewSharesBean {

    public List<ShareBean> latest;
    public int count;
    public long time;

}
