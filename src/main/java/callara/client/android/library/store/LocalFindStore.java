/*
 * Keeps lists fetched for the find screens (app and game pages, nearby pets and users, disease
 * lists) in a local cache tied to the given account. Each get/save pair turns a label and its
 * arguments into a JSONObject whose text is the key for a new BeanCache. The getter and setter of
 * a pair must add identical entries in identical order, or a saved entry is never found again. All
 * exceptions are caught: getters return null and setters fail silently.
 */
package callara.client.android.library.store;

import callara.client.android.library.account.Account;
import callara.client.android.library.http.bean.GetAppsBean;
import callara.client.android.library.http.bean.GetDiseasesBean;
import callara.client.android.library.http.bean.GetGamesBean;
import callara.client.android.library.http.bean.NearPetsListBean;
import callara.client.android.library.http.bean.NearUserListBean;
import callara.client.android.library.store.file.BeanCache;

import org.json.JSONObject;

public class LocalFindStore {
    /**
     * The only state; it is passed to each BeanCache that is built.
     */
    private Account mAccount;

    public LocalFindStore(Account account) {
        mAccount = account;
    }

    /**
     * Adds pageSize before time, the reverse of the shop store; saveAppList uses this same order,
     * so the two key strings match.
     */
    public GetAppsBean getAppList(long time, int pageSize) {
        GetAppsBean result = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "AppList");
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<GetAppsBean> cache = new BeanCache<>(mAccount);
            // Null comes back if the JSON put or the cache lookup throws, and also whenever
            // getCache itself returns null.
            result = cache.getCache(params.toString(), GetAppsBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Stores one app page per pageSize and time pair; a failure is swallowed.
     */
    public void saveAppList(GetAppsBean result, long time, int pageSize) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "AppList");
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<GetAppsBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * Built like getAppList, but under its own label, so app and game pages never share a key.
     */
    public GetGamesBean getGameList(long time, int pageSize) {
        GetGamesBean result = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "GameList");
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<GetGamesBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(params.toString(), GetGamesBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Must stay in step with getGameList in entries and order.
     */
    public void saveGameList(GetGamesBean result, long time, int pageSize) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "GameList");
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<GetGamesBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * Each combination of page, page size, gender and breedId has its own entry. For example,
     * pageNum 1, pageSize 20, gender 0 and breedId 5 give a different key from pageNum 2 with the
     * rest the same.
     */
    public NearPetsListBean getNearPets(int pageNum, int pageSize, int gender, long breedId) {
        NearPetsListBean result = null;
        try {
            JSONObject params = new JSONObject();
            // The label matches the nearby-users entry, but the gender and breedId entries keep
            // these keys distinct from the ones getNearUsers builds.
            params.put("key", "NearUserListBean");
            params.put("pageSize", pageSize);
            params.put("pageNum", pageNum);
            params.put("gender", gender);
            params.put("breedId", breedId);
            BeanCache<NearPetsListBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(params.toString(), NearPetsListBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The same five entries in the same order as getNearPets, so a later read with equal arguments
     * finds this page.
     */
    public void saveNearPets(NearPetsListBean result, int pageNum, int pageSize, int gender, long breedId) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "NearUserListBean");
            params.put("pageSize", pageSize);
            params.put("pageNum", pageNum);
            params.put("gender", gender);
            params.put("breedId", breedId);
            BeanCache<NearPetsListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * The key holds only the label, pageSize and pageNum, in that order.
     */
    public NearUserListBean getNearUsers(int pageNum, int pageSize) {
        NearUserListBean result = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "NearUserListBean");
            params.put("pageSize", pageSize);
            params.put("pageNum", pageNum);
            BeanCache<NearUserListBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(params.toString(), NearUserListBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Writes the entry that getNearUsers reads for the same pageNum and pageSize.
     */
    public void saveNearUsers(NearUserListBean result, int pageNum, int pageSize) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "NearUserListBean");
            params.put("pageSize", pageSize);
            params.put("pageNum", pageNum);
            BeanCache<NearUserListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * One disease list is cached per raceId.
     */
    public GetDiseasesBean getDiseaseList(long raceId) {
        GetDiseasesBean result = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "getDiseaseList");
            params.put("raceId", raceId);
            BeanCache<GetDiseasesBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(params.toString(), GetDiseasesBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * A failed write leaves any earlier entry for this raceId as it was, and the caller is not
     * told.
     */
    public void saveDiseaseList(GetDiseasesBean result, long raceId) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "getDiseaseList");
            params.put("raceId", raceId);
            BeanCache<GetDiseasesBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }
}
