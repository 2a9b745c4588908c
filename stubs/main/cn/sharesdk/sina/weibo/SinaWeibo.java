// Stand-in for ShareSDK's SinaWeibo platform (vendor SDK, not served by any registry): a plain stand-in
// that only names the platform for ShareSDK.getPlatform.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
