package callara.client.android.library.entity;

import java.util.List;

/**
 * 气泡，读自 assets/bubbles/X/X.info 的 JSON 列表
 */
public class Bubble {

    /** 气泡图片文件名（加载后为绝对路径） */
    public String iconName;

    /** 默认图标文件名（加载后为绝对路径） */
    public String defaultIconName;

    /** 1: 已下载 */
    public int isDownload;

    /** 默认文字 */
    public String content;

    /** 文字颜色，如 "#ffffff" */
    public String textColor;

    /**
     * Width of the text stroke drawn in strokeColor, read as is from the info JSON.
     */
    public int strokeWidth;

    /** 描边颜色，如 "#000000" */
    public String strokeColor;

    /** 文字区域内边距：左、上、右、下 */
    public List<Integer> edgeInsets;

}
