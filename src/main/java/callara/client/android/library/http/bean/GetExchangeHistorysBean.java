/*
 * Holder for a list of ExchangeHistoryBean items with a count and a time value.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ExchangeHistoryBean;

import java.util.List;

public class GetExchangeHistorysBean {

    public List<ExchangeHistoryBean> historyList;
    public int count;
    public long time;

}
