package callara.client.android.library.controller.core;

import callara.client.android.utils.ClientException;

/**
 * Callbacks of one Controller request, delivered on the main thread. Every hook is a no-op, so
 * listeners override only the ones they need.
 */
public abstract class Listener<T> {

    public void onStart(Controller controller) {
    }

    public void onCacheComplete(Controller controller, T result, Object... otherResults) {
    }

    public void onCacheFail(Controller controller) {
    }

    /**
     * May be called more than once, since callFirstComplete and callProgressComplete both end up
     * here.
     */
    public void onComplete(Controller controller, T result, Object... otherResults) {
    }

    public void onFail(Controller controller, ClientException exception) {
    }
}
