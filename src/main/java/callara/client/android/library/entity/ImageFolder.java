/*
 * Describes an album folder with its name, path, cover and images. Equality and hash use the path
 * alone.
 */
package callara.client.android.library.entity;

import android.text.TextUtils;

import java.util.List;

/**
 * 相册文件夹；同一路径即同一文件夹
 */
public class ImageFolder {

    public String name;

    public String path;

    public Image cover;

    public List<Image> images;

    @Override
    public boolean equals(Object o) {
        // TextUtils.equals treats two null paths as equal, which matches hashCode giving 0 for
        // null.
        return o instanceof ImageFolder && TextUtils.equals(path, ((ImageFolder) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
