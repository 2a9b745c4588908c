/*
 * Wraps the user-related remote calls of the client. Each public method turns its arguments into a
 * request envelope, posts it through a protocol proxy taken from the shared factory, and turns the
 * reply into a bean, a true, or an exception. Every request carries client info built from the
 * held account's session key, and most also carry a UTF-8 JSON parameter blob. Every reply carries
 * a common result whose error code must be 200; queries also carry a UTF-8 JSON result, which the
 * shared Gson helper parses. Login, logout, register and password reset go to the login host and
 * every other call to the business host. Any failure reaches the caller as an HTTP exception, and
 * this class never stores the session id that login or register return.
 */
package callara.client.android.library.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.GetBindAccountsBean;
import callara.client.android.library.http.bean.GetBlackUserList;
import callara.client.android.library.http.bean.GetContactUsersBean;
import callara.client.android.library.http.bean.GetDeliveryAddressBean;
import callara.client.android.library.http.bean.GetMyCollectsBean;
import callara.client.android.library.http.bean.GetMyPostsBean;
import callara.client.android.library.http.bean.GetRecommendUsersBean;
import callara.client.android.library.http.bean.GetUserAttentionsBean;
import callara.client.android.library.http.bean.GetUserFansesBean;
import callara.client.android.library.http.bean.LoginBean;
import callara.client.android.library.http.bean.SysUserInfoBean;
import callara.client.android.library.http.bean.UploadContactsBean;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.http.bean.UserListBean;
import callara.client.android.library.http.bean.UserWealthBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.UserHttpProtocol;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.GsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HttpUserStore {

    /**
     * Supplies the session key for every request's client info and is handed to the exception
     * filter on each failed reply. It is set once in the constructor and never replaced, so each
     * call reads whatever session key the account holds at that moment.
     */
    private Account mAccount;

    /**
     * Keeps the given account by reference. A null account makes every later call fail inside its
     * try block, and the catch there turns the resulting NullPointerException into the default
     * HTTP exception.
     */
    public HttpUserStore(Account account) {
        super();
        this.mAccount = account;
    }

    /**
     * Signs in and returns the parsed login bean, with its sessionId taken from the reply's common
     * result. Device details go into a JSON parameter blob, while the credentials travel as typed
     * fields of the login request. requestTag is passed straight to the protocol call and is not
     * put inside the request. A null token or countryCode is sent as an empty string, but a null
     * userName or passWord makes the protobuf builder throw, and the caller gets the default HTTP
     * exception.
     */
    public LoginBean login(String requestTag, int loginType, String userName, String passWord, String token, long expireTime, String countryCode, String sysVer, String sysMac,
            String sysModel) throws ClientException {
        try {
            // Device details ride in this JSON object. With org.json, putting a null value removes
            // the key, so a null sysVer, sysMac or sysModel is simply absent from the blob rather
            // than sent as null.
            JSONObject params = new JSONObject();
            params.put("sysVer", sysVer);
            params.put("sysMac", sysMac);
            params.put("sysModel", sysModel);
            // Protobuf string setters reject null, which is why token and countryCode are mapped
            // to empty strings. expireTime is sent as given, so zero reaches the server unchanged.
            FYPB.LOGIN_REQ loginReq = FYPB.LOGIN_REQ
                    .newBuilder()
                    .setClientInfo(HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()))
                    .setType(loginType).setName(userName).setPassword(passWord).setToken(token == null ? "" : token).setExpireTime(expireTime)
                    .setCountryCode(countryCode == null ? "" : countryCode)
                    .setParam(ByteString.copyFromUtf8(params.toString()))
                    .build();
            // The login request goes out inside the FY_CLIENT envelope, and the reply is read back
            // from the matching login-response field of the returned envelope.
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setLoginReq(loginReq).build();
            // Login, logout, register and resetPassword are the only methods that target the login
            // host; every other method uses BaseApplication.HOST_BIZ.
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(HttpProtocolFactory.host("https://login.app.example"), UserHttpProtocol.class)
                    .login(requestTag, request);
            // Any error code other than 200 counts as failure. The filter builds the exception
            // from the account and the common result. Because it is thrown inside the try, it
            // passes through the catch below and reaches the caller unchanged only when it is an
            // HttpException.
            if (response.getLoginResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getLoginResp().getCommonResult());
            }
            // The result bytes are decoded as UTF-8 JSON and mapped onto LoginBean. If parsing
            // yields null, the next line throws and the caller gets the default exception.
            LoginBean result = GsonUtils.getInstance().parse(LoginBean.class, response.getLoginResp().getResult().toStringUtf8());
            // The session id comes from the common result, not from the JSON body, and overrides
            // any sessionId the parse produced. For example, a body holding sessionId "a" with a
            // common result whose new session id is "b" returns a bean holding "b".
            result.sessionId = response.getLoginResp().getCommonResult().getNewSessionId();
            return result;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Ends the session on the login host with a request that carries only the client info. It
     * returns true on a 200 result and throws otherwise, so false is never returned. It does not
     * clear or change anything in the held account.
     */
    public boolean logout() throws ClientException {
        try {
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            // No parameter blob is set, so the common request holds only the client info.
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(HttpProtocolFactory.host("https://login.app.example"), UserHttpProtocol.class).logout(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Creates an account and returns the login bean of the new session, handling the reply the
     * same way as login but reading the register-response field. Credentials, verify code and
     * country code are typed fields; profile, device and location values go into the JSON blob. A
     * null token, verifyCode or countryCode becomes an empty string. A null userName or passWord
     * makes the builder throw, and the caller gets the default exception.
     */
    public LoginBean register(int registerType, String userName, String passWord, String token, long expireTime, String thirdName, String verifyCode,
            String countryCode, String nickName, String icon, int gender, int city, String sysVer,
            String sysMac, String sysModel, long lat, long lng, String address) throws ClientException {
        try {
            // A null string value such as icon, address or thirdName drops its key from the blob,
            // because org.json removes a mapping when given null. Numeric values such as gender,
            // city, lat and lng are always written, zero included.
            JSONObject params = new JSONObject();
            params.put("nickName", nickName);
            params.put("icon", icon);
            params.put("gender", gender);
            params.put("city", city);
            params.put("sysVer", sysVer);
            params.put("sysMac", sysMac);
            params.put("sysModel", sysModel);
            params.put("lat", lat);
            params.put("lng", lng);
            params.put("address", address);
            params.put("thirdName", thirdName);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            // Built step by step on a builder. The envelope below accepts the builder itself and
            // builds it, so no separate build call is needed here.
            FYPB.REGISTR_REQ.Builder registerReqBuilder = FYPB.REGISTR_REQ.newBuilder();
            registerReqBuilder.setClientInfo(clientInfo);
            registerReqBuilder.setType(registerType).setName(userName);
            registerReqBuilder.setPassword(passWord);
            registerReqBuilder.setToken(token == null ? "" : token).setExpireTime(expireTime);
            registerReqBuilder.setVerifyCode(verifyCode == null ? "" : verifyCode);
            registerReqBuilder.setCountryCode(countryCode == null ? "" : countryCode);
            registerReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setRegistrReq(registerReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(HttpProtocolFactory.host("https://login.app.example"), UserHttpProtocol.class)
                    .register(request);
            if (response.getRegistrResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getRegistrResp().getCommonResult());
            }
            // Same parsing and session-id override as login: the returned bean carries the new
            // session id from the common result, whatever the JSON body held.
            LoginBean result = GsonUtils.getInstance().parse(LoginBean.class, response.getRegistrResp().getResult().toStringUtf8());
            result.sessionId = response.getRegistrResp().getCommonResult().getNewSessionId();
            return result;

        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Sets a new password through the login host. Unlike login, the mobile number, password,
     * verify code and country code all travel in the JSON blob rather than as typed fields. A null
     * among them is therefore dropped from the blob instead of making the builder throw. Returns
     * true on a 200 result and throws otherwise.
     */
    public boolean resetPassword(String mobile, String passWord, String verifyCode,
            String countryCode) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("mobile", mobile);
            params.put("password", passWord);
            params.put("verifyCode", verifyCode);
            params.put("countryCode", countryCode);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(HttpProtocolFactory.host("https://login.app.example"), UserHttpProtocol.class)
                    .resetPassword(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * updateNickName, updateAvatar, updateGender, updateCity, updateSignText and
     * updateNoticeSetting all post to the same update endpoint of the business host. Each sends a
     * blob holding a single key, and the key name is the only thing that differs between them. A
     * null nickName leaves the blob as an empty object, {}.
     */
    public boolean updateNickName(String nickName) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            // For example, "Ann" yields the blob {"nickName":"Ann"}, which is then sent as UTF-8
            // bytes.
            params.put("nickName", nickName);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            // Client info is rebuilt from the current session key on every call, so a session key
            // changed on the account is picked up by the next request.
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            // Business calls go to BaseApplication.HOST_BIZ. The protocol proxy is looked up
            // through the factory on each call rather than cached in this class.
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Sends the icon value exactly as given under the icon key on the shared update endpoint. A
     * null icon yields the empty blob {}. Returns true on a 200 result and throws otherwise.
     */
    public boolean updateAvatar(String icon) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("icon", icon);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * The int is written even when it is zero; for example, 0 gives {"gender":0}. No range check
     * is made here, so any int reaches the server.
     */
    public boolean updateGender(int gender) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("gender", gender);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * cityId is sent under the key city, the same key register uses when it sends the initial
     * value.
     */
    public boolean updateCity(int cityId) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("city", cityId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Sends the text under signText. An empty string is kept as {"signText":""}, whereas null
     * removes the key and sends {}.
     */
    public boolean updateSignText(String signText) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("signText", signText);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Unlike the other profile setters, this one uses its own updateLocation endpoint rather than
     * the shared update one. Latitude and longitude are long values written as JSON integers, so
     * fractional coordinates must already be turned into whole numbers by the caller. A null
     * address is left out of the blob.
     */
    public boolean updateLocation(long lat, long lng, String address) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("lat", lat);
            params.put("lng", lng);
            params.put("address", address);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .updateLocation(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * The argument is written under the key privacy, on the same update endpoint as the other
     * profile setters. For example, 1 gives {"privacy":1}.
     */
    public boolean updateNoticeSetting(int privacy) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("privacy", privacy);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Fetches the delivery address. The request carries client info only, and the JSON result is
     * mapped onto GetDeliveryAddressBean. Any exception thrown while parsing the result becomes
     * the default HTTP exception.
     */
    public GetDeliveryAddressBean getDeliveryAddress() throws ClientException {
        try {
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getDeliveryAddress(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            // The bean is returned as GsonUtils produced it, with no further checks or defaults
            // applied here.
            GetDeliveryAddressBean result = GsonUtils.getInstance().parse(GetDeliveryAddressBean.class, response.getCommonResp().getResult().toStringUtf8());
            return result;

        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Sends all five address fields in one blob to the updateDeliveryAddress endpoint. org.json
     * drops each null field, so a partly filled call sends fewer keys rather than explicit null
     * values.
     */
    public boolean updateDeliveryAddress(String name, String mobile, String area, String address, String post) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("name", name);
            params.put("mobile", mobile);
            params.put("area", area);
            params.put("address", address);
            params.put("post", post);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .updateDeliveryAddress(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Sends the target uid to the setBlack endpoint as a JSON number; for example, 42 gives
     * {"uid":42}. Returns true on a 200 result and throws otherwise.
     */
    public boolean setBlack(long uid) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("uid", uid);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .setBlack(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Builds the same uid blob as setBlack but sends it to the cancelBlack endpoint. Returns true
     * only after a 200 result.
     */
    public boolean cancelBlack(long uid) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("uid", uid);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .cancelBlack(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Fetches one page of the black list. The argument pageNo is sent under the key pageNum. For
     * example, pageNo 2 with pageSize 20 gives the keys pageSize 20 and pageNum 2, though the
     * order of keys in the text may vary. The result is mapped onto GetBlackUserList.
     */
    public GetBlackUserList getBlackList(int pageNo, int pageSize) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("pageSize", pageSize);
            params.put("pageNum", pageNo);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getBlackList(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            GetBlackUserList result = GsonUtils.getInstance().parse(GetBlackUserList.class, response.getCommonResp().getResult().toStringUtf8());
            return result;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Fetches the profile of the user with the given uid. Unlike most methods here, it builds the
     * common request in one chain and decodes the result into a local string before parsing; the
     * outcome is the same.
     */
    public UserInfoBean getUserInfo(long uid) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("uid", uid);

            FYPB.COMMON_REQ commonReq = FYPB.COMMON_REQ.newBuilder().setClientInfo(HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()))
                    .setParam(ByteString.copyFromUtf8(params.toString())).build();
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).getUserInfo(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            String re = response.getCommonResp().getResult().toStringUtf8();

            UserInfoBean result = GsonUtils.getInstance().parse(UserInfoBean.class, re);
            return result;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Same shape as getUserInfo, but calls the getSysUserInfo endpoint and maps the JSON result
     * onto SysUserInfoBean.
     */
    public SysUserInfoBean getSysUserInfo(long uid) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("uid", uid);

            FYPB.COMMON_REQ commonReq = FYPB.COMMON_REQ.newBuilder().setClientInfo(HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()))
                    .setParam(ByteString.copyFromUtf8(params.toString())).build();
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).getSysUserInfo(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            String re = response.getCommonResp().getResult().toStringUtf8();

            SysUserInfoBean result = GsonUtils.getInstance().parse(SysUserInfoBean.class, re);
            return result;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * One of two overloads that share the addFriend endpoint. This one also sends petId, so friend
     * 7 with pet 3 gives {"friendId":7,"petId":3}. petId is a primitive and is always written, so
     * passing 0 still sends the key.
     */
    public boolean addFriend(long friendId, long petId) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("friendId", friendId);
            params.put("petId", petId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .addFriend(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Single-argument overload of addFriend. The blob holds friendId only, for example
     * {"friendId":7}, and has no petId key at all.
     */
    public boolean addFriend(long friendId) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("friendId", friendId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .addFriend(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Removes a friend by sending the same friendId blob as the one-argument addFriend, but to the
     * delFriend endpoint. Returns true only after a 200 result.
     */
    public boolean delFriend(long friendId) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("friendId", friendId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .delFriend(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Fetches one page of the fans list of user uid. time and pageSize go into the blob, and tag
     * is passed to the protocol call beside the request, not inside it. This method keeps no
     * paging state, so the caller supplies the time value for every page.
     */
    public GetUserFansesBean getUserFanses(String tag, long uid, long time, int pageSize) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("uid", uid);
            params.put("pageSize", pageSize);
            params.put("time", time);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getUserFanses(tag, request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            GetUserFansesBean result = GsonUtils.getInstance().parse(GetUserFansesBean.class, response.getCommonResp().getResult().toStringUtf8());
            return result;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Same parameters and flow as getUserFanses, but calls the getUserAttentions endpoint and maps
     * the JSON result onto GetUserAttentionsBean.
     */
    public GetUserAttentionsBean getUserAttentions(String tag, long uid, long time, int pageSize) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("uid", uid);
            params.put("pageSize", pageSize);
            params.put("time", time);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getUserAttentions(tag, request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }

            GetUserAttentionsBean result = GsonUtils.getInstance().parse(GetUserAttentionsBean.class, response.getCommonResp().getResult().toStringUtf8());
            return result;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Binds an extra account of the given type to the current user. All eight values, token and
     * countryCode included, go into the JSON blob, so the null-to-empty mapping used in login is
     * not needed here. A null string just drops its key, while type and expireTime are always
     * present.
     */
    public boolean accountBind(int type, String account, String verifyCode, String password,
            String thirdName, String token, long expireTime, String countryCode) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("type", type);
            params.put("account", account);
            params.put("thirdName", thirdName);
            params.put("verifyCode", verifyCode);
            params.put("password", password);
            params.put("token", token);
            params.put("expireTime", expireTime);
            params.put("countryCode", countryCode);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .accountBind(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Removes a binding by type and account. A null account drops its key, so type 1 would send
     * just {"type":1}. Returns true on a 200 result and throws otherwise.
     */
    public boolean cancelAccountBind(int type, String account) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("type", type);
            params.put("account", account);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .cancelAccountBind(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Lists the accounts bound to the current user. The request carries no parameter blob, and the
     * JSON result is mapped onto GetBindAccountsBean.
     */
    public GetBindAccountsBean bindAccountList() throws ClientException {
        try {
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .bindAccountList(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            GetBindAccountsBean result = GsonUtils.getInstance().parse(GetBindAccountsBean.class, response.getCommonResp().getResult().toStringUtf8());
            return result;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Fetches the current user's wealth data with client info only and maps the JSON result onto
     * UserWealthBean. A non-200 code or any parsing failure ends in an exception.
     */
    public UserWealthBean getUserWealth() throws ClientException {
        try {
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getUserWealth(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            UserWealthBean result = GsonUtils.getInstance().parse(UserWealthBean.class, response.getCommonResp().getResult().toStringUtf8());
            return result;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Fetches one page of recommended users. As in getBlackList, pageNo is sent under the key
     * pageNum, so page 1 of size 10 gives pageNum 1 and pageSize 10.
     */
    public GetRecommendUsersBean getRecommendUsers(int pageNo, int pageSize) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("pageNum", pageNo);
            params.put("pageSize", pageSize);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getRecommendUsers(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            GetRecommendUsersBean result = GsonUtils.getInstance().parse(GetRecommendUsersBean.class, response.getCommonResp().getResult().toStringUtf8());
            return result;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Follows several users in one call. The id list is put into a map, and the map is turned into
     * the JSON text by GsonUtils.parse(Object) rather than by org.json, which the scalar-only
     * blobs elsewhere use.
     */
    public boolean attentionUsers(List<Long> friendIds) throws ClientException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("friendIds", friendIds);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            // The text produced from the map becomes the parameter blob as UTF-8 bytes, exactly as
            // the org.json blobs do elsewhere.
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parse(params)));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .attentionUsers(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Fetches one page of the current user's posts using a time value and a page size. No uid is
     * sent; the request names the user only through the client info built from the session key.
     * The result is mapped onto GetMyPostsBean.
     */
    public GetMyPostsBean getMyPosts(long time, int pageSize) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("pageSize", pageSize);
            params.put("time", time);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getMyPosts(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            GetMyPostsBean result = GsonUtils.getInstance().parse(GetMyPostsBean.class, response.getCommonResp().getResult().toStringUtf8());
            return result;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Same time-and-page-size blob as getMyPosts, sent to the getMyCollectList endpoint, with the
     * JSON result mapped onto GetMyCollectsBean.
     */
    public GetMyCollectsBean getMyCollectList(long time, int pageSize) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("pageSize", pageSize);
            params.put("time", time);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getMyCollectList(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            GetMyCollectsBean result = GsonUtils.getInstance().parse(GetMyCollectsBean.class, response.getCommonResp().getResult().toStringUtf8());
            return result;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Marks the target with id targetId, of kind type, as collected. Both values are always
     * written; for example, type 1 and target 88 give {"type":1,"targetId":88}.
     */
    public boolean collect(int type, long targetId) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("type", type);
            params.put("targetId", targetId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .collect(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Builds the same type and targetId blob as collect but sends it to the cancelCollect
     * endpoint. Returns true only after a 200 result.
     */
    public boolean cancelCollect(int type, long targetId) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("type", type);
            params.put("targetId", targetId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .cancelCollect(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Batch counterpart of cancelCollect. It takes a list of ids rather than a single type and
     * target, and turns the list into JSON through GsonUtils in the same way attentionUsers does.
     */
    public boolean cancelCollects(List<Long> ids) throws ClientException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("ids", ids);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parse(params)));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .cancelCollects(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Searches users by keyword, one page at a time. All three values go through a map and
     * GsonUtils rather than org.json, and the result is mapped onto UserListBean. Here the
     * argument pageNum has the same name as the key it is sent under.
     */
    public UserListBean getUserByKeyword(String keyword,int pageNum,int pageSize) throws ClientException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("pageNum", pageNum);
            params.put("pageSize", pageSize);
            params.put("keyword", keyword);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parse(params)));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getUserByKeyword(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            UserListBean result = GsonUtils.getInstance().parse(UserListBean.class, response.getCommonResp().getResult().toStringUtf8());
            return result;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }
    
    /**
     * Uploads a contacts bean to the weiboContactsUserUpload endpoint. A dedicated Gson is built
     * on each call, and the bean's JSON text becomes the parameter blob. A null contacts argument
     * is serialized by Gson as the text null rather than failing.
     */
    public boolean weiboContactsUserUpload(UploadContactsBean contacts) throws ClientException {
        try {
            // excludeFieldsWithoutExposeAnnotation limits the output to the fields of
            // UploadContactsBean annotated with Expose. serializeNulls keeps exposed fields that
            // are null as explicit null entries instead of omitting them.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().serializeNulls().create();
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            // Only this blob carries the contacts; the client info is built the same way as in
            // every other call.
            commonReqBuilder.setParam(ByteString.copyFromUtf8(gson.toJson(contacts)));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .weiboContactsUserUpload(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Fetches contact users from the getUploadWeiboContactsUser endpoint with client info only.
     * The JSON result is mapped onto GetContactUsersBean, the same bean type that
     * getUploadPhoneContactsUser returns.
     */
    public GetContactUsersBean getUploadWeiboContactsUser() throws ClientException {
        try {
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getUploadWeiboContactsUser(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }

            GetContactUsersBean result = GsonUtils.getInstance().parse(GetContactUsersBean.class, response.getCommonResp().getResult().toStringUtf8());
            return result;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }
    
    /**
     * Uses the same Expose-only, null-keeping serialization as the other contacts upload, but
     * posts to the protocol method contactsUserUpload. The method name here and the protocol
     * method name differ, so a search for one will not find the other.
     */
    public boolean phoneContactsUserUpload(UploadContactsBean contacts) throws ClientException {
        try {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().serializeNulls().create();
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(gson.toJson(contacts)));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .contactsUserUpload(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Calls the protocol method getUploadContactsUser, whose name differs from this method's name.
     * Like the other contacts fetch, it sends client info only and maps the JSON result onto
     * GetContactUsersBean.
     */
    public GetContactUsersBean getUploadPhoneContactsUser() throws ClientException {
        try {
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getUploadContactsUser(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }

            GetContactUsersBean result = GsonUtils.getInstance().parse(GetContactUsersBean.class, response.getCommonResp().getResult().toStringUtf8());
            return result;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }
}
