/*
 * Wraps a list of disease entries under the public field diseases.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.DiseaseBean;

import java.util.List;

public class GetDiseasesBean {

    public List<DiseaseBean> diseases;

}
