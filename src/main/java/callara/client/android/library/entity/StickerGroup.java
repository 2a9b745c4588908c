package callara.client.android.library.entity;

import java.util.List;

/**
 * 贴图组，读自 assets/stickers/X/X.info 的 JSON 对象
 */
public class StickerGroup {

    /** 组图标文件名（加载后为绝对路径） */
    public String icon;

    /** 排序，小的在前 */
    public int sort;

    /** 贴图文件名（加载后为绝对路径） */
    public List<String> subStickers;

}
