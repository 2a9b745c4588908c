/*
 * Caches news data for the given account: pages of news messages keyed by time and page size, and
 * single news items keyed by id. Each method builds a JSONObject from a label and its arguments,
 * uses its text as the key for a new BeanCache, and returns null (or does nothing) if anything
 * throws. Reads find data only after a save with equal arguments.
 */
package callara.client.android.library.store;

import callara.client.android.library.account.Account;
import callara.client.android.library.http.bean.GetNewsInfoBean;
import callara.client.android.library.http.bean.NewsMessagesListBean;
import callara.client.android.library.store.file.BeanCache;

import org.json.JSONObject;

public class LocalNewsStore {
    private Account mAccount;

    public LocalNewsStore(Account account) {
        mAccount = account;
    }

    /**
     * Looks up the message page stored for this pageSize and time; returns null on a miss or on
     * any exception.
     */
    public NewsMessagesListBean getNewsMessageList(long time, int pageSize) {
        NewsMessagesListBean bean = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "NewsMessagesListBean");
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<NewsMessagesListBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(params.toString(), NewsMessagesListBean.class);
        } catch (Exception e) {
        }
        return bean;
    }

    /**
     * Puts pageSize before time, exactly as the getter does, so both build the same key string.
     */
    public void saveNewsMessageList(NewsMessagesListBean result, long time, int pageSize) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "NewsMessagesListBean");
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<NewsMessagesListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * Each newsId maps to its own key, so items are stored apart from each other.
     */
    public GetNewsInfoBean getNewsInfo(long newsId) {
        GetNewsInfoBean bean = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "GetNewsInfoBean");
            params.put("newsId", newsId);
            BeanCache<GetNewsInfoBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(params.toString(), GetNewsInfoBean.class);
        } catch (Exception e) {
        }
        return bean;
    }

    /**
     * Any exception is swallowed; the caller cannot tell whether the item was stored.
     */
    public void saveNewsInfo(GetNewsInfoBean result, long newsId) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "GetNewsInfoBean");
            params.put("newsId", newsId);
            BeanCache<GetNewsInfoBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }
}
