/*
 * Holds one picture from the photo album: its file path, optional thumbnail path, display name and
 * the time it was added.
 */
package callara.client.android.library.entity;

/**
 * 相册中的一张图片
 */
public class Image {

    public String path;

    /** 缩略图路径，没有时为 null */
    public String thumbPath;

    public String name;

    /** 加入相册的时间（秒） */
    public long time;

    public Image(String path, String thumbPath, String name, long time) {
        this.path = path;
        this.thumbPath = thumbPath;
        this.name = name;
        this.time = time;
    }
}
