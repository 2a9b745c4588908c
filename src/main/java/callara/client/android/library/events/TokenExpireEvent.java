package callara.client.android.library.events;

import callara.client.android.library.account.Account;

/**
 * The session of this account expired; it is to log in again.
 */
public class TokenExpireEvent {

    /**
     * Names which account expired instead of assuming the current one.
     */
    public Account account;

    public TokenExpireEvent(Account account) {
        this.account = account;
    }
}
