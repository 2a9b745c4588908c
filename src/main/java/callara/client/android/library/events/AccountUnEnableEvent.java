package callara.client.android.library.events;

/**
 * The server reported the account as disabled; carries no data.
 */
public class AccountUnEnableEvent {
}
