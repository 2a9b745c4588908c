/*
 * Holder for one PetBean, a like count, one PetFoodBean and a list of PetStatusBean entries.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.bean.PetStatusBean;

import java.util.List;

public class GetPetDetailBean {

    public PetBean pet;
    public int likeNum;
    public PetFoodBean food;
    public List<PetStatusBean> status;

}
