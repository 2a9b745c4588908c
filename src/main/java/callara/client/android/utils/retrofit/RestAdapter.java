/*
 * Serves proxy objects made by create with settings fixed at build time. Each proxy call goes to
 * RestHandler.invoke, which has buildRequest turn the method's and parameters' annotations into an
 * OkHttp Request. invoke then sends it on the caller's thread, and either converts a 2xx body into
 * the method's generic return type or passes a RetrofitError to the errorHandler. No state is kept
 * between calls, so one adapter can create any number of proxies.
 */
package callara.client.android.utils.retrofit;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import callara.client.android.utils.retrofit.client.OkClient;
import callara.client.android.utils.retrofit.converter.Converter;
import callara.client.android.utils.retrofit.http.Body;
import callara.client.android.utils.retrofit.http.Field;
import callara.client.android.utils.retrofit.http.FormUrlEncoded;
import callara.client.android.utils.retrofit.http.GET;
import callara.client.android.utils.retrofit.http.POST;
import callara.client.android.utils.retrofit.http.Query;
import callara.client.android.utils.retrofit.http.Tag;
import callara.client.android.utils.retrofit.mime.TypedInput;
import callara.client.android.utils.retrofit.mime.TypedOutput;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;

import okio.BufferedSink;

/**
 * Turns an interface annotated with @POST/@GET into synchronous http calls: each method call builds a request
 * against the endpoint, runs it on the OkClient and returns the body read by the Converter. Any failure is
 * passed to the ErrorHandler and the Throwable it returns is thrown (a checked one reaches the caller wrapped
 * in UndeclaredThrowableException, as the interfaces declare none).
 */
public class RestAdapter {

    /** Request/response logging; NONE logs nothing. */
    public enum LogLevel {
        NONE
    }

    /**
     * build checks none of these. endpoint, client and requestInterceptor are read on every call,
     * so a missing one surfaces as an exception that the errorHandler receives.
     */
    private final String endpoint;
    private final OkClient client;
    private final ErrorHandler errorHandler;
    private final Converter converter;
    private final RequestInterceptor requestInterceptor;

    private RestAdapter(Builder builder) {
        endpoint = builder.endpoint;
        client = builder.client;
        errorHandler = builder.errorHandler;
        converter = builder.converter;
        requestInterceptor = builder.requestInterceptor;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service }, new RestHandler());
    }

    private class RestHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // toString, equals and hashCode run against the handler itself instead of becoming
            // http calls.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            RetrofitError error;
            Response response = null;
            try {
                Request request = buildRequest(method, args);
                // Blocks the calling thread until the server answers.
                response = client.execute(request);
                if (response.isSuccessful()) {
                    final InputStream in = response.body().byteStream();
                    // The converter consumes the stream within the return expression, which
                    // finishes before the finally block closes the body.
                    return converter.fromBody(new TypedInput() {
                        @Override
                        public InputStream in() {
                            return in;
                        }
                    }, method.getGenericReturnType());
                }
                // Non-2xx reply; the message reads e.g. 404 Not Found followed by the full url.
                error = new RetrofitError(response.code() + " " + response.message() + " " + request.urlString(), null);
            } catch (Exception e) {
                // Catches failures from buildRequest, the network and the converter alike;
                // e.getMessage() may be null.
                error = new RetrofitError(e.getMessage(), e);
            } finally {
                // response stays null when building or sending failed, so there is no body to
                // close.
                if (response != null) {
                    try {
                        // An error while closing is dropped, so it cannot replace the result or
                        // the error already chosen.
                        response.body().close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // Reached only for a non-2xx reply or a caught exception; successful calls have
            // already returned.
            throw errorHandler.handleError(error);
        }
    }

    private Request buildRequest(Method method, Object[] args) {
        POST post = method.getAnnotation(POST.class);
        String path = post != null ? post.value() : method.getAnnotation(GET.class).value();
        HttpUrl.Builder url = HttpUrl.parse(endpoint + path).newBuilder();
        final Request.Builder builder = new Request.Builder();
        FormEncodingBuilder form = method.isAnnotationPresent(FormUrlEncoded.class) ? new FormEncodingBuilder() : null;
        RequestBody body = null;

        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        // A method without parameters gets null args from the proxy, but then the loop never runs,
        // so args is not read.
        for (int i = 0; i < parameterAnnotations.length; i++) {
            Object value = args[i];
            for (Annotation annotation : parameterAnnotations[i]) {
                // Tag and Body are handled before the null check, so a null tag or body is still
                // passed on.
                if (annotation instanceof Tag) {
                    builder.tag(value);
                } else if (annotation instanceof Body) {
                    body = toRequestBody(converter.toBody(value));
                } else if (value == null) {
                    continue;
                } else if (annotation instanceof Query) {
                    url.addQueryParameter(((Query) annotation).value(), String.valueOf(value));
                } else if (annotation instanceof Field) {
                    // @Field needs @FormUrlEncoded on the method, since form is only created in
                    // that case.
                    form.add(((Field) annotation).value(), String.valueOf(value));
                }
            }
        }
        if (form != null) {
            // A form body replaces any @Body value.
            body = form.build();
        }
        // Runs on every request, on the calling thread, after the parameters are applied and
        // before the request is built.
        requestInterceptor.intercept(new RequestInterceptor.RequestFacade() {
            @Override
            public void addHeader(String name, String value) {
                builder.addHeader(name, value);
            }
        });
        // The method is POST whenever @POST is present, otherwise GET; the body stays null unless
        // a @Body or a form was given.
        return builder.url(url.build()).method(post != null ? "POST" : "GET", body).build();
    }

    /**
     * Adapts the converter's output to OkHttp; the reported length gives OkHttp the
     * Content-Length.
     */
    private static RequestBody toRequestBody(final TypedOutput output) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse(output.mimeType());
            }

            @Override
            public long contentLength() {
                return output.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                output.writeTo(sink.outputStream());
            }
        };
    }

    /**
     * Setters only record values; build copies them into the adapter, so later setter calls do not
     * change an adapter already built.
     */
    public static class Builder {
        private String endpoint;
        private OkClient client;
        private ErrorHandler errorHandler;
        private Converter converter;
        private RequestInterceptor requestInterceptor;

        public Builder setEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder setClient(OkClient client) {
            this.client = client;
            return this;
        }

        /** The executors run Callback methods; the protocols declare only synchronous ones, so they are not kept. */
        public Builder setExecutors(Executor httpExecutor, Executor callbackExecutor) {
            return this;
        }

        public Builder setErrorHandler(ErrorHandler errorHandler) {
            this.errorHandler = errorHandler;
            return this;
        }

        public Builder setConverter(Converter converter) {
            this.converter = converter;
            return this;
        }

        public Builder setRequestInterceptor(RequestInterceptor requestInterceptor) {
            this.requestInterceptor = requestInterceptor;
            return this;
        }

        /** NONE is the only level, so nothing is logged. */
        public Builder setLogLevel(LogLevel logLevel) {
            return this;
        }

        public RestAdapter build() {
            return new RestAdapter(this);
        }
    }
}
