package callara.client.android.utils.retrofit;

/** Called for every request before it is sent. */
public interface RequestInterceptor {
    /**
     * Runs on the calling thread for every call, after the parameters are applied and before the
     * request is built.
     */
    void intercept(RequestFacade request);

    /** The request being built. */
    interface RequestFacade {
        void addHeader(String name, String value);
    }
}
