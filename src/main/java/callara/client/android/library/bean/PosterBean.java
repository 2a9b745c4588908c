/*
 * Holds a poster whose post is an untyped Object; getExpertHelpBean converts it through a JSON
 * string.
 */
package callara.client.android.library.bean;

import callara.client.android.utils.GsonUtils;

public class PosterBean {

    //        type：0-分享   1-求助
    public int type;

    public Object post;

    public ExpertHelpBean getExpertHelpBean() {
        // Uses the same two-step conversion as CollectBean.
        String jsonData = GsonUtils.getInstance().parseIfNull(post);
        return GsonUtils.getInstance().parseIfNull(ExpertHelpBean.class, jsonData);
    }
}
