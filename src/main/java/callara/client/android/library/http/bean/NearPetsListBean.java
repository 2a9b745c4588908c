/*
 * Holder for a list of NearUserBean entries named nearPets, and a count.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.NearUserBean;

import java.util.List;

public class NearPetsListBean {

    public List<NearUserBean> nearPets;
    public int count;

}
