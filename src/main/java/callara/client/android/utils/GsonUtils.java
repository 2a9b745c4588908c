/*
 * Wraps one shared Gson instance behind a lazily created singleton. The parse methods convert
 * between JSON and objects and rethrow any failure as ClientException. The parseIfNull variants
 * return null instead, for empty input, a null object or any failure.
 */
package callara.client.android.utils;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Gson 封装：parse 失败时抛 ClientException，parseIfNull 失败时返回 null
 */
public class GsonUtils {
    private static GsonUtils sInstance;

    private final Gson mGson = new Gson();

    private GsonUtils() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized GsonUtils getInstance() {
        if (sInstance == null) {
            sInstance = new GsonUtils();
        }
        return sInstance;
    }

    public Gson getGson() {
        return mGson;
    }

    public <T> T parse(Class<T> clazz, String json) throws ClientException {
        try {
            return mGson.fromJson(json, clazz);
        } catch (Exception e) {
            throw new ClientException(e);
        }
    }

    public <T> T parse(Type type, String json) throws ClientException {
        try {
            return mGson.fromJson(json, type);
        } catch (Exception e) {
            throw new ClientException(e);
        }
    }

    public String parse(Object object) throws ClientException {
        try {
            return mGson.toJson(object);
        } catch (Exception e) {
            throw new ClientException(e);
        }
    }

    public <T> T parseIfNull(Class<T> clazz, String json) {
        // The cast to Type routes the call to the Type overload instead of back to this method.
        return parseIfNull((Type) clazz, json);
    }

    public <T> T parseIfNull(Type type, String json) {
        // Null or empty JSON returns null without calling Gson.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return mGson.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    public String parseIfNull(Object object) {
        // A null object gives null rather than the JSON text Gson would produce for it.
        if (object == null) {
            return null;
        }
        try {
            return mGson.toJson(object);
        } catch (Exception e) {
            return null;
        }
    }
}
