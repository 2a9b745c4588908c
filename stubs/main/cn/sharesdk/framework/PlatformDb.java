// Stand-in for ShareSDK's PlatformDb (vendor SDK, not served by any registry): a plain stand-in
// holding the signed-in account of one platform, in memory only.
package cn.sharesdk.framework;

import callara.client.android.library.http.HttpProtocolFactory;

import java.util.Locale;

public class PlatformDb {
    private static final long EXPIRES_IN_SECONDS = 30L * 24 * 60 * 60;

    private String mUserId;
    private String mToken;
    private long mExpiresIn;
    private String mUserName;
    private String mUserGender;
    private String mUserIcon;

    public String getUserId() {
        return mUserId;
    }

    public String getToken() {
        return mToken;
    }

    public long getExpiresIn() {
        return mExpiresIn;
    }

    public String getUserName() {
        return mUserName;
    }

    /**
     * "m" as the SDK gives for a male user.
     */
    public String getUserGender() {
        return mUserGender;
    }

    public String getUserIcon() {
        return mUserIcon;
    }

    /**
     * Fills in an account made plainly from the platform name; the icon is a picture the stand-in
     * API server serves when the app is pointed at it (HttpProtocolFactory.HOST_STAND_IN).
     */
    void signIn(String platformName) {
        String name = platformName.toLowerCase(Locale.US);
        // Weibo user ids are numbers
        mUserId = "SinaWeibo".equals(platformName) ? "2012345678" : name + "-uid";
        mToken = name + "-token";
        mExpiresIn = EXPIRES_IN_SECONDS;
        mUserName = platformName + " user";
        mUserGender = "m";
        mUserIcon = HttpProtocolFactory.host("https://" + name + ".sharesdk.invalid") + "/static/" + name + "-icon.png";
    }

    void clear() {
        mUserId = null;
        mToken = null;
        mExpiresIn = 0;
        mUserName = null;
        mUserGender = null;
        mUserIcon = null;
    }
}
