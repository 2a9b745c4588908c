/*
 * Caches server responses for share feeds, share details, reviews, likes and rank lists, and keeps
 * locally composed shares in a SQLite table. Each get/save pair builds a JSON string from a fixed
 * "key" name plus its id and paging arguments, and passes it to a BeanCache built for the account,
 * so a read only finds what a save stored under identical arguments. Cache reads return null and
 * cache saves do nothing when anything throws, so callers must treat the cache as optional. The
 * ShareModel methods instead open a LocalSqliteHelper built from the account's uuid, get a DAO
 * over its writable database, and close the helper before returning, turning SQLException into
 * DBException.
 */
package callara.client.android.library.store;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.exception.DBException;
import callara.client.android.library.http.bean.AttentionSharesBean;
import callara.client.android.library.http.bean.ChoiceSharesBean;
import callara.client.android.library.http.bean.DayRankListBean;
import callara.client.android.library.http.bean.GetLikeUsersBean;
import callara.client.android.library.http.bean.GetNewSharesBean;
import callara.client.android.library.http.bean.GetPetSharesBean;
import callara.client.android.library.http.bean.GetShareLikesBean;
import callara.client.android.library.http.bean.GetShareReviewsBean;
import callara.client.android.library.http.bean.GetUserShareReviewsBean;
import callara.client.android.library.http.bean.GetUserSharesBean;
import callara.client.android.library.http.bean.HistoryRankListBean;
import callara.client.android.library.store.db.LocalSqliteHelper;
import callara.client.android.library.store.db.model.ShareModel;
import callara.client.android.library.store.file.BeanCache;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONObject;

public class LocalShareStore {
	
	/**
	 * Both storage paths use this account: every BeanCache is built with it, and every SQLite
	 * helper is built from its uuid.
	 */
	private Account mAccount;

	public LocalShareStore(Account account) {
		mAccount = account;
	}
	
