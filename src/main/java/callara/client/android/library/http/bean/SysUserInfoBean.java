/*
 * Serializable record of a uid, icon, name, job and content text.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.UserBean;

import java.io.Serializable;

public class SysUserInfoBean implements Serializable {
    
    private static final long serialVersionUID = 3914096515307531255L;
    public long uid;
    public String icon;
    public String name;
    public String job;
    public String content;
    
    /**
     * Copies only uid and name, as nickName, into a new UserBean; icon, job and content are
     * dropped.
     */
    public UserBean makeUserBean() {
        UserBean userBean = new UserBean();
        userBean.uid = this.uid;
        userBean.nickName = this.name;
        return userBean;
    }
}
