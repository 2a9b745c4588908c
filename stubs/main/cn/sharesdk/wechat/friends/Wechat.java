// Stand-in for ShareSDK's Wechat platform (vendor SDK, not served by any registry): a plain stand-in
// that only names the platform for ShareSDK.getPlatform.
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
