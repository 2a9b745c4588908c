/*
 * Builds Uri objects from strings and from resource ids, mapping empty input to null.
 */
package callara.client.android.utils;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Uri 工具（Fresco 使用）
 */
public class UriUtils {

    private UriUtils() {
    }

    /**
     * 空字符串或 null 返回 null
     */
    public static Uri parseUri(String uriString) {
        return TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString);
    }

    /**
     * 资源图片的 Uri：res:///{resId}
     */
    public static Uri newWithResourceId(int resId) {
        // The id becomes the path of a res-scheme Uri, so resId 123 yields scheme "res" and path
        // "123".
        return new Uri.Builder().scheme("res").path(String.valueOf(resId)).build();
    }
}
