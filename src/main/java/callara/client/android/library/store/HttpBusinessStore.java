/*
 * Runs business calls over HTTP for one account, each wrapped in a protobuf FY_CLIENT envelope.
 * Each method builds client info from the account's session key and may add JSON parameters as
 * UTF-8 bytes. It sends the envelope through the BusinessHttpProtocol that HttpProtocolFactory
 * gives for a host, and treats any result code other than 200 as failure. Failures become
 * exceptions through HttpExceptionFilter, and any other exception raised on the way is replaced by
 * the filter's default exception. Two methods parse a JSON result into a bean; the rest return
 * nothing.
 */
package callara.client.android.library.store;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.CheckVersionBean;
import callara.client.android.library.http.bean.GetUploadTokenBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.BusinessHttpProtocol;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.GsonUtils;

import org.json.JSONObject;

public class HttpBusinessStore {

    /**
     * Supplies the session key for every request and is passed to HttpExceptionFilter when a call
     * fails.
     */
    private Account mAccount;

    /**
     * The account is kept by reference and its session key is read on each call, not once here.
     */
    public HttpBusinessStore(Account account) {
        mAccount = account;
    }

    /**
     * Sends an envelope holding only client info to the fixed host and parses the result bytes, as
     * UTF-8 JSON, into a CheckVersionBean.
     */
    public CheckVersionBean checkVersion(String targetTag) throws ClientException {
        try {
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            // An exception from building client info is also caught below and ends as the default
            // exception.
            commonReqBuilder.setClientInfo(HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()));

            FYPB.FY_CLIENT.Builder bizClientBuilder = FYPB.FY_CLIENT.newBuilder();
            bizClientBuilder.setCommonReq(commonReqBuilder.build());

            // The protocol is looked up on each call for the host given here, which differs from
            // BaseApplication.HOST_BIZ used by some other methods.
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(HttpProtocolFactory.host("https://login.example"), BusinessHttpProtocol.class).checkVersion(targetTag, bizClientBuilder.build());
            // Only code 200 counts as success; any other code is handed, with the account, to the
            // filter, which makes the exception to throw.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            // A parse failure here is caught below and surfaces as the default exception, not as
            // the parse error.
            return GsonUtils.getInstance().parse(CheckVersionBean.class, response.getCommonResp().getResult().toStringUtf8());
        } catch (Exception e) {
            // The filter's exception is thrown inside the try and caught by this same block; an
            // HttpException is rethrown unchanged, while anything else is replaced.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                // Network errors, parse errors and unexpected runtime exceptions all land here, so
                // callers get one default exception without the original cause.
                throw HttpExceptionFilter.getDefaultHttpException();
            }
        }
    }

    /**
     * Sends the token as the JSON param {"token": ...} to BaseApplication.HOST_BIZ; on Android a
     * null token makes JSONObject.put drop the key, leaving an empty object.
     */
    public void updatePushToken(String targetTag, String token) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", token);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            // Parameters travel as the UTF-8 bytes of the JSON text inside COMMON_REQ, not as
            // separate protobuf fields.
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));

            FYPB.FY_CLIENT.Builder bizClientBuilder = FYPB.FY_CLIENT.newBuilder();
            bizClientBuilder.setCommonReq(commonReqBuilder.build());

            // Nothing is read from the response beyond the result code.
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, BusinessHttpProtocol.class).updatePushToken(targetTag, bizClientBuilder.build());
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getDefaultHttpException();
            }
        }
    }

    /**
     * Uses a dedicated GETSMSCODE_REQ instead of COMMON_REQ, carrying country code, mobile and
     * type as protobuf fields to the fixed host.
     */
    public void getVerifyCode(String targetTag, String countryCode, String mobile, int type) throws ClientException {
        try {
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()));
            FYPB.GETSMSCODE_REQ.Builder commonSmsBuilder = FYPB.GETSMSCODE_REQ.newBuilder();
            commonSmsBuilder.setCountryCode(countryCode);
            commonSmsBuilder.setMobile(mobile);
            commonSmsBuilder.setType(type);
            // The COMMON_REQ is built only to take its client info back out for the SMS request;
            // it is not sent itself.
            commonSmsBuilder.setClientInfo(commonReqBuilder.build().getClientInfo());
            FYPB.FY_CLIENT.Builder bizClientBuilder = FYPB.FY_CLIENT.newBuilder();
            // The SMS request fills its own part of the envelope, and no COMMON_REQ is attached.
            bizClientBuilder.setGetSmsReq(commonSmsBuilder.build());

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(HttpProtocolFactory.host("https://login.example"), BusinessHttpProtocol.class).getVerifyCode(targetTag, bizClientBuilder.build());
            // The result code is read from the SMS response part, matching the request part that
            // was set.
            if (response.getGetSmsResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getGetSmsResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getDefaultHttpException();
            }
        }
    }

    /**
     * Same flow as getVerifyCode with the code to check added; the request goes in the check-SMS
     * part and the code is read from the matching response part.
     */
    public void checkVerifyCode(String targetTag, String countryCode, String mobile, String verifyCode, int type) throws ClientException {
        try {
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()));
            FYPB.CHECKSMSCODE_REQ.Builder commonSmsBuilder = FYPB.CHECKSMSCODE_REQ.newBuilder();
            commonSmsBuilder.setCountryCode(countryCode);
            commonSmsBuilder.setMobile(mobile);
            commonSmsBuilder.setType(type);
            commonSmsBuilder.setVerifyCode(verifyCode);
            commonSmsBuilder.setClientInfo(commonReqBuilder.build().getClientInfo());
            FYPB.FY_CLIENT.Builder bizClientBuilder = FYPB.FY_CLIENT.newBuilder();
            bizClientBuilder.setCheckSmsReq(commonSmsBuilder.build());

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(HttpProtocolFactory.host("https://login.example"), BusinessHttpProtocol.class).checkVerifyCode(targetTag, bizClientBuilder.build());
            if (response.getCheckSmsResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCheckSmsResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getDefaultHttpException();
            }
        }
    }

    /**
     * Sends type, targetId and reason as JSON to BaseApplication.HOST_BIZ; targetId keeps its full
     * long value in the JSON text.
     */
    public void report(String targetTag, int type, long targetId, String reason) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type);
            jsonObject.put("targetId", targetId);
            jsonObject.put("reason", reason);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));

            FYPB.FY_CLIENT.Builder bizClientBuilder = FYPB.FY_CLIENT.newBuilder();
            bizClientBuilder.setCommonReq(commonReqBuilder.build());

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, BusinessHttpProtocol.class).report(targetTag, bizClientBuilder.build());
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getDefaultHttpException();
            }
        }
    }

    /**
     * Takes no target tag, unlike the other calls; sends the type as JSON to the fixed host and
     * parses the result into a GetUploadTokenBean.
     */
    public GetUploadTokenBean getUploadToken(int type) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type);

            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()));
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));

            FYPB.FY_CLIENT.Builder bizClientBuilder = FYPB.FY_CLIENT.newBuilder();
            bizClientBuilder.setCommonReq(commonReqBuilder.build());

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(HttpProtocolFactory.host("https://login.example"), BusinessHttpProtocol.class).getUploadToken(bizClientBuilder.build());
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            // As in checkVersion, a malformed or missing result ends up as the default exception
            // rather than a null bean.
            return GsonUtils.getInstance().parse(GetUploadTokenBean.class, response.getCommonResp().getResult().toStringUtf8());
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getDefaultHttpException();
            }
        }
    }
}
