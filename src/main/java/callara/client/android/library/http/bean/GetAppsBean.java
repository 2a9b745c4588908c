/*
 * Holder for a list of AppBean items with a count and a time value.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.AppBean;

import java.util.List;

public class GetAppsBean {

    public List<AppBean> apps;
    public int count;
    public long time;

}
