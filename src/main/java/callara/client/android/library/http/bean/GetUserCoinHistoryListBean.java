/*
 * Holder for a list of UserCoinHistoryBean items with a count and a time value.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.UserCoinHistoryBean;

import java.util.List;

public class GetUserCoinHistoryListBean {

    public List<UserCoinHistoryBean> coinHistoryList;
    public int count;
    public long time;

}
