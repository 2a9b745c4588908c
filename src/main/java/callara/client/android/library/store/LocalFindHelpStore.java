/*
 * Caches help lists, expert data, reviews and a keyword list on the device. Each entry is keyed by
 * a JSON string built from a fixed label plus the request parameters. Each getter and its matching
 * saver build the same key with the same fields in the same order, so a value saved with given
 * arguments is found again with those arguments. Every call creates a new BeanCache for the
 * account and swallows all exceptions. Getters return null both on a miss and on any error, so
 * null cannot tell the two apart, and savers fail silently.
 */
package callara.client.android.library.store;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ExpertBean;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.ExpertHelpKeywordsBean;
import callara.client.android.library.http.bean.ExpertListBean;
import callara.client.android.library.http.bean.GetExpertHelpListBean;
import callara.client.android.library.http.bean.GetExpertHelpReviewListBean;
import callara.client.android.library.http.bean.GetExpertHelpReviewReptyListBean;
import callara.client.android.library.http.bean.GetHelpReviewInfoBean;
import callara.client.android.library.store.file.BeanCache;

import java.util.List;

import org.json.JSONObject;

public class LocalFindHelpStore {
    /**
     * Passed to each BeanCache created below; no cache object is kept between calls.
     */
    private Account mAccount;
    
    public LocalFindHelpStore(Account account) {
        mAccount = account;
    }
    
    /**
     * Paging values are part of the key, so each combination of type, time and pageSize is a
     * separate entry. With the same type and pageSize, time 0 and a later time read different
     * entries.
     */
    public GetExpertHelpListBean getAllHelpList(int type, long time, int pageSize) {
        GetExpertHelpListBean bean = null;
        try {
            JSONObject keyJsonObject = new JSONObject();
            // The label keeps this list apart from the essence and new lists, which take the same
            // three parameters.
            keyJsonObject.put("key", "AllHelpList");
            keyJsonObject.put("type", type);
            keyJsonObject.put("pageSize", pageSize);
            keyJsonObject.put("time", time);
            BeanCache<GetExpertHelpListBean> cache = new BeanCache<>(mAccount);
            // A miss leaves bean null; an exception from the JSON or cache call skips the
            // assignment, so the result is null too.
            bean = cache.getCache(keyJsonObject.toString(), GetExpertHelpListBean.class);
        } catch (Exception e) {
        }
        return bean;
    }
    
    /**
     * Builds the key exactly as getAllHelpList does; any change to its fields or their order must
     * be made in both, or saved entries may no longer be found.
     */
    public void saveAllHelpList(GetExpertHelpListBean result, int type, long time, int pageSize) {
        try {
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "AllHelpList");
            keyJsonObject.put("type", type);
            keyJsonObject.put("pageSize", pageSize);
            keyJsonObject.put("time", time);
            BeanCache<GetExpertHelpListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(keyJsonObject.toString(), result);
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Same key shape as the all list under its own label, so the two lists never share entries.
     */
    public GetExpertHelpListBean getEssenceHelpList(int type, long time, int pageSize) {
        GetExpertHelpListBean bean = null;
        try {
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "EssenceHelpList");
            keyJsonObject.put("type", type);
            keyJsonObject.put("pageSize", pageSize);
            keyJsonObject.put("time", time);
            BeanCache<GetExpertHelpListBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(keyJsonObject.toString(), GetExpertHelpListBean.class);
        } catch (Exception e) {
        }
        return bean;
    }
    
    /**
     * Must keep the same label and field order as getEssenceHelpList.
     */
    public void saveEssenceHelpList(GetExpertHelpListBean result, int type, long time, int pageSize) {
        try {
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "EssenceHelpList");
            keyJsonObject.put("type", type);
            keyJsonObject.put("pageSize", pageSize);
            keyJsonObject.put("time", time);
            BeanCache<GetExpertHelpListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(keyJsonObject.toString(), result);
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Keyed by uid alone, so one entry per expert, and a later save uses the same key.
     */
    public ExpertBean getExpertDetail(long uid) {
        ExpertBean bean = null;
        try {
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "ExpertDetail");
            keyJsonObject.put("uid", uid);
            BeanCache<ExpertBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(keyJsonObject.toString(), ExpertBean.class);
        } catch (Exception e) {
        }
        return bean;
    }
    
