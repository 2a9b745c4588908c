/*
 * Holder for server time, session id, privacy flag, coin total, a HostsBean of urls, the user and
 * an invite code.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.HostsBean;
import callara.client.android.library.bean.UserBean;

public class LoginBean {

    public long sysTime;
    public String sessionId;
    public int privacy;
    public long coin;
    public HostsBean urls;
    public UserBean user;
    public String inviteCode;

}
