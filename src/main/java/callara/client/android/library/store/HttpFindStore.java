/*
 * Wraps the pet-discovery server calls. Each public method packs its arguments into a JSON object
 * and sends that text as the param bytes of a protobuf COMMON_REQ, along with client info built
 * from the account's session key. The reply's result bytes are decoded as JSON into a bean. Every
 * method follows the same order: build JSON, build CLIENT_INFO, wrap in FY_CLIENT, call
 * FindHttpProtocol on HOST_BIZ, check the error code, parse. The only shared state is the Account
 * given at construction, which is read again on each call. Failures leave as exceptions: a non-200
 * code goes through HttpExceptionFilter.filter, and any other exception is swapped for the
 * filter's default exception.
 */
package callara.client.android.library.store;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.AgeConvertBean;
import callara.client.android.library.bean.PetIntroduceBean;
import callara.client.android.library.bean.WeightTestBean;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.GetAppsBean;
import callara.client.android.library.http.bean.GetDiseasesBean;
import callara.client.android.library.http.bean.GetGamesBean;
import callara.client.android.library.http.bean.NearPetsListBean;
import callara.client.android.library.http.bean.NearUserListBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.FindHttpProtocol;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.GsonUtils;

import org.json.JSONObject;

public class HttpFindStore {

    /**
     * Source of the session key for every request, and passed to HttpExceptionFilter.filter on
     * error responses; it is assigned only in the constructor.
     */
    private Account mAccount;

    /**
     * There is no null check here: a null account fails only later, when a request method calls
     * getSessionKey() inside its try block and the NullPointerException is turned into the default
     * exception.
     */
    public HttpFindStore(Account account) {
        mAccount = account;
    }

