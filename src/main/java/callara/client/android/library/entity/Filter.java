package callara.client.android.library.entity;

/**
 * 滤镜，读自 assets/filters/X/X.info 的 JSON 列表
 */
public class Filter {

    /**
     * Read as is; only icon and fileName become absolute paths.
     */
    public String name;

    /** 图标文件名（加载后为绝对路径） */
    public String icon;

    /** 曲线文件名（加载后为绝对路径） */
    public String fileName;

}
