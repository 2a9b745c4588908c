/*
 * Declares an empty class with no fields or methods.
 */
package callara.client.android.petstar.ui.find.shop;

public class ShopPlaceOrderActivity {
}
