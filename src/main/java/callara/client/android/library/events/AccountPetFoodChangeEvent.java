package callara.client.android.library.events;

import callara.client.android.library.bean.PetFoodBean;

/**
 * The food of one of the logged-in user's pets changed.
 */
public class AccountPetFoodChangeEvent {

    /**
     * Says which pet; food is the value it changed to.
     */
    public long petId;
    public PetFoodBean food;

    public AccountPetFoodChangeEvent(long petId, PetFoodBean food) {
        this.petId = petId;
        this.food = food;
    }
}
