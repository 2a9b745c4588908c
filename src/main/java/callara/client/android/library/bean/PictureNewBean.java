/*
 * Serializable with a fixed serialVersionUID, so stored copies stay readable while the fields
 * remain compatible.
 */
package callara.client.android.library.bean;

import java.io.Serializable;

/** 多图资讯的一页，NewsInfoBean.pictureNews 的元素 */
public class PictureNewBean implements Serializable {

    private static final long serialVersionUID = -1360842361557071541L;

    /** 图片地址 */
    public String image;

    /** 图片说明 */
    public String content;

}
