/*
 * Holder for ShareReviewBean items; unlike the sibling holders, count here is a long.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ShareReviewBean;

import java.util.List;

public class GetShareReviewsBean {

    public List<ShareReviewBean> reviews;
    public long count;

}
