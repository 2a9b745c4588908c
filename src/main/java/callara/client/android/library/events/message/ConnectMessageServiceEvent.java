package callara.client.android.library.events.message;

/**
 * The message service connected, disconnected or is reconnecting; read the state from
 * MessagePushController.
 */
public class ConnectMessageServiceEvent {
}
