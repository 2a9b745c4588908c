package callara.client.android.library.events;

/**
 * A favourite was added; carries no data.
 */
public class AddCollectEvent {
}
