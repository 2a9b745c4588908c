// Stand-in for ShareSDK's QZone platform (vendor SDK, not served by any registry): a plain stand-in
// that only names the platform for ShareSDK.getPlatform.
package cn.sharesdk.tencent.qzone;

public class QZone {
    public static final String NAME = "QZone";
}
