/*
 * Declares the login-flow and system calls as HTTP POST methods. Each sends one FYPB.FY_CLIENT
 * message as the request body and returns the server's reply as another FY_CLIENT. Callers build
 * the request message, call the method and read the result from the return value.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.utils.retrofit.http.Body;
import callara.client.android.utils.retrofit.http.POST;
import callara.client.android.utils.retrofit.http.Tag;

/**
 * Only getUploadToken takes no String tag. The other five methods pass one alongside the body, and
 * getVerifyCode and checkVerifyCode post to the getSmsCode and checkSmsCode paths.
 */
public interface BusinessHttpProtocol {
    /** 版本检查 */
    @POST("/login/checkVersion")
    FYPB.FY_CLIENT checkVersion(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);
    /** 上报 */
    @POST("/system/report")
    FYPB.FY_CLIENT report(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);
    /** 获取验证码 */
    @POST("/login/getSmsCode")
    FYPB.FY_CLIENT getVerifyCode(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 检查验证码 */
    @POST("/login/checkSmsCode")
    FYPB.FY_CLIENT checkVerifyCode(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /** 更新推送token */
    @POST("/user/updateToken")
    FYPB.FY_CLIENT updatePushToken(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);

    /**  获取上传空间token */
    @POST("/upload/getToken")
    FYPB.FY_CLIENT getUploadToken(@Body FYPB.FY_CLIENT requestBean);

}
