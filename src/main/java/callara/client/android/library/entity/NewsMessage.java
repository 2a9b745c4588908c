/*
 * Body of a chat news message: one image URL and the list of news entries.
 */
package callara.client.android.library.entity;

import callara.client.android.library.bean.NewsInfoBean;

import java.util.List;

/**
 * 聊天资讯消息：{"image":url, "newsList":[NewsInfoBean…]}
 */
public class NewsMessage {

    public String image;

    public List<NewsInfoBean> newsList;

}
