package callara.client.android.library.entity;

/**
 * 趣味声音，读自 assets/sounds/X/X.info 的 JSON 列表
 */
public class Sound {

    /**
     * Read as is; only icon and fileName become absolute paths.
     */
    public String name;

    /** 图标文件名（加载后为绝对路径） */
    public String icon;

    /** 声音文件名（加载后为绝对路径） */
    public String fileName;

}
