/*
 * Wraps the pet endpoints of the business host: adding a pet, changing one of its fields, and
 * fetching races, breeds, details, notices and food data. Each public method follows the same
 * path: it builds a small JSON object of arguments, puts its UTF-8 bytes into a COMMON_REQ along
 * with client info derived from the account's session key, wraps that in an FY_CLIENT message, and
 * sends it through the PetHttpProtocol obtained from HttpProtocolFactory. A response whose error
 * code is exactly 200 is either parsed from its UTF-8 JSON result into a bean with GsonUtils or
 * simply reported as true. Any other code becomes the exception built by
 * HttpExceptionFilter.filter. The only shared state is the account given at construction, which is
 * read on every call.
 */
package callara.client.android.library.store;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.AddPetBean;
import callara.client.android.library.http.bean.GetHotPetBreedsBean;
import callara.client.android.library.http.bean.GetPetBreedsBean;
import callara.client.android.library.http.bean.GetPetDetailBean;
import callara.client.android.library.http.bean.GetPetFoodListBean;
import callara.client.android.library.http.bean.GetPetNoticesBean;
import callara.client.android.library.http.bean.GetPetRacesBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.PetHttpProtocol;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.GsonUtils;

import org.json.JSONObject;

/**
 * Stateless apart from the account. Every call does its own network round trip synchronously and
 * returns only after the response has been checked.
 */
public class HttpPetStore {

    /**
     * Account whose session key goes into every request's client info, and which is passed to
     * HttpExceptionFilter.filter whenever a response carries a non-200 code. The constructor
     * assigns it, and nothing else in this class reassigns it.
     */
    private Account mAccount;

    /**
     * Stores the account as given. A null account is not rejected here. The first request then
     * throws NullPointerException from getSessionKey inside the try block, and the catch turns it
     * into the default HTTP exception.
     */
    public HttpPetStore(Account account) {
        this.mAccount = account;
    }

