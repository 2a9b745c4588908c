package callara.client.android.utils.retrofit.mime;

import java.io.IOException;
import java.io.InputStream;

/** A response body read by a Converter. */
public interface TypedInput {
    /** The body's stream; every call continues where the previous reads stopped. */
    InputStream in() throws IOException;
}
