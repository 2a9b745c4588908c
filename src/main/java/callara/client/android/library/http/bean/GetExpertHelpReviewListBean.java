/*
 * Holder for a list of ExpertHelpReviewBean items with a count and a time value.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ExpertHelpReviewBean;

import java.util.List;

public class GetExpertHelpReviewListBean {

    public List<ExpertHelpReviewBean> reviewList;
    public int count;
    public long time;

}
