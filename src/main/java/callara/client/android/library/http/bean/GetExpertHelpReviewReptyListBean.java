/*
 * Holder for a list of ExpertHelpReviewReplyBean items with a count and a time value.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ExpertHelpReviewReplyBean;

import java.util.List;

public class GetExpertHelpReviewReptyListBean {

    public List<ExpertHelpReviewReplyBean> replyList;
    public int count;
    public long time;

}
