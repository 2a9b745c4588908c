package callara.client.android.utils.retrofit;

/** Chooses what a failed call throws. */
public interface ErrorHandler {
    /** Returns the Throwable the interface method throws for this failure. */
    Throwable handleError(RetrofitError cause);
}
