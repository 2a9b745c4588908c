/*
 * Serializable delivery address kept as five public strings, including mobile, name, area and
 * address.
 */
package callara.client.android.library.bean;

import java.io.Serializable;

public class DeliveryAddressBean implements Serializable {

    private static final long serialVersionUID = 8025211373664689892L;

    public String mobile;

    public String name;

    public String post;

    public String area;

    public String address;

}
