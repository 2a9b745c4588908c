/*
 * Holds one advertisement record in public fields, with two integer constants naming its placement
 * codes.
 */
package callara.client.android.library.bean;

public class AdBean {

    /** 推荐页广告 */
    public static final int TYPE_CHOICE_SHARE_AD = 1;

    /** 发现页广告 */
    public static final int TYPE_FIND_AD = 2;

    public long id;

    public String content;

    public String redirectUrl;

    public String imageUrl;

    public int openType;

    public int placeType;

}
