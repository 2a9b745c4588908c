/*
 * Holder for a list of NewsMessageBean items with a count and a time value.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.NewsMessageBean;

import java.util.List;

public class NewsMessagesListBean {

    public List<NewsMessageBean> newsMessages;
    public int count;
    public long time;

}
