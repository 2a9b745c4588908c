/*
 * Holds two beans side by side, a help post and one review of it, as plain public fields.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.ExpertHelpReviewBean;

public class GetHelpReviewInfoBean {

    /** 回答所在的求助 */
    public ExpertHelpBean help;

    /** 回答本身 */
    public ExpertHelpReviewBean review;

}
