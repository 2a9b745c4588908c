package callara.client.android.library.events.message;

/**
 * The login on the message service succeeded or failed; read the state from
 * MessagePushController.
 */
public class LoginMessageServiceEvent {
}
