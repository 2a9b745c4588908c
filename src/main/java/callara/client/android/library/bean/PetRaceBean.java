/*
 * One pet kind: numeric id, display name and icon string.
 */
package callara.client.android.library.bean;

/** 宠物种类bean（狗、猫…） */
public class PetRaceBean {

    public int id;

    public String name;

    public String icon;

}
