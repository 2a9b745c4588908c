// Stand-in for ShareSDK's WechatMoments platform (vendor SDK, not served by any registry): a plain stand-in
// that only names the platform for ShareSDK.getPlatform.
package cn.sharesdk.wechat.moments;

public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
