/*
 * A UserBean with an added distance; NearPetBean extends it.
 */
package callara.client.android.library.bean;

/** 附近的人bean */
public class NearUserBean extends UserBean {

    private static final long serialVersionUID = -2383315432187716478L;

    /** 距离 */
    public double distance;

}
