/*
 * Body of a chat image message: display, backup and original image Uris, plus the pixel size.
 */
package callara.client.android.library.entity;

import android.net.Uri;

/**
 * 聊天图片消息
 */
public class ImageMessage {

    /** 显示用的图片 */
    public Uri imageUri;

    /** 备用地址的显示图片 */
    public Uri imageBackupUri;

    /** 原图 */
    public Uri srcImageUri;

    public int width;

    public int height;

}
