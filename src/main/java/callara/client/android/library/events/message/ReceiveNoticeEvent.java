/*
 * Has no fields or methods, so an instance carries nothing beyond its type.
 */
package callara.client.android.library.events.message;

public class ReceiveNoticeEvent {
}
