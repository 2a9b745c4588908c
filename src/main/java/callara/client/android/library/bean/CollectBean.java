/*
 * Holds one saved item whose target arrives as an untyped Object. Each getter turns that Object
 * into a String through GsonUtils, then parses the String into the requested bean class.
 */
package callara.client.android.library.bean;

import callara.client.android.utils.GsonUtils;

public class CollectBean {

    public long id;

    public int type;

    public long createTime;

    public UserBean user;

    public Object targetObject;

    public ExpertHelpBean getExpertHelpBean() {
        // Callers pick the getter for the item's kind, since neither getter checks type before
        // converting.
        String jsonData = GsonUtils.getInstance().parseIfNull(targetObject);
        return GsonUtils.getInstance().parseIfNull(ExpertHelpBean.class, jsonData);
    }

    public NewsInfoBean getNewsInfoBean() {
        String jsonData = GsonUtils.getInstance().parseIfNull(targetObject);
        return GsonUtils.getInstance().parseIfNull(NewsInfoBean.class, jsonData);
    }
}
