/*
 * Holder for a list of PosterBean items with a count and a time value.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.PosterBean;

import java.util.List;

public class GetMyPostsBean {

    public List<PosterBean> postList;
    public int count;
    public long time;

}
