/*
 * Holder for a list of UserShareReviewBean items with a count and a time value.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.UserShareReviewBean;

import java.util.List;

public class GetUserShareReviewsBean {

    public List<UserShareReviewBean> reviews;
    public int count;
    public long time;

}
