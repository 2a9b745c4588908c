/*
 * Wraps a single delivery address under the public field named address.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.DeliveryAddressBean;

public class GetDeliveryAddressBean {

    public DeliveryAddressBean address;

}
