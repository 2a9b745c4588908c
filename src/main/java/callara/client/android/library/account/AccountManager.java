/*
 * Caches the logged-in Account in memory and in a SharedPreferences file, loading it lazily on the
 * first getLoginAccount. The methods that touch the account are synchronized on the singleton, so
 * the in-memory field and the stored JSON change together. The last user name is stored on its own
 * and survives clearLoginAccount.
 */
package callara.client.android.library.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import callara.client.android.library.BaseApplication;

/**
 * Keeps the logged-in Account (its @Expose fields as JSON in SharedPreferences, so it survives a
 * restart) and the user name of the last phone login. With nobody logged in, the login account is
 * a visitor (uid 0).
 */
public class AccountManager {

    private static final String PREFERENCES_NAME = "AccountManager";
    private static final String KEY_LOGIN_ACCOUNT = "loginAccount";
    private static final String KEY_LAST_LOGIN_USER_NAME = "lastLoginAccountUserName";

    private final Gson mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private Account mLoginAccount;

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final AccountManager INSTANCE = new AccountManager();
    }

    private SharedPreferences getPreferences() {
        return BaseApplication.app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public synchronized Account getLoginAccount() {
        // Empty or unparsable JSON leaves the field null, which falls through to a new visitor
        // account.
        if (mLoginAccount == null) {
            String json = getPreferences().getString(KEY_LOGIN_ACCOUNT, null);
            if (!TextUtils.isEmpty(json)) {
                try {
                    mLoginAccount = mGson.fromJson(json, Account.class);
                } catch (Exception e) {
                }
            }
            if (mLoginAccount == null) {
                // The visitor exists in memory only; nothing is written to preferences for it.
                mLoginAccount = Account.newAccount(Account.VISTOR);
            }
        }
        return mLoginAccount;
    }

    public synchronized void saveLoginAccount(Account account) {
        mLoginAccount = account;
        getPreferences().edit().putString(KEY_LOGIN_ACCOUNT, mGson.toJson(account)).commit();
    }

    public synchronized void clearLoginAccount() {
        // Setting a visitor instead of null spares the next getLoginAccount a reload of the entry
        // removed below.
        mLoginAccount = Account.newAccount(Account.VISTOR);
        getPreferences().edit().remove(KEY_LOGIN_ACCOUNT).commit();
    }

    public String getLastLoginAccountUserName() {
        // Returns an empty string when no name was saved.
        return getPreferences().getString(KEY_LAST_LOGIN_USER_NAME, "");
    }

    public void saveLastLoginAccountUserName(String userName) {
        getPreferences().edit().putString(KEY_LAST_LOGIN_USER_NAME, userName).commit();
    }
}
