package callara.client.android.utils.retrofit.http;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

/** The parameter is set as the OkHttp request tag, so OkHttpClient.cancel(tag) cancels the call. */
@Documented
@Target(PARAMETER)
@Retention(RUNTIME)
public @interface Tag {
}