    /**
     * Creates a pet from five fields sent as JSON keys name, icon, gender, breed and birthday. It
     * returns the server's result parsed as AddPetBean. The template used here is repeated almost
     * line for line in every method below.
     */
    public AddPetBean addPet(String name, String iconKey, int gender,
                             int breed, String birthday) throws ClientException {
        try {
            // With org.json, putting a null String value removes the key, so a null name, iconKey
            // or birthday is left out of the body instead of being sent as null.
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("name", name);
            jsonRequest.put("icon", iconKey);
            jsonRequest.put("gender", gender);
            jsonRequest.put("breed", breed);
            jsonRequest.put("birthday", birthday);
            // Client info is rebuilt from the current session key on every call. A session key
            // that changes between calls on the same store is therefore picked up by the next
            // request.
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder cReqB = FYPB.COMMON_REQ.newBuilder();
            cReqB.setClientInfo(clientInfo);
            // The JSON text is encoded as UTF-8 bytes and carried in the param field. The server
            // receives it as opaque bytes, not as protobuf fields.
            cReqB.setParam(ByteString.copyFromUtf8(jsonRequest.toString()));
            // The common request is nested inside the top-level FY_CLIENT message, which is the
            // type that PetHttpProtocol methods take and return.
            FYPB.FY_CLIENT.Builder mB = FYPB.FY_CLIENT.newBuilder().setCommonReq(cReqB);
            FYPB.FY_CLIENT m = mB.build();
            // The protocol instance comes from the factory, keyed by the business host and the
            // interface class. This is the blocking network call, so the method must not run on a
            // thread that cannot wait.
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, PetHttpProtocol.class)
                    .addPet(m);
            // Success means the code equals exactly 200. Every other value, including other 2xx
            // codes, takes the error branch.
            if (response.getCommonResp().getCommonResult().getErrCode() == 200) {
                // The result bytes are decoded as UTF-8 and handed to Gson as JSON text for
                // AddPetBean.
                AddPetBean result = GsonUtils.getInstance()
                        .parse(AddPetBean.class,
                                response.getCommonResp().getResult().toStringUtf8());
                return result;
            } else {
                // The filter receives both the account and the common result, so whatever it
                // builds can depend on the error code and on the account.
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            // An HttpException, whether it comes from the filter or from inside the protocol call,
            // is rethrown with its details intact.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            // Every other failure, such as a JSONException, a runtime exception from the protocol
            // layer or a parse error, is replaced by one default exception. The caller cannot see
            // the original cause.
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Renames a pet by sending petId and name to the shared update endpoint. The other updatePet
     * methods use the same endpoint and change only the second key.
     */
    public boolean updatePetName(long petId, String name) throws ClientException {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("petId", petId);
            jsonRequest.put("name", name);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder cReqB = FYPB.COMMON_REQ.newBuilder();
            cReqB.setClientInfo(clientInfo);
            cReqB.setParam(ByteString.copyFromUtf8(jsonRequest.toString()));
            FYPB.FY_CLIENT.Builder mB = FYPB.FY_CLIENT.newBuilder().setCommonReq(cReqB);
            FYPB.FY_CLIENT m = mB.build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, PetHttpProtocol.class)
                    .update(m);
            if (response.getCommonResp().getCommonResult().getErrCode() == 200) {
                // The boolean is always true when the method returns. Failure is reported only by
                // throwing, so callers should not branch on a false result.
                return true;
            } else {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Sends petId and gender to the update endpoint. The gender int is passed through unchecked,
     * for example {"petId":7,"gender":1}.
     */
    public boolean updatePetGender(long petId, int gender) throws ClientException {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("petId", petId);
            jsonRequest.put("gender", gender);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder cReqB = FYPB.COMMON_REQ.newBuilder();
            cReqB.setClientInfo(clientInfo);
            cReqB.setParam(ByteString.copyFromUtf8(jsonRequest.toString()));
            FYPB.FY_CLIENT.Builder mB = FYPB.FY_CLIENT.newBuilder().setCommonReq(cReqB);
            FYPB.FY_CLIENT m = mB.build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, PetHttpProtocol.class)
                    .update(m);
            if (response.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Sends petId and breed to the update endpoint. The breed int is not validated against any
     * breed list on the client side.
     */
    public boolean updatePetBreed(long petId, int breed) throws ClientException {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("petId", petId);
            jsonRequest.put("breed", breed);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder cReqB = FYPB.COMMON_REQ.newBuilder();
            cReqB.setClientInfo(clientInfo);
            cReqB.setParam(ByteString.copyFromUtf8(jsonRequest.toString()));
            FYPB.FY_CLIENT.Builder mB = FYPB.FY_CLIENT.newBuilder().setCommonReq(cReqB);
            FYPB.FY_CLIENT m = mB.build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, PetHttpProtocol.class)
                    .update(m);
            if (response.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Sends petId with the key icon, the same key addPet uses, holding the iconKey string. If
     * iconKey is null the key is dropped, so only petId is sent.
     */
    public boolean updatePetIcon(long petId, String iconKey) throws ClientException {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("petId", petId);
            jsonRequest.put("icon", iconKey);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder cReqB = FYPB.COMMON_REQ.newBuilder();
            cReqB.setClientInfo(clientInfo);
            cReqB.setParam(ByteString.copyFromUtf8(jsonRequest.toString()));
            FYPB.FY_CLIENT.Builder mB = FYPB.FY_CLIENT.newBuilder().setCommonReq(cReqB);
            FYPB.FY_CLIENT m = mB.build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, PetHttpProtocol.class)
                    .update(m);
            if (response.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Sends petId and the birthday string as given. No date format is checked or converted here.
     */
    public boolean updatePetBirthday(long petId, String birthday) throws ClientException {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("petId", petId);
            jsonRequest.put("birthday", birthday);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder cReqB = FYPB.COMMON_REQ.newBuilder();
            cReqB.setClientInfo(clientInfo);
            cReqB.setParam(ByteString.copyFromUtf8(jsonRequest.toString()));
            FYPB.FY_CLIENT.Builder mB = FYPB.FY_CLIENT.newBuilder().setCommonReq(cReqB);
            FYPB.FY_CLIENT m = mB.build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, PetHttpProtocol.class)
                    .update(m);
            if (response.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Sends petId and foodId through the same update endpoint as the other field changes. It
     * returns true only on code 200.
     */
    public boolean updatePetFood(long petId, int foodId) throws ClientException {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("petId", petId);
            jsonRequest.put("foodId", foodId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder cReqB = FYPB.COMMON_REQ.newBuilder();
            cReqB.setClientInfo(clientInfo);
            cReqB.setParam(ByteString.copyFromUtf8(jsonRequest.toString()));
            FYPB.FY_CLIENT.Builder mB = FYPB.FY_CLIENT.newBuilder().setCommonReq(cReqB);
            FYPB.FY_CLIENT m = mB.build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, PetHttpProtocol.class)
                    .update(m);
            if (response.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Fetches pet races and parses the result as GetPetRacesBean. The offset string goes to the
     * protocol method unchanged, separate from the message body.
     */
    public GetPetRacesBean getPetRaces(String offset) throws ClientException {
        try {
            // No JSON is built and no param is set, so the request carries only client info and
            // the protobuf default for the param field.
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder cReqB = FYPB.COMMON_REQ.newBuilder();
            cReqB.setClientInfo(clientInfo);
            FYPB.FY_CLIENT.Builder mB = FYPB.FY_CLIENT.newBuilder().setCommonReq(cReqB);
            FYPB.FY_CLIENT m = mB.build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, PetHttpProtocol.class)
                    .getPetRaces(offset, m);
            if (response.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetPetRacesBean result = GsonUtils.getInstance()
                        .parse(GetPetRacesBean.class,
                                response.getCommonResp().getResult().toStringUtf8());
                return result;
            } else {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Fetches breeds for one race, optionally narrowed by catalog, and parses them as
     * GetPetBreedsBean. The offset is passed straight to the protocol method.
     */
    public GetPetBreedsBean getPetBreeds(String offset, int raceId, int catalogId) throws ClientException {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("raceId", raceId);
            // A catalogId of zero or less means no catalog filter, so the key is omitted. With
            // raceId 3, catalogId 0 sends {"raceId":3}, while catalogId 2 sends
            // {"raceId":3,"type":2}.
            if (catalogId > 0) {
                jsonRequest.put("type", catalogId);
            }
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder cReqB = FYPB.COMMON_REQ.newBuilder();
            cReqB.setClientInfo(clientInfo);
            cReqB.setParam(ByteString.copyFromUtf8(jsonRequest.toString()));
            FYPB.FY_CLIENT.Builder mB = FYPB.FY_CLIENT.newBuilder().setCommonReq(cReqB);
            FYPB.FY_CLIENT m = mB.build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, PetHttpProtocol.class)
                    .getPetBreeds(offset, m);
            if (response.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetPetBreedsBean result = GsonUtils.getInstance()
                        .parse(GetPetBreedsBean.class,
                                response.getCommonResp().getResult().toStringUtf8());
                return result;
            } else {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Fetches the hot breeds of a race by sending raceId alone. Unlike getPetBreeds there is no
     * catalog argument, and the result is parsed as GetHotPetBreedsBean.
     */
    public GetHotPetBreedsBean getHotPetBreeds(String offset, int raceId) throws ClientException {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("raceId", raceId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder cReqB = FYPB.COMMON_REQ.newBuilder();
            cReqB.setClientInfo(clientInfo);
            cReqB.setParam(ByteString.copyFromUtf8(jsonRequest.toString()));
            FYPB.FY_CLIENT.Builder mB = FYPB.FY_CLIENT.newBuilder().setCommonReq(cReqB);
            FYPB.FY_CLIENT m = mB.build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, PetHttpProtocol.class)
                    .getHotPetBreeds(offset, m);
            if (response.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetHotPetBreedsBean result = GsonUtils.getInstance()
                        .parse(GetHotPetBreedsBean.class,
                                response.getCommonResp().getResult().toStringUtf8());
                return result;
            } else {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Fetches one pet by petId and parses the result as GetPetDetailBean. The offset is passed to
     * the protocol beside the message.
     */
    public GetPetDetailBean getPetDetail(String offset, long petId) throws ClientException {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("petId", petId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder cReqB = FYPB.COMMON_REQ.newBuilder();
            cReqB.setClientInfo(clientInfo);
            cReqB.setParam(ByteString.copyFromUtf8(jsonRequest.toString()));
            FYPB.FY_CLIENT.Builder mB = FYPB.FY_CLIENT.newBuilder().setCommonReq(cReqB);
            FYPB.FY_CLIENT m = mB.build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, PetHttpProtocol.class)
                    .getPetDetail(offset, m);
            if (response.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetPetDetailBean result = GsonUtils.getInstance()
                        .parse(GetPetDetailBean.class,
                                response.getCommonResp().getResult().toStringUtf8());
                return result;
            } else {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Sends petId with the given offset and parses the result JSON as GetPetNoticesBean. Error
     * handling matches the other methods.
     */
    public GetPetNoticesBean getPetNotices(String offset, long petId) throws ClientException {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("petId", petId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder cReqB = FYPB.COMMON_REQ.newBuilder();
            cReqB.setClientInfo(clientInfo);
            cReqB.setParam(ByteString.copyFromUtf8(jsonRequest.toString()));
            FYPB.FY_CLIENT.Builder mB = FYPB.FY_CLIENT.newBuilder().setCommonReq(cReqB);
            FYPB.FY_CLIENT m = mB.build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, PetHttpProtocol.class)
                    .getPetDetail(offset, m);
            if (response.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetPetNoticesBean result = GsonUtils.getInstance()
                        .parse(GetPetNoticesBean.class,
                                response.getCommonResp().getResult().toStringUtf8());
                return result;
            } else {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Fetches the food list for a race by raceId and parses it as GetPetFoodListBean. The offset
     * string is handed to the protocol unchanged.
     */
    public GetPetFoodListBean getPetFoodList(String offset, int raceId) throws ClientException {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("raceId", raceId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder cReqB = FYPB.COMMON_REQ.newBuilder();
            cReqB.setClientInfo(clientInfo);
            cReqB.setParam(ByteString.copyFromUtf8(jsonRequest.toString()));
            FYPB.FY_CLIENT.Builder mB = FYPB.FY_CLIENT.newBuilder().setCommonReq(cReqB);
            FYPB.FY_CLIENT m = mB.build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, PetHttpProtocol.class)
                    .getPetFoodList(offset, m);
            if (response.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetPetFoodListBean result = GsonUtils.getInstance()
                        .parse(GetPetFoodListBean.class,
                                response.getCommonResp().getResult().toStringUtf8());
                return result;
            } else {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Fetches one food's details and parses the result directly into PetFoodBean, not into a
     * Get-prefixed wrapper bean.
     */
    public PetFoodBean getPetFoodDetail(String offset, int petFoodId) throws ClientException {
        try {
            JSONObject jsonRequest = new JSONObject();
            // The petFoodId argument is sent under the key foodId, the same key updatePetFood
            // uses.
            jsonRequest.put("foodId", petFoodId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder cReqB = FYPB.COMMON_REQ.newBuilder();
            cReqB.setClientInfo(clientInfo);
            cReqB.setParam(ByteString.copyFromUtf8(jsonRequest.toString()));
            FYPB.FY_CLIENT.Builder mB = FYPB.FY_CLIENT.newBuilder().setCommonReq(cReqB);
            FYPB.FY_CLIENT m = mB.build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, PetHttpProtocol.class)
                    .getPetFoodDetail(offset, m);
            if (response.getCommonResp().getCommonResult().getErrCode() == 200) {
                PetFoodBean result = GsonUtils.getInstance()
                        .parse(PetFoodBean.class,
                                response.getCommonResp().getResult().toStringUtf8());
                return result;
            } else {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

}
