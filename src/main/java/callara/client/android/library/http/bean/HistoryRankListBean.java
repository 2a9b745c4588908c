/*
 * HistoryRankBean has no import, so it resolves from this same package.
 */
package callara.client.android.library.http.bean;

import java.util.List;

public class HistoryRankListBean {
    public List<HistoryRankBean> ranks;
    public int count;
    public long time;
}
