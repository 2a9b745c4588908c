package callara.client.android.library.events.message;

/**
 * The message service reports that the account logged in on another device.
 */
public class PassiveLogoutEvent {
}
