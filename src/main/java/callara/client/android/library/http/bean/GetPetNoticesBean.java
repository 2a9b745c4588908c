/*
 * An empty type with no fields or methods, so an instance carries no data.
 */
package callara.client.android.library.http.bean;

public class GetPetNoticesBean {

}
