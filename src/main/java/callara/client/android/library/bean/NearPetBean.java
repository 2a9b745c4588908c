/*
 * Inherits the user fields and distance, and adds one pet.
 */
package callara.client.android.library.bean;

/** 附近的宠物bean，每个宠物一行，带主人信息 */
public class NearPetBean extends NearUserBean {

    private static final long serialVersionUID = 6052941361437335126L;

    public PetBean pet;

}
