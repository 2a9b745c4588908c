package callara.client.android.utils.retrofit.http;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

/** The parameter is the request body, written through the adapter's Converter. */
@Documented
@Target(PARAMETER)
@Retention(RUNTIME)
public @interface Body {
}
