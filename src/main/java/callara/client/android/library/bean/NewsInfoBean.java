/*
 * Serializable news item with two showType code constants, an HTML url, a picture list and a
 * collect flag.
 */
package callara.client.android.library.bean;

import java.io.Serializable;
import java.util.List;

/** 资讯bean */
public class NewsInfoBean implements Serializable {

    public static final int SHOW_TYPE_HTML = 1;

    public static final int SHOW_TYPE_MULIT = 2;

    private static final long serialVersionUID = -5091776972757410606L;

    //id":"23423",
    //    "title":"狗狗也要过生日",
    //    "summary":"狗狗也要过生日狗狗也要过生日狗狗也要过生日狗狗也要过生日狗狗也要过生日",
    //    "image":"http://ff...jpg"

    public long newsId;

    public String title;

    public String summary;

    public String image;

    public String htmlUrl;

    public int showType;

    public List<PictureNewBean> pictureNews;

    /**
     * Integer flag; unlike ExpertHelpBean's flags, it has no boolean helper here.
     */
    public int isCollect;
}
