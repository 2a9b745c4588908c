/*
 * Holds a divider flag, a date string and a list of UserCoinHistoryBean entries.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.UserCoinHistoryBean;

import java.util.List;

public class UserCoinHistoryListBean {

    public boolean isDivider;
    public String date;        
    public List<UserCoinHistoryBean> userCoinHistoryBeans;

}