	/**
	 * Looks up a cached page by a JSON string of key, pageSize and time. For example,
	 * getChoiceShares(0, 20) only finds what saveChoiceShares(result, 0, 20) stored, and the same
	 * call with pageSize 10 builds a different string and misses. This string must match the one
	 * the save method builds, so any field added here must also be added there.
	 */
	public ChoiceSharesBean getChoiceShares(long time, int pageSize) {
		try {
			JSONObject cacheParams = new JSONObject();
			cacheParams.put("key", "ChoiceShares");
			cacheParams.put("pageSize", pageSize);
			cacheParams.put("time", time);
			BeanCache<ChoiceSharesBean> cache = new BeanCache<ChoiceSharesBean>(mAccount);
			// The catch covers Exception, so a JSON error, a cache error and a plain miss all
			// reach the caller as the same null.
			return cache.getCache(cacheParams.toString(), ChoiceSharesBean.class);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Writes under the same string getChoiceShares reads. Failures are swallowed, so a lost write
	 * is silent and the next matching read just misses or gets whatever was stored before.
	 */
	public void saveChoiceShares(ChoiceSharesBean result, long time, int pageSize) {
		try {
			JSONObject cacheParams = new JSONObject();
			cacheParams.put("key", "ChoiceShares");
			cacheParams.put("pageSize", pageSize);
			cacheParams.put("time", time);
			BeanCache<ChoiceSharesBean> cache = new BeanCache<ChoiceSharesBean>(mAccount);
			cache.putCache(cacheParams.toString(), result);
		} catch (Exception e) {
		}
	}

	/**
	 * Same scheme as the choice feed, with its own key name, so the two feeds never read each
	 * other's pages even for equal time and pageSize.
	 */
	public AttentionSharesBean getAttentionShares(long time, int pageSize) {
		try {
			JSONObject cacheParams = new JSONObject();
			cacheParams.put("key", "AttentionShares");
			cacheParams.put("pageSize", pageSize);
			cacheParams.put("time", time);
			BeanCache<AttentionSharesBean> cache = new BeanCache<AttentionSharesBean>(mAccount);
			return cache.getCache(cacheParams.toString(), AttentionSharesBean.class);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Must build the string exactly as getAttentionShares does, or saved pages are never found.
	 */
	public void saveAttentionShares(AttentionSharesBean result, long time, int pageSize) {
		try {
			JSONObject cacheParams = new JSONObject();
			cacheParams.put("key", "AttentionShares");
			cacheParams.put("pageSize", pageSize);
			cacheParams.put("time", time);
			BeanCache<AttentionSharesBean> cache = new BeanCache<AttentionSharesBean>(mAccount);
			cache.putCache(cacheParams.toString(), result);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reads the new-shares feed page for one time and pageSize pair; null on a miss or on any
	 * failure.
	 */
	public GetNewSharesBean getNewShares(long time, int pageSize) {
		try {
			JSONObject cacheParams = new JSONObject();
			cacheParams.put("key", "NewShares");
			cacheParams.put("pageSize", pageSize);
			cacheParams.put("time", time);
			BeanCache<GetNewSharesBean> cache = new BeanCache<GetNewSharesBean>(mAccount);
			return cache.getCache(cacheParams.toString(), GetNewSharesBean.class);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Counterpart of getNewShares; it silently does nothing if the JSON or the cache write throws.
	 */
	public void saveNewShares(GetNewSharesBean result, long time, int pageSize) {
		try {
			JSONObject cacheParams = new JSONObject();
			cacheParams.put("key", "NewShares");
			cacheParams.put("pageSize", pageSize);
			cacheParams.put("time", time);
			BeanCache<GetNewSharesBean> cache = new BeanCache<GetNewSharesBean>(mAccount);
			cache.putCache(cacheParams.toString(), result);
		} catch (Exception e) {
		}
	}

    /**
     * The uid goes into the key, so pages of different users stay apart even when time and
     * pageSize match.
     */
    public GetUserSharesBean getUserShares(long uid, long time, int pageSize) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "UserShares");
            cacheParams.put("uid", uid);
            cacheParams.put("pageSize", pageSize);
            cacheParams.put("time", time);
            BeanCache<GetUserSharesBean> cache = new BeanCache<GetUserSharesBean>(mAccount);
            return cache.getCache(cacheParams.toString(), GetUserSharesBean.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores one user's page; the uid, time and pageSize must equal those a later getUserShares
     * call passes.
     */
    public void saveUserShares(GetUserSharesBean result, long uid, long time, int pageSize) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "UserShares");
            cacheParams.put("uid", uid);
            cacheParams.put("pageSize", pageSize);
            cacheParams.put("time", time);
            BeanCache<GetUserSharesBean> cache = new BeanCache<GetUserSharesBean>(mAccount);
            cache.putCache(cacheParams.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * Keyed by petId as well as paging, so each pet's share list is cached on its own.
     */
    public GetPetSharesBean getPetShares(long petId, long time, int pageSize) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "PetShares");
            cacheParams.put("petId", petId);
            cacheParams.put("pageSize", pageSize);
            cacheParams.put("time", time);
            BeanCache<GetPetSharesBean> cache = new BeanCache<GetPetSharesBean>(mAccount);
            return cache.getCache(cacheParams.toString(), GetPetSharesBean.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Counterpart of getPetShares; the field set and the key name must stay identical between the
     * two.
     */
    public void savePetShares(GetPetSharesBean result, long petId, long time, int pageSize) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "PetShares");
            cacheParams.put("petId", petId);
            cacheParams.put("pageSize", pageSize);
            cacheParams.put("time", time);
            BeanCache<GetPetSharesBean> cache = new BeanCache<GetPetSharesBean>(mAccount);
            cache.putCache(cacheParams.toString(), result);
        } catch (Exception e) {
        }
    }
	
	/**
	 * One entry per share id, with no paging fields; returns null when none was saved or reading
	 * fails.
	 */
	public ShareBean getShareDetail(long shareId) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "ShareDetail");
            cacheParams.put("shareId", shareId);
            BeanCache<ShareBean> cache = new BeanCache<ShareBean>(mAccount);
            return cache.getCache(cacheParams.toString(), ShareBean.class);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Stores a single share under its id, for getShareDetail to read back.
     */
    public void saveShareDetail(ShareBean result, long shareId) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "ShareDetail");
            cacheParams.put("shareId", shareId);
            BeanCache<ShareBean> cache = new BeanCache<ShareBean>(mAccount);
            cache.putCache(cacheParams.toString(), result);
        } catch (Exception e) {
        }
    }
	
	/**
	 * Unlike most lists here, reviews are paged by pageNum rather than by time, so the key holds
	 * shareId, pageSize and pageNum.
	 */
	public GetShareReviewsBean getShareReviews(long shareId, int pageNum, int pageSize) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "ShareReviews");
            cacheParams.put("shareId", shareId);
            cacheParams.put("pageSize", pageSize);
            cacheParams.put("pageNum", pageNum);
            BeanCache<GetShareReviewsBean> cache = new BeanCache<GetShareReviewsBean>(mAccount);
            return cache.getCache(cacheParams.toString(), GetShareReviewsBean.class);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Must put the same three fields as getShareReviews; swapping pageNum for time here would make
     * every read miss.
     */
    public void saveShareReviews(GetShareReviewsBean result, long shareId, int pageNum, int pageSize) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "ShareReviews");
            cacheParams.put("shareId", shareId);
            cacheParams.put("pageSize", pageSize);
            cacheParams.put("pageNum", pageNum);
            BeanCache<GetShareReviewsBean> cache = new BeanCache<GetShareReviewsBean>(mAccount);
            cache.putCache(cacheParams.toString(), result);
        } catch (Exception e) {
        }
    }
    
    /**
     * Likes of one share, paged by time; the shareId keeps each share's likes separate.
     */
    public GetShareLikesBean getShareLikes(long shareId, long time, int pageSize) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "ShareLikes");
            cacheParams.put("shareId", shareId);
            cacheParams.put("pageSize", pageSize);
            cacheParams.put("time", time);
            BeanCache<GetShareLikesBean> cache = new BeanCache<GetShareLikesBean>(mAccount);
            return cache.getCache(cacheParams.toString(), GetShareLikesBean.class);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Counterpart of getShareLikes; failures leave the cache as it was without telling the caller.
     */
    public void saveShareLikes(GetShareLikesBean result, long shareId, long time, int pageSize) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "ShareLikes");
            cacheParams.put("shareId", shareId);
            cacheParams.put("pageSize", pageSize);
            cacheParams.put("time", time);
            BeanCache<GetShareLikesBean> cache = new BeanCache<GetShareLikesBean>(mAccount);
            cache.putCache(cacheParams.toString(), result);
        } catch (Exception e) {
        }
    }
    
    /**
     * Keyed by uid and paging under the name "LikeUsers", so it does not collide with the
     * ShareLikes entries even for equal ids.
     */
    public GetLikeUsersBean getLikeUsers(long uid, long time, int pageSize) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "LikeUsers");
            cacheParams.put("uid", uid);
            cacheParams.put("pageSize", pageSize);
            cacheParams.put("time", time);
            BeanCache<GetLikeUsersBean> cache = new BeanCache<GetLikeUsersBean>(mAccount);
            return cache.getCache(cacheParams.toString(), GetLikeUsersBean.class);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Stores the page getLikeUsers reads when given the same uid, time and pageSize.
     */
    public void saveLikeUsers(GetLikeUsersBean result, long uid, long time, int pageSize) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "LikeUsers");
            cacheParams.put("uid", uid);
            cacheParams.put("pageSize", pageSize);
            cacheParams.put("time", time);
            BeanCache<GetLikeUsersBean> cache = new BeanCache<GetLikeUsersBean>(mAccount);
            cache.putCache(cacheParams.toString(), result);
        } catch (Exception e) {
        }
    }
    
    /**
     * Reuses GetLikeUsersBean as its type but has its own key name and no uid. The key holds no
     * user id; the only user-specific input is the account passed to BeanCache.
     */
    public GetLikeUsersBean getUserLikesMessage(long time, int pageSize) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "UserLikesMessage");
            cacheParams.put("pageSize", pageSize);
            cacheParams.put("time", time);
            BeanCache<GetLikeUsersBean> cache = new BeanCache<GetLikeUsersBean>(mAccount);
            return cache.getCache(cacheParams.toString(), GetLikeUsersBean.class);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Counterpart of getUserLikesMessage, keyed by time and pageSize only.
     */
    public void saveUserLikesMessage(GetLikeUsersBean result, long time, int pageSize) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "UserLikesMessage");
            cacheParams.put("pageSize", pageSize);
            cacheParams.put("time", time);
            BeanCache<GetLikeUsersBean> cache = new BeanCache<GetLikeUsersBean>(mAccount);
            cache.putCache(cacheParams.toString(), result);
        } catch (Exception e) {
        }
    }
	
	/**
	 * Inserts a new row and returns its id (the caller updates and deletes the row by it). Rejects null before opening the
	 * database. The helper is closed in finally, so no connection outlives the call, whether it
	 * succeeds or fails.
	 */
	public int savePublicShare(ShareModel share) throws DBException {
		// Checked before the helper is built, so a null share never opens the database.
		if(share == null) {
			throw new DBException("share is null");
		}
		LocalSqliteHelper helper = null;
		try {
			helper = new LocalSqliteHelper(mAccount.getUuid());
			// The returned id is read from the object after create, so it relies on create filling
			// in _id.
			getShareDao(helper.getWritableDatabase()).create(share);
			return share._id;
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			if(helper != null) {
				helper.close();
			}
		}
	}
	
	/**
	 * Returns how many rows were deleted, which is 0 when no row has that id; the helper is closed
	 * in finally either way.
	 */
	public int deletePublicShare(int shareModelId) throws DBException {
		LocalSqliteHelper helper = null;
		try {
			helper = new LocalSqliteHelper(mAccount.getUuid());
			return getShareDao(helper.getWritableDatabase()).deleteById(shareModelId);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			if(helper != null) {
				helper.close();
			}
		}
	}
	
	/**
	 * Changes only the status column of the row whose _id matches and returns the number of rows
	 * changed. For example, 0 means no such row, and 1 means one row was updated.
	 */
	public int updatePublicShareStatus(int shareModelId, final int status) throws DBException {
		LocalSqliteHelper helper = null;
		try {
			helper = new LocalSqliteHelper(mAccount.getUuid());
			Dao<ShareModel, Integer> shareDao = getShareDao(helper.getWritableDatabase());
			UpdateBuilder<ShareModel, Integer> updateBuilder = shareDao.updateBuilder();
			// "status" and "_id" are column names given as strings, so they must match the columns
			// ShareModel maps, or the update fails with a SQLException.
			updateBuilder.updateColumnValue("status", status);
			updateBuilder.where().eq("_id", shareModelId);
			return updateBuilder.update();
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			if(helper != null) {
				helper.close();
			}
		}
	}
	
	/**
	 * Returns every stored row with no filter or ordering; an empty table gives an empty list.
	 */
	public List<ShareModel> getPublicShares() throws DBException {
		LocalSqliteHelper helper = null;
		try {
			helper = new LocalSqliteHelper(mAccount.getUuid());
			// queryForAll returns a fully built list before finally closes the helper, so the
			// caller's list does not need the connection to stay open.
			return getShareDao(helper.getWritableDatabase()).queryForAll();
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			if(helper != null) {
				helper.close();
			}
		}
	}
	
	/**
	 * Wraps the given database in a new AndroidConnectionSource on each call and asks DaoManager
	 * for a ShareModel DAO. It is synchronized on this store, so concurrent callers of one
	 * instance take turns creating the DAO.
	 */
	private synchronized Dao<ShareModel, Integer> getShareDao(SQLiteDatabase writeSqLiteDatabase) throws DBException{
		try {
			ConnectionSource connectionSource = new AndroidConnectionSource(writeSqLiteDatabase);
			return DaoManager.createDao(connectionSource, ShareModel.class);
		} catch (SQLException e) {
			throw new DBException(e);
		}
	}
	
	/**
	 * Keyed by time alone, so there is one cached day list per time value.
	 */
	public DayRankListBean getDayRankList(long time) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "DayRankList");
            cacheParams.put("time", time);
            BeanCache<DayRankListBean> cache = new BeanCache<DayRankListBean>(mAccount);
            return cache.getCache(cacheParams.toString(), DayRankListBean.class);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Counterpart of getDayRankList; it writes under the same key and time.
     */
    public void saveDayRankList(DayRankListBean result, long time) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "DayRankList");
            cacheParams.put("time", time);
            BeanCache<DayRankListBean> cache = new BeanCache<DayRankListBean>(mAccount);
            cache.putCache(cacheParams.toString(), result);
        } catch (Exception e) {
        }
    }
    
    /**
     * The key name starts with a lower-case letter. Lookups compare the whole string, so the save
     * method must keep this exact spelling.
     */
    public HistoryRankListBean getHistoryRankList(long time, int pageSize) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "historyRankList");
            cacheParams.put("time", time);
            cacheParams.put("pageSize", pageSize);
            BeanCache<HistoryRankListBean> cache = new BeanCache<HistoryRankListBean>(mAccount);
            return cache.getCache(cacheParams.toString(), HistoryRankListBean.class);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Puts time before pageSize, as getHistoryRankList does, so both build the same string for the
     * same arguments.
     */
    public void saveHistoryRankList(HistoryRankListBean result, long time, int pageSize) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "historyRankList");
            cacheParams.put("time", time);
            cacheParams.put("pageSize", pageSize);
            BeanCache<HistoryRankListBean> cache = new BeanCache<HistoryRankListBean>(mAccount);
            cache.putCache(cacheParams.toString(), result);
        } catch (Exception e) {
        }
    }
	
	/**
	 * Review messages paged by time and pageSize; the key holds no user id, so it depends only on
	 * the account passed to BeanCache.
	 */
	public GetUserShareReviewsBean getUserShareReviews(long time, int pageSize) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "UserShareReviews");
            cacheParams.put("time", time);
            cacheParams.put("pageSize", pageSize);
            BeanCache<GetUserShareReviewsBean> cache = new BeanCache<GetUserShareReviewsBean>(mAccount);
            return cache.getCache(cacheParams.toString(), GetUserShareReviewsBean.class);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Counterpart of getUserShareReviews; a failed write is swallowed and the next read misses or
     * gets what was stored earlier.
     */
    public void saveUserShareReviews(GetUserShareReviewsBean result, long time, int pageSize) {
        try {
            JSONObject cacheParams = new JSONObject();
            cacheParams.put("key", "UserShareReviews");
            cacheParams.put("time", time);
            cacheParams.put("pageSize", pageSize);
            BeanCache<GetUserShareReviewsBean> cache = new BeanCache<GetUserShareReviewsBean>(mAccount);
            cache.putCache(cacheParams.toString(), result);
        } catch (Exception e) {
        }
    }
}
