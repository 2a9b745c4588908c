package callara.client.android.utils.retrofit.converter;

import callara.client.android.utils.retrofit.mime.TypedInput;
import callara.client.android.utils.retrofit.mime.TypedOutput;

import java.lang.reflect.Type;

/** Turns response bodies into objects and @Body objects into request bodies. */
public interface Converter {
    /**
     * The body stream is closed once this returns, so it must be read fully here.
     */
    Object fromBody(TypedInput body, Type type) throws ConversionException;

    TypedOutput toBody(Object object);
}
