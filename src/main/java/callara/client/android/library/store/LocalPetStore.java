/*
 * Caches pet-related results for the given account: pet details and notices by petId, food lists
 * and food details, breed lists by raceId and type, the race list, and the hot breeds for a race.
 * Each get/save pair builds a JSONObject from a fixed label and its arguments, and the object's
 * text becomes the key for a BeanCache built for that call. Getters return null on a miss or on
 * any exception; setters swallow failures. A get only finds what the matching save wrote with the
 * same arguments.
 */
package callara.client.android.library.store;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.http.bean.GetHotPetBreedsBean;
import callara.client.android.library.http.bean.GetPetBreedsBean;
import callara.client.android.library.http.bean.GetPetDetailBean;
import callara.client.android.library.http.bean.GetPetFoodListBean;
import callara.client.android.library.http.bean.GetPetNoticesBean;
import callara.client.android.library.http.bean.GetPetRacesBean;
import callara.client.android.library.store.file.BeanCache;

import org.json.JSONObject;

public class LocalPetStore {
    /**
     * Shared by every method; each one wraps it in a new BeanCache.
     */
    private Account mAccount;

    public LocalPetStore(Account account) {
        mAccount = account;
    }

    /**
     * Detail and notices for the same petId use different labels, so they never overwrite each
     * other.
     */
    public GetPetDetailBean getPetDetail(long petId) {
        GetPetDetailBean petDetail = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "PetDetail");
            params.put("petId", petId);
            BeanCache<GetPetDetailBean> cache = new BeanCache<>(mAccount);
            petDetail = cache.getCache(params.toString(), GetPetDetailBean.class);
        } catch (Exception e) {
        }
        return petDetail;
    }

    /**
     * Same label and petId as getPetDetail, so a later read with this petId finds this result.
     */
    public void savePetDetail(GetPetDetailBean result, long petId) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "PetDetail");
            params.put("petId", petId);
            BeanCache<GetPetDetailBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when nothing has been saved for this petId or when an exception is caught.
     */
    public GetPetNoticesBean getPetNotices(long petId) {
        GetPetNoticesBean petNotices = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "PetNotices");
            params.put("petId", petId);
            BeanCache<GetPetNoticesBean> cache = new BeanCache<>(mAccount);
            petNotices = cache.getCache(params.toString(), GetPetNoticesBean.class);
        } catch (Exception e) {
        }
        return petNotices;
    }

    /**
     * Writes the entry that getPetNotices reads for the same petId.
     */
    public void savePetNotices(GetPetNoticesBean result, long petId) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "PetNotices");
            params.put("petId", petId);
            BeanCache<GetPetNoticesBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * raceId is an int here; one food list entry is kept per raceId value.
     */
    public GetPetFoodListBean getPetFoodList(int raceId) {
        GetPetFoodListBean petFoodList = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "PetFoodList");
            params.put("raceId", raceId);
            BeanCache<GetPetFoodListBean> cache = new BeanCache<>(mAccount);
            petFoodList = cache.getCache(params.toString(), GetPetFoodListBean.class);
        } catch (Exception e) {
        }
        return petFoodList;
    }

    /**
     * Failures are swallowed, so a caller that needs the data must check the getter for null.
     */
    public void savePetFoodList(GetPetFoodListBean result, int raceId) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "PetFoodList");
            params.put("raceId", raceId);
            BeanCache<GetPetFoodListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * Returns a single PetFoodBean, not a list bean, stored under its petFoodId.
     */
    public PetFoodBean getPetFoodDetail(int petFoodId) {
        PetFoodBean petFood = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "PetFoodDetail");
            params.put("petFoodId", petFoodId);
            BeanCache<PetFoodBean> cache = new BeanCache<>(mAccount);
            petFood = cache.getCache(params.toString(), PetFoodBean.class);
        } catch (Exception e) {
        }
        return petFood;
    }

    /**
     * Writes under the same label and id that getPetFoodDetail reads.
     */
    public void savePetFoodDetail(PetFoodBean result, int petFoodId) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "PetFoodDetail");
            params.put("petFoodId", petFoodId);
            BeanCache<PetFoodBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * Both raceId and type are part of the key, so the same race with another type is a separate
     * entry; for example, raceId 1 with type 0 and raceId 1 with type 2 never collide.
     */
    public GetPetBreedsBean getPetBreedList(long raceId, int type) {
        GetPetBreedsBean petBreeds = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "PetBreedList");
            params.put("raceId", raceId);
            params.put("type", type);
            BeanCache<GetPetBreedsBean> cache = new BeanCache<>(mAccount);
            petBreeds = cache.getCache(params.toString(), GetPetBreedsBean.class);
        } catch (Exception e) {
        }
        return petBreeds;
    }

    /**
     * Puts raceId then type, the same order as getPetBreedList, so the key strings match.
     */
    public void savePetBreedList(GetPetBreedsBean result, long raceId, int type) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "PetBreedList");
            params.put("raceId", raceId);
            params.put("type", type);
            BeanCache<GetPetBreedsBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * The key holds only the label, so there is one race list entry no matter when it is called.
     */
    public GetPetRacesBean getPetRaces() {
        GetPetRacesBean petRaces = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "getPetRaces");
            BeanCache<GetPetRacesBean> cache = new BeanCache<>(mAccount);
            petRaces = cache.getCache(params.toString(), GetPetRacesBean.class);
        } catch (Exception e) {
        }
        return petRaces;
    }

    /**
     * Each call overwrites the single race list entry, because the key never changes.
     */
    public void savePetRaces(GetPetRacesBean result) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "getPetRaces");
            BeanCache<GetPetRacesBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the hot-breed bean kept for this raceId; null on a miss or on any exception.
     */
    public GetHotPetBreedsBean getHotPetRaces(int raceId) {
        GetHotPetBreedsBean hotPetBreeds = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "getHotPetRaces");
            params.put("raceId", raceId);
            BeanCache<GetHotPetBreedsBean> cache = new BeanCache<>(mAccount);
            hotPetBreeds = cache.getCache(params.toString(), GetHotPetBreedsBean.class);
        } catch (Exception e) {
        }
        return hotPetBreeds;
    }

    /**
     * Writes the entry that getHotPetRaces reads for the same raceId; any exception is swallowed.
     */
    public void saveHotPetRaces(GetHotPetBreedsBean result, int raceId) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "getHotPetRaces");
            params.put("raceId", raceId);
            BeanCache<GetHotPetBreedsBean> cache = new BeanCache<>(mAccount);
            cache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }
}
