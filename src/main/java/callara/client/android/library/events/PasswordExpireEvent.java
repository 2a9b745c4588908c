package callara.client.android.library.events;

/**
 * The server reported the password as no longer valid; carries no data.
 */
public class PasswordExpireEvent {
}
