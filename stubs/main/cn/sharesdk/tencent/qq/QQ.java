// Stand-in for ShareSDK's QQ platform (vendor SDK, not served by any registry): a plain stand-in
// that only names the platform for ShareSDK.getPlatform.
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
