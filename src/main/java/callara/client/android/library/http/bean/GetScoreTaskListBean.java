/*
 * Holder with only a list of ScoreTaskBean items, and no count or time.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ScoreTaskBean;

import java.util.List;

public class GetScoreTaskListBean {

    public List<ScoreTaskBean> tasks;

}