    /**
     * The key must match getExpertDetail's label and field.
     */
    public void saveExpertDetail(ExpertBean result, long uid) {
        try {
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "ExpertDetail");
            keyJsonObject.put("uid", uid);
            BeanCache<ExpertBean> cache = new BeanCache<>(mAccount);
            cache.putCache(keyJsonObject.toString(), result);
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Both ids are in the key, so the same reviewId under a different helpId is a separate entry.
     */
    public GetHelpReviewInfoBean getHelpReviewInfo(long reviewId, long helpId) {
        GetHelpReviewInfoBean bean = null;
        try {
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "HelpReviewInfo");
            keyJsonObject.put("reviewId", reviewId);
            keyJsonObject.put("helpId", helpId);
            BeanCache<GetHelpReviewInfoBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(keyJsonObject.toString(), GetHelpReviewInfoBean.class);
        } catch (Exception e) {
        }
        return bean;
    }
    
    public void saveHelpReviewInfo(GetHelpReviewInfoBean result, long reviewId, long helpId) {
        try {
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "HelpReviewInfo");
            keyJsonObject.put("reviewId", reviewId);
            keyJsonObject.put("helpId", helpId);
            BeanCache<GetHelpReviewInfoBean> cache = new BeanCache<>(mAccount);
            cache.putCache(keyJsonObject.toString(), result);
        } catch (Exception e) {
            
        }
    }
    
    /**
     * One entry per type with no paging fields, so the whole expert list for a type is stored
     * together.
     */
    public ExpertListBean getExpertList(int type) {
        ExpertListBean bean = null;
        try {
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "ExpertList");
            keyJsonObject.put("type", type);
            BeanCache<ExpertListBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(keyJsonObject.toString(), ExpertListBean.class);
        } catch (Exception e) {
        }
        return bean;
    }
    
    public void saveExpertList(ExpertListBean result, int type) {
        try {
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "ExpertList");
            keyJsonObject.put("type", type);
            BeanCache<ExpertListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(keyJsonObject.toString(), result);
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Third list with the same key fields, told apart from the other two only by its label.
     */
    public GetExpertHelpListBean getNewHelpList(int type, long time, int pageSize) {
        GetExpertHelpListBean bean = null;
        try {
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "NewHelpList");
            keyJsonObject.put("type", type);
            keyJsonObject.put("pageSize", pageSize);
            keyJsonObject.put("time", time);
            BeanCache<GetExpertHelpListBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(keyJsonObject.toString(), GetExpertHelpListBean.class);
        } catch (Exception e) {
        }
        return bean;
    }
    
    public void saveNewHelpList(GetExpertHelpListBean result, int type, long time, int pageSize) {
        try {
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "NewHelpList");
            keyJsonObject.put("type", type);
            keyJsonObject.put("pageSize", pageSize);
            keyJsonObject.put("time", time);
            BeanCache<GetExpertHelpListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(keyJsonObject.toString(), result);
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Keyed by helpId only.
     */
    public ExpertHelpBean getHelpDetail(long helpId) {
        ExpertHelpBean bean = null;
        try {
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "HelpDetail");
            keyJsonObject.put("helpId", helpId);
            BeanCache<ExpertHelpBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(keyJsonObject.toString(), ExpertHelpBean.class);
        } catch (Exception e) {
        }
        return bean;
    }
    
    public void saveHelpDetail(ExpertHelpBean result, long helpId) {
        try {
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "HelpDetail");
            keyJsonObject.put("helpId", helpId);
            BeanCache<ExpertHelpBean> cache = new BeanCache<>(mAccount);
            cache.putCache(keyJsonObject.toString(), result);
        } catch (Exception e) {
            
        }
    }
    
    /**
     * The key combines helpId with the paging values, so each page of a help's reviews is stored
     * on its own.
     */
    public GetExpertHelpReviewListBean getHelpReviewList(long helpId, long time, int pageSize) {
        GetExpertHelpReviewListBean bean = null;
        try {
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "HelpReviewList");
            keyJsonObject.put("helpId", helpId);
            keyJsonObject.put("pageSize", pageSize);
            keyJsonObject.put("time", time);
            BeanCache<GetExpertHelpReviewListBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(keyJsonObject.toString(), GetExpertHelpReviewListBean.class);
        } catch (Exception e) {
        }
        return bean;
    }
    
    public void saveHelpReviewList(GetExpertHelpReviewListBean result, long helpId, long time, int pageSize) {
        try {
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "HelpReviewList");
            keyJsonObject.put("helpId", helpId);
            keyJsonObject.put("pageSize", pageSize);
            keyJsonObject.put("time", time);
            BeanCache<GetExpertHelpReviewListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(keyJsonObject.toString(), result);
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Takes pageSize before time, unlike the other paged methods, but the key is built in the same
     * order as in its saver, so the pair still matches.
     */
    public GetExpertHelpReviewReptyListBean getHelpReviewReptyList(long reviewId, int pageSize, long time) {
        GetExpertHelpReviewReptyListBean bean = null;
        try {
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "HelpReviewReptyList");
            keyJsonObject.put("reviewId", reviewId);
            keyJsonObject.put("pageSize", pageSize);
            keyJsonObject.put("time", time);
            BeanCache<GetExpertHelpReviewReptyListBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(keyJsonObject.toString(), GetExpertHelpReviewReptyListBean.class);
        } catch (Exception e) {
        }
        return bean;
    }
    
    /**
     * Callers must pass pageSize before time here, matching the getter's parameter order.
     */
    public void saveHelpReviewReptyList(GetExpertHelpReviewReptyListBean result, long reviewId, int pageSize, long time) {
        try {
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "HelpReviewReptyList");
            keyJsonObject.put("reviewId", reviewId);
            keyJsonObject.put("pageSize", pageSize);
            keyJsonObject.put("time", time);
            BeanCache<GetExpertHelpReviewReptyListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(keyJsonObject.toString(), result);
        } catch (Exception e) {
            
        }
    }
    
    /**
     * A single entry whose key holds only the label.
     */
    public ExpertHelpKeywordsBean getExpertHelpKeywordsBean() {
        ExpertHelpKeywordsBean bean = null;
        try {
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "ExpertHelpKeywordsBean");
            BeanCache<ExpertHelpKeywordsBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(keyJsonObject.toString(), ExpertHelpKeywordsBean.class);
        } catch (Exception e) {
        }
        return bean;
    }
    
    /**
     * Trims the caller's keyword list in place before saving, so the bean passed in is changed
     * too.
     */
    public void saveExpertHelpKeywordsBean(ExpertHelpKeywordsBean result) {
        try {
            // A null result or null keyword list throws here and is swallowed, so nothing is
            // saved.
            List<String> keywords = result.keywords;
            // Drop the last keyword once the list has grown past ten entries
            if (keywords.size() > 10) {
                // Only one entry is removed per save: a list of 12 becomes 11 and stays above ten
                // until a later save trims it again.
                keywords.remove(keywords.size() - 1);
            }
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "ExpertHelpKeywordsBean");
            BeanCache<ExpertHelpKeywordsBean> cache = new BeanCache<>(mAccount);
            cache.putCache(keyJsonObject.toString(), result);
        } catch (Exception e) {
        }
    }
    
    /**
     * Removes the keyword entry using the same label-only key as the getter and saver.
     */
    public void deleteExpertHelpKeywordsBean() {
        try {
            JSONObject keyJsonObject = new JSONObject();
            keyJsonObject.put("key", "ExpertHelpKeywordsBean");
            BeanCache<ExpertHelpKeywordsBean> cache = new BeanCache<>(mAccount);
            cache.deleteCache(keyJsonObject.toString());
        } catch (Exception e) {
        }
    }
}
