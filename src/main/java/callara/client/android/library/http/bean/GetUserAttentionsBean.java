/*
 * Holder for a list of AttentionUserBean items with a count and a time value.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.AttentionUserBean;

import java.util.List;

public class GetUserAttentionsBean {

    public List<AttentionUserBean> attentions;
    public int count;
    public long time;

}
