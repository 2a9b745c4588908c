package callara.client.android.library.events;

import callara.client.android.library.location.ClientLocation;

/**
 * A new location fix; posted sticky, so the last one can be read back at any time.
 */
public class LocationChangeEvent {

    /**
     * The newest fix only, read back from the bus's sticky event.
     */
    public ClientLocation clientLocation;

    public LocationChangeEvent(ClientLocation clientLocation) {
        this.clientLocation = clientLocation;
    }
}
