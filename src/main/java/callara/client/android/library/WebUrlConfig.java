/*
 * Builds the web page links the app opens or shares, all rooted at WEB_SERVER, by appending a path
 * and query parameters with StringBuilder. Fixed pages are constants, while per-user pages take
 * profile, coin or task values. Sharing links add a petShareFrom code chosen from the SHARE_FROM_*
 * values. Only icon and nickname in the medal and level pages are percent-encoded with Uri.encode;
 * other values are appended as given.
 */
package callara.client.android.library;

import android.net.Uri;

public class WebUrlConfig {
    private static final String WEB_SERVER_RELEASE = "http://www.petsite.example";
    private static final String WEB_SERVER_TEST = "http://test.petsite.example";
    /**
     * Every page constant and most builders below start from this value, so changing it moves all
     * of those links together.
     */
    public static final String WEB_SERVER = WEB_SERVER_RELEASE;
    public static final String ABOUT_WEB = WEB_SERVER + "/wap";
    public static final String USER_PROTOCOL_URL = WEB_SERVER + "/app/info/agreement.html";
    public static final String CHECK_DISEASE_URL = WEB_SERVER + "/examine/examine.jsp";
    public static final String TIPS_URL = WEB_SERVER + "/app/info/skill.html";
    public static final String TRAIN_URL = WEB_SERVER + "/app/book/train/train.html";
    /**
     * Source codes sent as the petShareFrom parameter by the share builders; for example
     * getShareUrl(SHARE_FROM_QQ) ends in ?petShareFrom=3.
     */
    public static int SHARE_FROM_YCW = 1;
    public static int SHARE_FROM_WEIBO = 2;
    public static int SHARE_FROM_QQ = 3;
    public static int SHARE_FROM_WECHAT = 4;
    public static int SHARE_FROM_WECHAT_MONENTS = 5;
    public static int SHARE_FROM_QZONE = 6;
    public static int SHARE_FROM_MOBILE = 7;

    public static String getLikeUrl(String icon, String nickname, String likeCount) {
        StringBuilder builder = new StringBuilder();
        // Uri.encode keeps spaces, ampersands or non-ASCII text in the icon link and nickname from
        // breaking the query, while likeCount is appended unchanged.
        builder.append(WEB_SERVER).append("/app/info/my-medal.html")
                .append("?icon=").append(Uri.encode(icon))
                .append("&nickName=").append(Uri.encode(nickname))
                .append("&likeCount=").append(likeCount);
        return builder.toString();
    }

    public static String getLevelUrl(String icon, String nickname, String activiteDays, String todayActive) {
        StringBuilder builder = new StringBuilder();
        builder.append(WEB_SERVER).append("/app/info/my-level.html")
                .append("?icon=").append(Uri.encode(icon))
                .append("&nickName=").append(Uri.encode(nickname))
                .append("&activeDays=").append(activiteDays)
                .append("&todayActive=").append(todayActive);
        return builder.toString();
    }

    public static String getShopMainUrl(String coinCount) {
        StringBuilder builder = new StringBuilder();
        builder.append(WEB_SERVER).append("/store/index.do")
                .append("?coinCount=").append(coinCount)
                .append("&plat=").append(1)
                .append("&timestamp=" + (System.currentTimeMillis() / 1000 / 60));
        return builder.toString();
    }

    public static String getShopDetailUrl(String id, String coinCount) {
        StringBuilder builder = new StringBuilder();
        builder.append(WEB_SERVER).append("/store/goods.do")
                .append("?id=").append(id)
                .append("&coinCount=").append(coinCount);
        return builder.toString();
    }
    /**兑换记录中点击进入商品 不用传递金币数量*/
    public static String getShopDetailUrlNoExchange(String id) {
        StringBuilder builder = new StringBuilder();
        builder.append(WEB_SERVER).append("/store/goods.do")
                .append("?id=").append(id)
                .append("&isFromExchangeRecord=").append(1);
        return builder.toString();
    }

    public static String getShopTaskDetailUrl(long id,int finishTimes,int maxTimes,long totalKouDou) {
        StringBuilder builder = new StringBuilder();
        // The task id becomes part of the file name. For example, id 42 with 3 of 5 done and 100
        // gold gives /app/task/task-42.html?finishTaskCount=3&maxTaskCount=5&gold=100 after
        // WEB_SERVER.
        builder.append(WEB_SERVER).append("/app/task/task-")
                .append(id).append(".html")
                .append("?finishTaskCount=").append(finishTimes)
                .append("&maxTaskCount=").append(maxTimes)
                .append("&gold=").append(totalKouDou);
        return builder.toString();
    }

    public static String getShareQrcodeUrl(String id,String qrcode,int from) {
        StringBuilder builder = new StringBuilder();
        builder.append(WEB_SERVER).append("/download/qrcode.do")
                .append("?uid=").append(id)
                .append("&code=").append(qrcode)
                .append("&petShareFrom=").append(from);
        return builder.toString();
    }

    public static String getShareUrl(int from) {
        StringBuilder builder = new StringBuilder();
        // There is no path, so the parameter is added directly to the server root.
        builder.append(WEB_SERVER)
                .append("?petShareFrom=").append(from);
        return builder.toString();
    }

    /**需要先判断已有参数*/
    public static String getShareUrl(String url,int from) {
        StringBuilder builder = new StringBuilder();
        // A url that already has a query gets the parameter with &, otherwise with ?. For example,
        // /page?id=1 becomes /page?id=1&petShareFrom=4 and /page becomes /page?petShareFrom=4. A
        // null url throws NullPointerException.
        if (url.contains("?")) {
            builder.append(url).append("&petShareFrom=").append(from);
        } else {
            builder.append(url).append("?petShareFrom=").append(from);
        }

        return builder.toString();
    }

    public static String SHOP_HELPER = WEB_SERVER + "/app/task/rule.html";

    public static String getGameUrl(String url, String name, String icon) {
        StringBuilder builder = new StringBuilder();
        // Starts from the caller's url rather than WEB_SERVER, always opens the query with ?, and
        // appends name and icon without encoding.
        builder.append(url)
                .append("?name=").append(name)
                .append("&icon=").append(icon);
        return builder.toString();
    }

    /**
     * The share and help detail links carry the same uid and petShareFrom pair and differ only in
     * path and in the name of the id parameter.
     */
    public static String getShareWebUrl(long shareId, long uid, int from) {
        StringBuilder builder = new StringBuilder();
        builder.append(WEB_SERVER).append("/share/shareDetail.do")
                .append("?shareId=").append(shareId)
                .append("&uid=").append(uid)
                .append("&petShareFrom=").append(from);
        return builder.toString();
    }

    public static String getHelpWebUrl(long helpId, long uid, int from) {
        StringBuilder builder = new StringBuilder();
        builder.append(WEB_SERVER).append("/share/helpDetail.do")
                .append("?helpId=").append(helpId)
                .append("&uid=").append(uid)
                .append("&petShareFrom=").append(from);
        return builder.toString();
    }
}
