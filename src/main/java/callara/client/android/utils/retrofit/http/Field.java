package callara.client.android.utils.retrofit.http;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

/** A name=value pair of a @FormUrlEncoded body; null values are left out. */
@Documented
@Target(PARAMETER)
@Retention(RUNTIME)
public @interface Field {
    /**
     * Form field name. Each parameter with this annotation adds one name=value pair to the body.
     */
    String value();
}
