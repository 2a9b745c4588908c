/*
 * A date value paired with the list of ranked shares for it.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ShareBean;

import java.util.List;

public class HistoryRankBean {
    public long date;
    public List<ShareBean> shares;
}
