package callara.client.android.library.exception;

import callara.client.android.utils.ClientException;

/**
 * Cache read/write failure, reported through the same ClientException type as other client errors.
 */
public class CacheException extends ClientException {

    /**
     * Keeps the underlying failure as the cause of the ClientException.
     */
    public CacheException(Exception cause) {
        super(cause);
    }
}
