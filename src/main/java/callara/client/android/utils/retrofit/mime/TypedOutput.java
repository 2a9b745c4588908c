package callara.client.android.utils.retrofit.mime;

import java.io.IOException;
import java.io.OutputStream;

/** A request body made by a Converter. */
public interface TypedOutput {
    String mimeType();

    /** Length in bytes, or -1 if unknown. */
    long length();

    /**
     * Writes the body to out. When known, length() must equal the bytes written.
     */
    void writeTo(OutputStream out) throws IOException;
}
