/*
 * Holder for an ExpertBean list and its int count, with no time field.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ExpertBean;

import java.util.List;

public class ExpertListBean {

    public int count;
    public List<ExpertBean> expertList;

}
