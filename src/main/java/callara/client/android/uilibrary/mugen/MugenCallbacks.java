package callara.client.android.uilibrary.mugen;

/**
 * What a load-more attacher asks of its screen.
 */
public interface MugenCallbacks {
    /**
     * Called when the list has scrolled near its end while load-more is enabled, nothing is
     * loading and not all items are loaded.
     */
    void onLoadMore();

    /**
     * While true, onLoadMore is not called.
     */
    boolean isLoading();

    /**
     * Once true, onLoadMore is no longer called.
     */
    boolean hasLoadedAllItems();
}
