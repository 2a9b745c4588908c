package callara.client.android.library.events;

/**
 * The logged-in user's profile changed; carries no data.
 */
public class AccountInfoChangeEvent {
}
