package callara.client.android.utils.retrofit.converter;

/** A body could not be read into the wanted type. */
public class ConversionException extends Exception {
    /**
     * Checked; RestAdapter wraps it in a RetrofitError as the cause.
     */
    public ConversionException(Throwable cause) {
        super(cause);
    }
}
