/*
 * Holder for a list of ExpertHelpBean items with a count and a time value.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ExpertHelpBean;

import java.util.List;

public class GetExpertHelpListBean {

    public List<ExpertHelpBean> helps;
    public int count;
    public long time;

}
