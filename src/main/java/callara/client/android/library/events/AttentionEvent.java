package callara.client.android.library.events;

import callara.client.android.library.bean.UserBean;

/**
 * The logged-in user followed this user.
 */
public class AttentionEvent {

    /**
     * The user now followed; UnAttentionEvent carries the reverse.
     */
    public UserBean user;

    public AttentionEvent(UserBean user) {
        this.user = user;
    }
}
