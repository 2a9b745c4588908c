package callara.client.android.library.events;

/**
 * An expert-help post was deleted.
 */
public class DeleteExpertHelpEvent {

    /**
     * Id of the deleted post only; the post itself is not carried.
     */
    public long helpId;

    public DeleteExpertHelpEvent(long helpId) {
        this.helpId = helpId;
    }
}
