/*
 * Keeps the account it is given and has no other behaviour.
 */
package callara.client.android.library.store;

import callara.client.android.library.account.Account;

public class LocalBusinessStore {
    private Account mAccount;
    
    public LocalBusinessStore(Account account) {
        mAccount = account;
    }
}
