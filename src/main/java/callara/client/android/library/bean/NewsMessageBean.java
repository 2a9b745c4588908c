package callara.client.android.library.bean;

import java.util.List;

/**
 * One news push in the news list, shaped like the chat news card: a cover image and its articles.
 */
public class NewsMessageBean {

    /**
     * The cover of the push, shown above the articles of newsList.
     */
    public String image;

    public List<NewsInfoBean> newsList;

    /** 推送时间 */
    public long time;

}
