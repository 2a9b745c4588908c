package callara.client.android.utils.retrofit;

/** A failed call (IO error, non-2xx status or conversion error), handed to the ErrorHandler. */
public class RetrofitError extends RuntimeException {
    /**
     * cause is null for a non-2xx response; then only the message describes the failure.
     */
    public RetrofitError(String message, Throwable cause) {
        super(message, cause);
    }
}
