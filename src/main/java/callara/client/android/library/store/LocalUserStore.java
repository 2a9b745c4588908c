/*
 * Caches user-related response beans through BeanCache, with one getter and one saver per bean
 * type. Each pair builds a JSONObject holding a fixed tag plus the request parameters and uses its
 * string form as the cache key. A save is found only by a get with identical arguments. Every
 * method catches all exceptions: getters then return null, the same as a cache miss, and savers
 * drop the write without telling the caller.
 */
package callara.client.android.library.store;

import callara.client.android.library.account.Account;
import callara.client.android.library.http.bean.GetMyCollectsBean;
import callara.client.android.library.http.bean.GetMyPostsBean;
import callara.client.android.library.http.bean.GetUserAttentionsBean;
import callara.client.android.library.http.bean.GetUserFansesBean;
import callara.client.android.library.http.bean.SysUserInfoBean;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.store.file.BeanCache;

import org.json.JSONObject;

public class LocalUserStore {
    /**
     * Handed to every BeanCache created here; the uid in each key comes from the method arguments,
     * never from this account.
     */
    private Account mAccount;

    public LocalUserStore(Account account){
        mAccount = account;
    }

    public UserInfoBean getUserInfo(long uid){
        UserInfoBean result = null;
        try {
            JSONObject params = new JSONObject();
            // The tag keeps UserInfo entries apart from SysUserInfoBean entries for the same uid,
            // since both keys otherwise hold only the uid.
            params.put("key", "UserInfo");
            params.put("uid", uid);
            BeanCache<UserInfoBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(params.toString(), UserInfoBean.class);;
        } catch (Exception e){
        }
        return result;
    }

    public void saveUserInfo(UserInfoBean userinfo, long uid){
        try {
            JSONObject params = new JSONObject();
            // Must use getUserInfo's tag and fields in the same order, because the key is matched
            // as the serialized string.
            params.put("key", "UserInfo");
            params.put("uid", uid);
            BeanCache<UserInfoBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), userinfo);
        } catch (Exception e){
        }
    }

    public SysUserInfoBean getSysUserInfo(long uid){
        SysUserInfoBean result = null;
        try {
            JSONObject params = new JSONObject();
            // This tag is the bean class name, unlike the short tags of the other pairs; changing
            // it orphans entries already stored under it.
            params.put("key", "SysUserInfoBean");
            params.put("uid", uid);
            BeanCache<SysUserInfoBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(params.toString(), SysUserInfoBean.class);;
        } catch (Exception e){
        }
        return result;
    }

    public void saveSysUserInfo(SysUserInfoBean userinfo, long uid){
        try {
            JSONObject params = new JSONObject();
            params.put("key", "SysUserInfoBean");
            params.put("uid", uid);
            BeanCache<SysUserInfoBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), userinfo);
        } catch (Exception e){
        }
    }

    /**
     * Each page is cached separately: uid, pageSize and time all go into the key, so pageSize 20
     * and pageSize 30 at the same time are two entries.
     */
    public GetUserFansesBean getUserFanses(long uid, long time, int pageSize){
        GetUserFansesBean result = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "UserFanses");
            params.put("uid", uid);
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<GetUserFansesBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(params.toString(), GetUserFansesBean.class);;
        } catch (Exception e){
        }
        return result;
    }

    /**
     * The arguments must match a later getUserFanses call field for field, or that call misses
     * this entry.
     */
    public void saveUserFanses(GetUserFansesBean result, long uid, long time, int pageSize){
        try {
            JSONObject params = new JSONObject();
            params.put("key", "UserFanses");
            params.put("uid", uid);
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<GetUserFansesBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e){
        }
    }

    public GetUserAttentionsBean getUserAttentions(long uid, long time, int pageSize){
        GetUserAttentionsBean result = null;
        try {
            JSONObject params = new JSONObject();
            // Same key layout as UserFanses apart from the tag, which alone keeps the two lists
            // apart for the same uid, pageSize and time.
            params.put("key", "UserAttentions");
            params.put("uid", uid);
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<GetUserAttentionsBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(params.toString(), GetUserAttentionsBean.class);;
        } catch (Exception e){
        }
        return result;
    }

    public void saveUserAttentions(GetUserAttentionsBean result, long uid, long time, int pageSize){
        try {
            JSONObject params = new JSONObject();
            params.put("key", "UserAttentions");
            params.put("uid", uid);
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<GetUserAttentionsBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e){
        }
    }

    /**
     * The key has no uid, so these entries differ only by tag, pageSize and time within the cache
     * built for mAccount.
     */
    public GetMyPostsBean getMyPosts(long time, int pageSize){
        GetMyPostsBean result = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "MyPosts");
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<GetMyPostsBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(params.toString(), GetMyPostsBean.class);;
        } catch (Exception e){
        }
        return result;
    }

    /**
     * Writes under the same MyPosts key that getMyPosts reads, given the same time and pageSize.
     */
    public void saveMyPosts(GetMyPostsBean result, long time, int pageSize){
        try {
            JSONObject params = new JSONObject();
            params.put("key", "MyPosts");
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<GetMyPostsBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e){
        }
    }

    public GetMyCollectsBean getMyCollects(long time, int pageSize){
        GetMyCollectsBean result = null;
        try {
            JSONObject params = new JSONObject();
            // Same layout as MyPosts; only the MyCollects tag keeps the two lists from overwriting
            // each other.
            params.put("key", "MyCollects");
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<GetMyCollectsBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(params.toString(), GetMyCollectsBean.class);;
        } catch (Exception e){
        }
        return result;
    }

    public void saveMyCollects(GetMyCollectsBean result, long time, int pageSize){
        try {
            JSONObject params = new JSONObject();
            params.put("key", "MyCollects");
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<GetMyCollectsBean> cache = new BeanCache<>(mAccount);
            // Any exception from building the key or writing the cache is swallowed, so a failed
            // save shows up only as a later miss.
            cache.putCache(params.toString(), result);
        } catch (Exception e){
        }
    }
}
