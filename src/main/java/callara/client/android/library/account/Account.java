/*
 * Holds a user's identity, credentials, profile, counters, settings and pets, and hands out
 * per-account local and HTTP data stores. Profile fields are marked with Gson's @Expose. The
 * stores and the Reservoir cache are created lazily on first use, each bound to this Account and
 * then reused. Pet helpers pick and mark a default pet from the list, and makeUserBean copies
 * profile fields into a UserBean. updateToLoginAccount passes the object to
 * AccountManager.saveLoginAccount. Accounts whose uid is zero or below count as visitors.
 */
package callara.client.android.library.account;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.store.HttpBusinessStore;
import callara.client.android.library.store.HttpFindHelpStore;
import callara.client.android.library.store.HttpFindStore;
import callara.client.android.library.store.HttpNewsStore;
import callara.client.android.library.store.HttpPetStore;
import callara.client.android.library.store.HttpShareStore;
import callara.client.android.library.store.HttpShopStore;
import callara.client.android.library.store.HttpSinaStore;
import callara.client.android.library.store.HttpUserStore;
import callara.client.android.library.store.LocalBusinessStore;
import callara.client.android.library.store.LocalFindHelpStore;
import callara.client.android.library.store.LocalFindShopStore;
import callara.client.android.library.store.LocalFindStore;
import callara.client.android.library.store.LocalMessageStore;
import callara.client.android.library.store.LocalNewsStore;
import callara.client.android.library.store.LocalPetStore;
import callara.client.android.library.store.LocalShareStore;
import callara.client.android.library.store.LocalShopStore;
import callara.client.android.library.store.LocalUserStore;
import callara.client.android.utils.Helper;
import callara.client.android.utils.java.BitUtils;
import callara.client.android.utils.reservoir.Reservoir;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Account {
    /**
     * Uid threshold for visitors: isVistor treats this value and anything below it as a visitor.
     */
    public static final long VISTOR = 0L;

    @Expose
    private long mUid;
    @Expose
    private String mUuid;

    @Expose
    private String mUserName;
    @Expose
    private String mPassword;
    @Expose
    private int mLoginType;
    @Expose
    private String mThirdToken;
    @Expose
    private long mThirdExpireTime;
    @Expose
    private String mCountryCode;

    @Expose
    private String mNickName;
    @Expose
    private String mAvatar;

    @Expose
    private String mSessionKey;

    /**
     * May be null until it is set or until getPets creates an empty list; setDefaultPet, hasPet
     * and getDefaultPet each check for null.
     */
    @Expose
    private List<PetBean> mPets;

    @Expose
    private int mLevel;
    @Expose
    private int mVip;
    @Expose
    private int mAge;
    @Expose
    private int mGender;
    @Expose
    private int mLikeNum;
    @Expose
    private int mFansNum;
    @Expose
    private int mAttNum;
    @Expose
    private int mShareCount;
    @Expose
    private String mSignText;
    @Expose
    private int mCityId;
    @Expose
    private String mCityName;
    @Expose
    private String mAddress;
    @Expose
    private int isFriend;

    /**
     * Stored as one int; isShowNotice tests a single bit of it, but reads it from the login
     * account rather than from this field.
     */
    @Expose
    private int mNoticeSetting;
    @Expose
    private long mBirthday;

    @Expose
    private int mActiveDay;

    /**
     * Field initializers run in both constructors, so sound starts on, vibrate off and the voice
     * play setting at -1 unless set later.
     */
    @Expose
    private boolean mShowNoticeHasSound = true;
    @Expose
    private boolean mShowNoticeHasVibrate = false;

    @Expose
    private String mInviteCode;
    @Expose
    private long mCoin;

    @Expose
    private String mCode;

    @Expose
    private int mTodayActive;

    @Expose
    private int mVoicePlaySetting = -1;


    /**
     * Created by getReservoir on its first call; because the field is public it can also be read
     * directly, where it may still be null.
     */
    public Reservoir mReservoir;
    private LocalUserStore mLocalUserStore;
    private HttpUserStore mRemoteAccountStore;
    private LocalShopStore mLocalShopStore;
    private HttpShopStore mRemoteShopStore;
    private LocalFindStore mLocalFindStore;
    private HttpFindStore mRemoteFindStore;
    private LocalPetStore mLocalPetStore;
    private HttpPetStore mRemotePetStore;
    private LocalShareStore mLocalShareStore;
    private HttpShareStore mRemoteShareStore;
    private HttpSinaStore mRemoteSinaStore;
    private LocalFindHelpStore mLocalFindHelpStore;
    private HttpFindHelpStore mRemoteFindHelpStore;
    private LocalFindShopStore mLocalFindShopStore;
    private LocalBusinessStore mLocalBusinessStore;
    private HttpBusinessStore mRemoteBusinessStore;
    private LocalNewsStore mLocalNewsStore;
    private HttpNewsStore mRemoteNewsStore;

    private LocalMessageStore mLocalMessageStore;

    /**
     * Private no-argument constructor that leaves mUid at 0 and mUuid null; the class offers no
     * public way to reach it.
     */
    private Account() {
    }

    public Account(long uid) {
        mUid = uid;
        // nameUUIDFromBytes gives a name-based MD5 (version 3) UUID. The same uid therefore always
        // maps to the same mUuid across runs and devices; for example, uid 1001 always hashes the
        // bytes of "1001".
        mUuid = UUID.nameUUIDFromBytes(String.valueOf(uid).getBytes()).toString();
    }

    /**
     * Factory that only calls the public constructor, so both paths give the same uid-derived
     * uuid.
     */
    public static Account newAccount(long uid) {
        return new Account(uid);
    }

    /**
     * Every store getter below follows this pattern: the store is built with this Account on first
     * request, kept in its field, and returned on every later call. Callers therefore share one
     * instance per Account.
     */
    public LocalBusinessStore getLocalBusinessStore() {
        if (mLocalBusinessStore == null) {
            mLocalBusinessStore = new LocalBusinessStore(this);
        }
        return mLocalBusinessStore;
    }

    public HttpBusinessStore getRemoteBusinessStore() {
        if (mRemoteBusinessStore == null) {
            mRemoteBusinessStore = new HttpBusinessStore(this);
        }
        return mRemoteBusinessStore;
    }

    public HttpFindHelpStore getRemoteFindHelpStore() {
        if (mRemoteFindHelpStore == null) {
            mRemoteFindHelpStore = new HttpFindHelpStore(this);
        }
        return mRemoteFindHelpStore;
    }

    public HttpNewsStore getRemoteNewsStore() {
        if (mRemoteNewsStore == null) {
            mRemoteNewsStore = new HttpNewsStore(this);
        }
        return mRemoteNewsStore;
    }

    public LocalMessageStore getLocalMessageStore() {
        if (mLocalMessageStore == null) {
            mLocalMessageStore = new LocalMessageStore(this);
        }
        return mLocalMessageStore;
    }

    public HttpUserStore getRemoteUserStore() {
        if (mRemoteAccountStore == null) {
            mRemoteAccountStore = new HttpUserStore(this);
        }
        return mRemoteAccountStore;
    }

    public LocalUserStore getLocalUserStore() {
        if (mLocalUserStore == null) {
            mLocalUserStore = new LocalUserStore(this);
        }
        return mLocalUserStore;
    }

    public LocalPetStore getLocalPetStore() {
        if (mLocalPetStore == null) {
            mLocalPetStore = new LocalPetStore(this);
        }
        return mLocalPetStore;
    }

    public HttpPetStore getRemotePetStore() {
        if (mRemotePetStore == null) {
            mRemotePetStore = new HttpPetStore(this);
        }
        return mRemotePetStore;
    }

    public LocalShareStore getLocalShareStore() {
        if (mLocalShareStore == null) {
            mLocalShareStore = new LocalShareStore(this);
        }
        return mLocalShareStore;
    }

    public LocalFindHelpStore getLocalFindHelpStore() {
        if (mLocalFindHelpStore == null) {
            mLocalFindHelpStore = new LocalFindHelpStore(this);
        }
        return mLocalFindHelpStore;
    }

    public LocalFindShopStore getLocalFindShopStore() {
        if (mLocalFindShopStore == null) {
            mLocalFindShopStore = new LocalFindShopStore(this);
        }
        return mLocalFindShopStore;
    }

    public LocalFindStore getLocalFindStore() {
        if (mLocalFindStore == null) {
            mLocalFindStore = new LocalFindStore(this);
        }
        return mLocalFindStore;
    }

    public LocalNewsStore getLocalNewsStore(){
        if (mLocalNewsStore == null) {
            mLocalNewsStore = new LocalNewsStore(this);
        }
        return mLocalNewsStore;
    }


    public HttpShareStore getRemoteShareStore() {
        if (mRemoteShareStore == null) {
            mRemoteShareStore = new HttpShareStore(this);
        }
        return mRemoteShareStore;
    }

    public HttpSinaStore getRemoteSinaStore() {
        if (mRemoteSinaStore == null) {
            mRemoteSinaStore = new HttpSinaStore(this);
        }
        return mRemoteSinaStore;
    }

    public HttpShopStore getRemoteShopStore() {
        if (mRemoteShopStore == null) {
            mRemoteShopStore = new HttpShopStore(this);
        }
        return mRemoteShopStore;
    }

    public LocalShopStore getLocalShopStore() {
        if (mLocalShopStore == null) {
            mLocalShopStore = new LocalShopStore(this);
        }
        return mLocalShopStore;
    }

    public HttpFindStore getRemoteFindStore() {
        if (mRemoteFindStore == null) {
            mRemoteFindStore = new HttpFindStore(this);
        }
        return mRemoteFindStore;
    }

    public Reservoir getReservoir() {
        if (mReservoir == null) {
            // The cache lives in the application's HTTP cache temp directory with a size argument
            // of 20 * 1024 * 1024 = 20971520. BaseApplication.app must be set before the first
            // call.
            mReservoir = new Reservoir(BaseApplication.app.getHttpCacheTmpDir(), 20 * 1024 * 1024);
        }
        return mReservoir;
    }

    public long getUid() {
        return mUid;
    }

    /**
     * mUuid keeps the value derived from the constructor's uid; only mUid changes here.
     */
    public void setUid(long uid) {
        this.mUid = uid;
    }

    public String getUuid() {
        return mUuid;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String mUserName) {
        this.mUserName = mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public int getLoginType() {
        return mLoginType;
    }

    public void setLoginType(int loginType) {
        this.mLoginType = loginType;
    }

    public String getThirdToken() {
        return mThirdToken;
    }

    public void setThirdToken(String mThirdToken) {
        this.mThirdToken = mThirdToken;
    }

    public long getThirdExpireTime() {
        return mThirdExpireTime;
    }

    public void setThirdExpireTime(long mThirdExpireTime) {
        this.mThirdExpireTime = mThirdExpireTime;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String mCountryCode) {
        this.mCountryCode = mCountryCode;
    }

    public void setNickName(String nickName) {
        this.mNickName = nickName;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getDisplayName() {
        // TextUtils.isEmpty treats null and "" alike, so a missing or blank nickname falls back to
        // the user name, which may itself be null.
        return TextUtils.isEmpty(getNickName()) ? getUserName() : getNickName();
    }

    public String getAvatar() {
        return mAvatar;
    }

    public void setAvatar(String mAvatarUrl) {
        this.mAvatar = mAvatarUrl;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.mSessionKey = sessionKey;
    }

    public List<PetBean> getPets() {
        // Creates and keeps an empty list on first access, so callers get a non-null list they can
        // add to, even after setPets(null).
        if (mPets == null) {
            mPets = new ArrayList<PetBean>();
        }
        return mPets;
    }

    public void setPets(List<PetBean> pets) {
        this.mPets = pets;
    }

    public void setLevel(int level) {
        this.mLevel = level;
    }

    public int getLevel() {
        return mLevel;
    }

    public void setVip(int vip) {
        this.mVip = vip;
    }

    public int getVip() {
        return mVip;
    }

    public int getAge() {
        return mAge;
    }

    public void setAge(int age) {
        this.mAge = age;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int mGender) {
        this.mGender = mGender;
    }

    public boolean isBoy() {
        // Only gender code 1 counts as a boy; 0, 2 or any other value returns false.
        return mGender == 1;
    }

    public int getLikeNum() {
        return mLikeNum;
    }

    public void setLikeNum(int likeNum) {
        mLikeNum = likeNum;
    }

    public int getFansNum() {
        return mFansNum;
    }

    public void setFansNum(int fansNum) {
        mFansNum = fansNum;
    }

    public int getAttNum() {
        return mAttNum;
    }

    public void setAttNum(int attNum) {
        mAttNum = attNum;
    }

    public int getShareCount() {
        return mShareCount;
    }

    public void setShareCount(int shareCount) {
        mShareCount = shareCount;
    }

    public String getSignText() {
        return mSignText;
    }

    public void setSignText(String signText) {
        this.mSignText = signText;
    }

    public int getCityId() {
        return mCityId;
    }

    public void setCityId(int cityId) {
        this.mCityId = cityId;
    }

    public String getCityName() {
        return mCityName;
    }

    public void setCityName(String cityName) {
        this.mCityName = cityName;
    }

    public int getIsFriend() {
        return isFriend;
    }

    public void setIsFriend(int isFriend) {
        this.isFriend = isFriend;
    }

    public void setNoticeSetting(int noticeSetting) {
        this.mNoticeSetting = noticeSetting;
    }

    public int getNoticeSetting() {
        return mNoticeSetting;
    }

    public boolean isShowNotice() {
        // Reads the notice setting of the account that AccountManager holds as logged in, not this
        // object's mNoticeSetting, so the answer is the same on whichever Account it is called. If
        // getLoginAccount returns null, this throws NullPointerException.
        Account account = AccountManager.getInstance().getLoginAccount();
        int registIntype = account.getNoticeSetting();
        boolean value = BitUtils.checkBitValue(Helper.int2Bytes(registIntype)[3], 1);
        return value;
    }

    public boolean isShowNoticeHasSound() {
        return mShowNoticeHasSound;
    }

    public void setShowNoticeHasSound(boolean showNoticeHasSound) {
        mShowNoticeHasSound = showNoticeHasSound;
    }

    public boolean isShowNoticeHasVibrate() {
        return mShowNoticeHasVibrate;
    }

    public void setShowNoticeHasVibrate(boolean showNoticeHasVibrate) {
        mShowNoticeHasVibrate = showNoticeHasVibrate;
    }

    public String getInviteCode() {
        return mInviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.mInviteCode = inviteCode;
    }

    public long getCoin() {
        return mCoin;
    }

    public void setCoin(long coin) {
        this.mCoin = coin;
    }

    public long getBirthday() {
        return mBirthday;
    }

    public void setBirthday(long birthday) {
        mBirthday = birthday;
    }

    public long getActiveDay() {
        // Like getTodayActive, this returns the int field widened to long while the setter takes
        // an int.
        return mActiveDay;
    }

    public void setActiveDay(int activeDay) {
        mActiveDay = activeDay;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public long getTodayActive() {
        return mTodayActive;
    }

    public void setTodayActive(int value) {
        mTodayActive = value;
    }

    public int getVoicePlaySetting() {
        return mVoicePlaySetting;
    }

    public void setVoicePlaySetting(int setting) {
        mVoicePlaySetting = setting;
    }

    /**
     * Sets icon, nickname, pets, uid, vip, level, age, city, address and gender; credentials,
     * session key, counts and settings are not set.
     */
    public UserBean makeUserBean() {
        UserBean bean = new UserBean();
        bean.icon = mAvatar;
        bean.nickName = mNickName;
        // The bean gets this same list object, not a copy, so later changes to the bean's pets
        // also show here. The list is null if getPets was never called and no list was set.
        bean.pets = mPets;
        bean.uid = mUid;
        bean.vip = mVip;
        bean.level = mLevel;
        bean.age = mAge;
        bean.cityId = mCityId;
        bean.cityName = mCityName;
        bean.address = mAddress;
        bean.gender = mGender;
        return bean;
    }

    public boolean isVistor() {
        return mUid <= VISTOR;
    }

    public void setDefaultPet(long petId) {
        if (mPets != null) {
            // One pass marks every pet whose id equals petId and clears all the others. If no pet
            // matches, none is left marked, and a null list means nothing happens.
            for (PetBean petBean : mPets) {
                if (petBean.id == petId) {
                    petBean.isDefault = true;
                } else {
                    petBean.isDefault = false;
                }
            }
        }
    }

    public boolean hasPet() {
        // Returns false for both a null and an empty list.
        if (mPets != null && !mPets.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public PetBean getDefaultPet() {
        if (mPets != null) {
            // The first pet flagged isDefault wins. With none flagged the first pet is returned,
            // and with no pets the result is null. For example, [A unflagged, B flagged] gives B,
            // and [A, B] both unflagged gives A.
            for (PetBean petBean : mPets) {
                if (petBean.isDefault) {
                    return petBean;
                }
            }
        }
        if (mPets != null && !mPets.isEmpty()) {
            return mPets.get(0);
        } else {
            return null;
        }
    }

    public void updateToLoginAccount() {
        // Passes this instance itself to AccountManager.saveLoginAccount, with no copy made here.
        AccountManager.getInstance().saveLoginAccount(this);
    }
}
