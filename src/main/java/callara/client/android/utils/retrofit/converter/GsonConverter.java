/*
 * Converts between JSON text and objects with the supplied Gson, always as UTF-8, for response and
 * request bodies alike.
 */
package callara.client.android.utils.retrofit.converter;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import callara.client.android.utils.retrofit.mime.TypedByteArray;
import callara.client.android.utils.retrofit.mime.TypedInput;
import callara.client.android.utils.retrofit.mime.TypedOutput;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

/** Reads and writes bodies as UTF-8 JSON through the given Gson. */
public class GsonConverter implements Converter {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private final Gson gson;

    public GsonConverter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        try {
            // Read and parse errors become ConversionException, which RestHandler wraps in a
            // RetrofitError; an empty body gives null. The reader stays open here, because
            // RestHandler closes the response body.
            return gson.fromJson(new InputStreamReader(body.in(), UTF_8), type);
        } catch (IOException | JsonParseException e) {
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        // The bytes are encoded as UTF-8 whatever the platform default, matching the declared
        // charset.
        return new TypedByteArray("application/json; charset=UTF-8", gson.toJson(object).getBytes(UTF_8));
    }
}
