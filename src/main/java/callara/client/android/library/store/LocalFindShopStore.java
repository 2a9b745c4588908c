/*
 * Keeps shop-related server results (coin history pages, task status list, exchange history pages
 * and order details) in a local cache for the account passed in, so they can be read back later.
 * Each get/save pair builds a JSONObject from a fixed "key" label plus its arguments, and the
 * object's text is the cache key handed to a BeanCache. A read finds an entry only if the matching
 * save was called earlier with the same arguments. Every method swallows all exceptions: reads
 * then return null and saves do nothing.
 */
package callara.client.android.library.store;

import callara.client.android.library.account.Account;
import callara.client.android.library.http.bean.GetExchangeHistorysBean;
import callara.client.android.library.http.bean.GetScoreTaskListBean;
import callara.client.android.library.http.bean.GetUserCoinHistoryListBean;
import callara.client.android.library.http.bean.OrderDetailBean;
import callara.client.android.library.store.file.BeanCache;

import org.json.JSONObject;

public class LocalFindShopStore {
    /**
     * Given to every BeanCache this class creates; it is set only in the constructor.
     */
    private Account mAccount;

    public LocalFindShopStore(Account account) {
        mAccount = account;
    }

    /**
     * Looks up the coin-history page stored for this time and pageSize. For example, time 0 and
     * pageSize 20 give a key holding the label, 0 and 20, and only a save with those same values
     * writes that entry. Returns null if building the JSON or the cache call throws; otherwise it
     * returns whatever getCache gives back.
     */
    public GetUserCoinHistoryListBean getUserScoreStatements(long time, int pageSize) {
        GetUserCoinHistoryListBean bean = null;
        try {
            JSONObject params = new JSONObject();
            // This label is also used by the task status list, but the added time and pageSize
            // entries make this key string differ from the one built there.
            params.put("key", "GetScoreTaskListBean");
            params.put("time", time);
            params.put("pageSize", pageSize);
            BeanCache<GetUserCoinHistoryListBean> cache = new BeanCache<>(mAccount);
            bean =
                    cache.getCache(params.toString(), GetUserCoinHistoryListBean.class);
        } catch (Exception e) {
        }
        return bean;
    }

    /**
     * Must put the same entries in the same order as getUserScoreStatements so both build the same
     * key string; a failure is swallowed, so the caller cannot tell whether the save worked.
     */
    public void saveUserScoreStatements(GetUserCoinHistoryListBean result, long time, int pageSize) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "GetScoreTaskListBean");
            params.put("time", time);
            params.put("pageSize", pageSize);
            BeanCache<GetUserCoinHistoryListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * The key holds only the label, so one task list entry is read and written no matter when it
     * is called.
     */
    public GetScoreTaskListBean getUserTaskStatusList() {
        GetScoreTaskListBean bean = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "GetScoreTaskListBean");
            BeanCache<GetScoreTaskListBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(params.toString(), GetScoreTaskListBean.class);
        } catch (Exception e) {
        }
        return bean;
    }

    /**
     * Overwrites the single entry that getUserTaskStatusList reads, since the key never varies.
     */
    public void saveUserTaskStatusList(GetScoreTaskListBean result) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "GetScoreTaskListBean");
            BeanCache<GetScoreTaskListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * Each time and pageSize pair gets its own entry; the read returns null on any exception.
     */
    public GetExchangeHistorysBean getExchangeHistoryList(long time, int pageSize) {
        GetExchangeHistorysBean bean = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "GetExchangeHistorysBean");
            params.put("time", time);
            params.put("pageSize", pageSize);
            BeanCache<GetExchangeHistorysBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(params.toString(), GetExchangeHistorysBean.class);
        } catch (Exception e) {
        }
        return bean;
    }

    /**
     * Entries and their order match getExchangeHistoryList so the key strings agree.
     */
    public void saveExchangeHistoryList(GetExchangeHistorysBean result, long time, int pageSize) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "GetExchangeHistorysBean");
            params.put("time", time);
            params.put("pageSize", pageSize);
            BeanCache<GetExchangeHistorysBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * Each orderId gets its own key, so details of different orders are stored apart.
     */
    public OrderDetailBean getOrderDetail(long orderId) {
        OrderDetailBean bean = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "OrderDetailBean");
            params.put("orderId", orderId);
            BeanCache<OrderDetailBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(params.toString(), OrderDetailBean.class);
        } catch (Exception e) {
        }
        return bean;
    }

    /**
     * Writes under the same label and orderId that getOrderDetail reads.
     */
    public void saveOrderDetail(OrderDetailBean result, long orderId) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "OrderDetailBean");
            params.put("orderId", orderId);
            BeanCache<OrderDetailBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }
}
