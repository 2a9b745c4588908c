/*
 * Builds service proxies over one shared OkHttpClient and hands them out from a single lazily made
 * factory. getProtocol() makes protobuf proxies through ProtoConverter and caches one per
 * interface, while newJsonConverterProtocol() makes an uncached Gson proxy on each call. Both
 * kinds run calls on AsyncExecutor, deliver results through MainThreadExecutor, add a User-Agent
 * header and replace each failure with the default HttpExceptionFilter exception. host() applies
 * the HOST_STAND_IN override, and getClientInfo() fills a FYPB.CLIENT_INFO.
 */
package callara.client.android.library.http;

import android.text.TextUtils;

import com.squareup.okhttp.OkHttpClient;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.utils.GsonUtils;
import callara.client.android.utils.android.AndroidUtils;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;
import callara.client.android.utils.retrofit.ErrorHandler;
import callara.client.android.utils.retrofit.RequestInterceptor;
import callara.client.android.utils.retrofit.RestAdapter;
import callara.client.android.utils.retrofit.RetrofitError;
import callara.client.android.utils.retrofit.client.OkClient;
import callara.client.android.utils.retrofit.converter.GsonConverter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class HttpProtocolFactory {

    public static final String HOST_RELEASE_SERVER = "http://api.server.example";
    public static final String HOST_TEST_SERVER = "http://203.0.113.10:8080";
    public static final String HOST_SINA_API = "https://api.weibo.com";
    public static final String HOST_SINA_INVITE_API = "https://m.api.weibo.com";
    /**
     * Base URL that replaces the outside hosts written in the stores (login hosts, Weibo API) and the
     * Qiniu upload host (UploadController); null keeps them. Tests and the start class set it to the
     * stand-in server. The business and session hosts still come from the login answer.
     */
    public static String HOST_STAND_IN;

    /**
     * Keyed by interface class name only, not by server; ConcurrentHashMap lets threads read and
     * add entries at the same time.
     */
    private final Map<String, Object> sHttpProtocolMap = new ConcurrentHashMap<String, Object>();

    private final OkHttpClient mOkHttpClient;
    private final OkClient mOkClient;

    /**
     * Runs once, via SingletonHolder, so the 10 s connect timeout and the 15 s read and write
     * timeouts then apply to every proxy this factory builds.
     */
    private HttpProtocolFactory() {
        mOkHttpClient = new OkHttpClient();
        mOkHttpClient.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
        mOkHttpClient.setReadTimeout(15000, TimeUnit.MILLISECONDS);
        mOkHttpClient.setWriteTimeout(15000, TimeUnit.MILLISECONDS);
        mOkClient = new OkClient(mOkHttpClient);
    }

    /** The given outside host, or HOST_STAND_IN when that is set. */
    public static String host(String host) {
        return HOST_STAND_IN == null ? host : HOST_STAND_IN;
    }

    public static HttpProtocolFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * A cached proxy is returned even when server differs, so the first call for an interface
     * fixes its endpoint: getProtocol(A, X.class) followed by getProtocol(B, X.class) both reach
     * A.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProtocol(String server, Class<T> clazz) {
        T t = null;
        if (sHttpProtocolMap.containsKey(clazz.getName())) {
            t = (T) sHttpProtocolMap.get(clazz.getName());
        } else {
            RestAdapter restAdapter = new RestAdapter.Builder()
            .setEndpoint(server)
            .setClient(mOkClient)
            .setExecutors(AsyncExecutor.getInstance(), MainThreadExecutor.getInstance())
            .setErrorHandler(new MyErrorHandler())
            .setConverter(new ProtoConverter())
            .setRequestInterceptor(new MyRequestInterceptor())
            .setLogLevel(RestAdapter.LogLevel.NONE) 
            .build();

            t = restAdapter.create(clazz);

            sHttpProtocolMap.put(clazz.getName(), t);
        }
        return t;
    }

    /**
     * Nothing is cached, so server always applies; bodies go through the Gson instance from
     * GsonUtils instead of ProtoConverter.
     */
    public <T> T newJsonConverterProtocol(String server, Class<T> clazz) {
        RestAdapter restAdapter = new RestAdapter.Builder()
        .setEndpoint(server)
        .setClient(mOkClient)
        .setExecutors(AsyncExecutor.getInstance(), MainThreadExecutor.getInstance())
        .setErrorHandler(new MyErrorHandler())
        .setConverter(new GsonConverter(GsonUtils.getInstance().getGson()))
        .setRequestInterceptor(new MyRequestInterceptor())
        .setLogLevel(RestAdapter.LogLevel.NONE) 
        .build();

        T t = restAdapter.create(clazz);

        return t;
    }

    /**
     * Because the client is shared, this cancels tagged calls made by both protobuf and Gson
     * proxies.
     */
    public void cancelRequest(String tag) {
        mOkHttpClient.cancel(tag);
    }

    private static class MyRequestInterceptor implements RequestInterceptor {
        @Override
        public void intercept(RequestFacade request) {
            // Yields Client-Android-1.0.0-<model>-<name>, and the value is rebuilt for each
            // request.
            request.addHeader("User-Agent", "Client-Android-1.0.0" + "-" + AndroidUtils.getDeviceModel() + "-" + AndroidUtils.getDeviceName());
        }
    }

    private static class MyErrorHandler implements ErrorHandler {
        @Override
        public Throwable handleError(RetrofitError cause) {
            // Ignores cause, so callers see one default exception whatever went wrong.
            return HttpExceptionFilter.getDefaultHttpException();
        }
    }

    public FYPB.CLIENT_INFO getClientInfo(String sessionId) {
        // Delegates with seq 0.
        return getClientInfo(0, sessionId);
    }

    public FYPB.CLIENT_INFO getClientInfo(int seq, String sessionId) {
        FYPB.CLIENT_INFO.Builder builder = FYPB.CLIENT_INFO.newBuilder();
        // A null or empty sessionId falls back to the current time in milliseconds, so the field
        // is never left blank.
        builder.setSessionId(TextUtils.isEmpty(sessionId) ? String.valueOf(System.currentTimeMillis()) : sessionId);
        builder.setSeq(seq);
        // App version 100 and platform 1 are constants; only seq, the session id and
        // BaseApplication.PACKAGE_ID can vary.
        builder.setAppVer(100);
        builder.setPackageCode(BaseApplication.PACKAGE_ID);
        builder.setPlat(1);
        return builder.build();
    }

    /**
     * INSTANCE is built when getInstance() first loads this class, and JVM class initialisation
     * makes that happen once.
     */
    private static class SingletonHolder {
        public static final HttpProtocolFactory INSTANCE = new HttpProtocolFactory();
    }
}
