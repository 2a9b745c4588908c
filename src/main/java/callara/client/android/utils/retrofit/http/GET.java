package callara.client.android.utils.retrofit.http;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

/** Makes a GET request to the path (relative to the endpoint). */
@Documented
@Target(METHOD)
@Retention(RUNTIME)
public @interface GET {
    /**
     * Relative path. It is read at runtime through reflection, which is why retention is RUNTIME.
     */
    String value();
}