    /**
     * Fetches introduction data for one breed. For breedId 12 the param bytes are the UTF-8 text
     * of {"breedId":12}. The tag is passed through unchanged to the protocol call.
     */
    public PetIntroduceBean getPetIntroduce(String tag, long breedId) throws ClientException {
        try {
            JSONObject json = new JSONObject();
            json.put("breedId", breedId);

            // Client info is rebuilt for each request from the account's current session key, so a
            // key the account returns later is used by the next call.
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            // The JSON text travels as raw UTF-8 bytes in the param field rather than as typed
            // protobuf fields, so the key strings above are not checked at compile time.
            builder.setParam(ByteString.copyFromUtf8(json.toString()));
            FYPB.FY_CLIENT fybReq = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder).build();

            // The protocol object is looked up from the factory on every call, and the request
            // goes to the BaseApplication.HOST_BIZ host.
            FYPB.FY_CLIENT fybResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHttpProtocol.class).getPetIntroduce(tag, fybReq);
            // An error code of 200 in the common result is the only success case; any other value,
            // including 0, takes the error branch.
            if (fybResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                // The result bytes are decoded as UTF-8 and parsed by Gson into the bean, which is
                // returned with no field checks here.
                PetIntroduceBean bean = GsonUtils.getInstance().parse(PetIntroduceBean.class, fybResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                // filter builds an exception from the server's common result and the account. It
                // is thrown inside the try, so the catch below receives it as well.
                throw HttpExceptionFilter.filter(mAccount, fybResp.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            // Needed because the catch takes every Exception: without this check, the filtered
            // error from the else branch would be replaced by the default one.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            // Any other exception, for example a NullPointerException from a null account, is
            // replaced by the default exception, and the original is not attached.
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Same request cycle as getPetIntroduce, with a single raceId field, and the reply is parsed
     * into GetDiseasesBean.
     */
    public GetDiseasesBean getDiseaseList(String tag, long raceId) throws ClientException {
        try {
            JSONObject json = new JSONObject();
            json.put("raceId", raceId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(json.toString()));
            FYPB.FY_CLIENT fybReq = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder).build();

            FYPB.FY_CLIENT fybResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHttpProtocol.class).getDiseaseList(tag, fybReq);
            if (fybResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetDiseasesBean bean = GsonUtils.getInstance().parse(GetDiseasesBean.class, fybResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                throw HttpExceptionFilter.filter(mAccount, fybResp.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Sends four numbers; for example, petType 1, breedId 12, gender 0 and month 6 become one JSON
     * object with those four keys. No value is range-checked here, so any int reaches the server.
     */
    public WeightTestBean weightTest(String tag, int petType, long breedId, int gender, int month) throws ClientException {
        try {
            JSONObject json = new JSONObject();
            json.put("petType", petType);
            json.put("breedId", breedId);
            json.put("gender", gender);
            json.put("month", month);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(json.toString()));
            FYPB.FY_CLIENT fybReq = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder).build();


            FYPB.FY_CLIENT fybResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHttpProtocol.class).weightTest(tag, fybReq);
            if (fybResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                WeightTestBean bean = GsonUtils.getInstance().parse(WeightTestBean.class, fybResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                throw HttpExceptionFilter.filter(mAccount, fybResp.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Same shape as weightTest, carrying petType, bodySize and petAge. The three ints are
     * forwarded without validation, and the reply is parsed into AgeConvertBean.
     */
    public AgeConvertBean ageConvert(String tag, int petType, int bodySize, int petAge) throws ClientException {
        try {
            JSONObject json = new JSONObject();
            json.put("petType", petType);
            json.put("bodySize", bodySize);
            json.put("petAge", petAge);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(json.toString()));
            FYPB.FY_CLIENT fybReq = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder).build();

            FYPB.FY_CLIENT fybResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHttpProtocol.class).ageConvert(tag, fybReq);
            if (fybResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                AgeConvertBean bean = GsonUtils.getInstance().parse(AgeConvertBean.class, fybResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                throw HttpExceptionFilter.filter(mAccount, fybResp.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Paged list request keyed by time and pageSize. A pageSize of zero or less is sent as is,
     * since nothing here clamps it.
     */
    public GetAppsBean getAppList(String tag, long time, int pageSize) throws ClientException {
        try {
            JSONObject json = new JSONObject();
            json.put("pageSize", pageSize);
            json.put("time", time);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(json.toString()));
            FYPB.FY_CLIENT fybReq = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder).build();

            FYPB.FY_CLIENT fybResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHttpProtocol.class).getAppList(tag, fybReq);
            if (fybResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetAppsBean bean = GsonUtils.getInstance().parse(GetAppsBean.class, fybResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                throw HttpExceptionFilter.filter(mAccount, fybResp.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Identical to getAppList except for the protocol method called and the bean type,
     * GetGamesBean.
     */
    public GetGamesBean getGameList(String tag, long time, int pageSize) throws ClientException {
        try {
            JSONObject json = new JSONObject();
            json.put("pageSize", pageSize);
            json.put("time", time);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(json.toString()));
            FYPB.FY_CLIENT fybReq = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder).build();

            FYPB.FY_CLIENT fybResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHttpProtocol.class).getGameList(tag, fybReq);
            if (fybResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetGamesBean bean = GsonUtils.getInstance().parse(GetGamesBean.class, fybResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                throw HttpExceptionFilter.filter(mAccount, fybResp.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Paged by pageNum rather than time, and filtered by gender and breedId as well as by
     * position.
     */
    public NearPetsListBean getNearPets(String tag, int pageNum, int pageSize, long lat, long lng, int gender, long breedId) throws ClientException {
        try {
            JSONObject json = new JSONObject();
            json.put("pageSize", pageSize);
            json.put("pageNum", pageNum);
            // lat and lng are longs in this method, so they are written into the JSON as whole
            // numbers, whereas getNearUsers sends doubles.
            json.put("lat", lat);
            json.put("lng", lng);
            json.put("gender", gender);
            json.put("breedId", breedId);


            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(json.toString()));
            FYPB.FY_CLIENT fybReq = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder).build();

            FYPB.FY_CLIENT fybResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHttpProtocol.class).getNearPets(tag, fybReq);
            if (fybResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                NearPetsListBean bean = GsonUtils.getInstance().parse(NearPetsListBean.class, fybResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                throw HttpExceptionFilter.filter(mAccount, fybResp.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Position-based paged user list, where lat and lng are doubles.
     */
    public NearUserListBean getNearUsers(String tag, int pageNum, int pageSize, double lat, double lng) throws ClientException {
        try {
            JSONObject json = new JSONObject();
            json.put("pageSize", pageSize);
            json.put("pageNum", pageNum);
            // org.json rejects NaN or infinite doubles with a JSONException. The catch turns that
            // into the default exception, so a NaN position fails before any request is sent.
            json.put("lat", lat);
            json.put("lng", lng);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(json.toString()));
            FYPB.FY_CLIENT fybReq = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder).build();

            FYPB.FY_CLIENT fybResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHttpProtocol.class).getNearUsers(tag, fybReq);
            if (fybResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                NearUserListBean bean = GsonUtils.getInstance().parse(NearUserListBean.class, fybResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                throw HttpExceptionFilter.filter(mAccount, fybResp.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }
}
