/*
 * Wraps one news entry under the single public field named news.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.NewsInfoBean;

public class GetNewsInfoBean {

    public NewsInfoBean news;

}
