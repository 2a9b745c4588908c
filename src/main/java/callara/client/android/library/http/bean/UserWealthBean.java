package callara.client.android.library.http.bean;

/**
 * Holder for a single long coinCount field and no other data.
 */
public class UserWealthBean {

    public long coinCount;
}
