package callara.client.android.library.events;

/**
 * The logged-in user's pets changed; carries no data.
 */
public class AccountPetInfoChangeEvent {
}
