package callara.client.android.library.events;

/**
 * A favourite was removed; carries no data.
 */
public class DeleteCollectEvent {
}
