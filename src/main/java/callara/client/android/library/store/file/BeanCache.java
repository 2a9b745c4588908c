/*
 * Reads, writes and deletes beans of one type T in the key-value store that an Account returns
 * from getReservoir. Every operation comes in a plain-key form and a versioned-key form, and each
 * read comes in a Type form and a Class form as well. The throwing methods wrap any exception in
 * CacheException. The Quietly methods swallow it instead, returning null from reads and nothing
 * from writes and deletes.
 */
package callara.client.android.library.store.file;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import callara.client.android.library.account.Account;
import callara.client.android.library.exception.CacheException;

public class BeanCache<T> {
    /**
     * The store is fetched from the account on every call rather than held, so each operation uses
     * whatever getReservoir returns at that moment.
     */
    private Account mAccount;

    public BeanCache(Account account) {
        this.mAccount = account;
    }

    @SuppressWarnings("unchecked")
    public T getCache(String uniqueId) throws CacheException {
        try {
            // Reads through a Type taken from a TypeToken built on T; the Class overloads pass
            // clazz as given instead.
            Type type = new TypeToken<T>() {
            }.getType();
            return (T) mAccount.getReservoir().get(uniqueId, type);
        } catch (Exception e) {
            throw new CacheException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public T getCache(String uniqueId, int version) throws CacheException {
        try {
            Type type = new TypeToken<T>() {
            }.getType();
            // Versioned keys are plain string concatenation: uniqueId profile with version 3 gives
            // key profile3, and the pairs (a1, 2) and (a, 12) both give a12.
            return (T) mAccount.getReservoir().get(uniqueId + version, type);
        } catch (Exception e) {
            throw new CacheException(e);
        }
    }


    public T getCache(String uniqueId, Class<T> clazz) throws CacheException {
        try {
            return mAccount.getReservoir().get(uniqueId, clazz);
        } catch (Exception e) {
            throw new CacheException(e);
        }
    }

    public T getCache(String uniqueId, int version, Class<T> clazz) throws CacheException {
        try {
            return mAccount.getReservoir().get(uniqueId +version, clazz);
        } catch (Exception e) {
            throw new CacheException(e);
        }
    }

    /**
     * Writes under the key exactly as given, so the entry is found only by the unversioned
     * getters; the versioned ones look up uniqueId with the number appended.
     */
    public void putCache(String uniqueId, T bean) throws CacheException {
        try {
            mAccount.getReservoir().put(uniqueId, bean);
        } catch (Exception e) {
            throw new CacheException(e);
        }
    }

    public void putCache(String uniqueId, int version, T bean) throws CacheException {
        try {
            mAccount.getReservoir().put(uniqueId + version, bean);
        } catch (Exception e) {
            throw new CacheException(e);
        }
    }

    public void deleteCache(String uniqueId) throws CacheException {
        try {
            mAccount.getReservoir().delete(uniqueId);
        } catch (Exception e) {
            throw new CacheException(e);
        }
    }

    public void deleteCache(String uniqueId, int version) throws CacheException {
        try {
            mAccount.getReservoir().delete(uniqueId + version);
        } catch (Exception e) {
            throw new CacheException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public T getCacheQuietly(String uniqueId) {
        try {
            Type type = new TypeToken<T>() {
            }.getType();
            return (T) mAccount.getReservoir().get(uniqueId, type);
        } catch (Exception e) {
            // Any exception from the store comes back as null, so the caller sees only null and
            // never the cause.
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public T getCacheQuietly(String uniqueId, int version) {
        try {
            Type type = new TypeToken<T>() {
            }.getType();
            return (T) mAccount.getReservoir().get(uniqueId + version, type);
        } catch (Exception e) {
            return null;
        }
    }


    public T getCacheQuietly(String uniqueId, Class<T> clazz) {
        try {
            return mAccount.getReservoir().get(uniqueId, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public T getCacheQuietly(String uniqueId, int version, Class<T> clazz) {
        try {
            return mAccount.getReservoir().get(uniqueId + version, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public void putCacheQuietly(String uniqueId, T bean) {
        try {
            // Failures are dropped with no log or signal, so the caller cannot tell whether the
            // bean was stored.
            mAccount.getReservoir().put(uniqueId, bean);
        } catch (Exception e) {
        }
    }

    public void putCacheQuietly(String uniqueId, int version, T bean) {
        try {
            mAccount.getReservoir().put(uniqueId + version, bean);
        } catch (Exception e) {
        }
    }

    public void deleteCacheQuietly(String uniqueId) {
        try {
            // As with the quiet writes, a failed delete is silent, and the old entry may still be
            // readable afterwards.
            mAccount.getReservoir().delete(uniqueId);
        } catch (Exception e){
        }
    }

    public void deleteCacheQuietly(String uniqueId, int version) {
        try {
            mAccount.getReservoir().delete(uniqueId + version);
        } catch (Exception e){
        }
    }
}
