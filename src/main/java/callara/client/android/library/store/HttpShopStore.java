/*
 * Wraps shop-related server calls for one account. Each method packs its arguments into a JSON
 * string and wraps it in a protobuf request envelope. The envelope also carries client info built
 * from the account's session key, and it is sent through the shop protocol on the business host.
 * The reply's common result must carry error code 200. Any other code is turned into an exception
 * by the filter; otherwise the UTF-8 result payload is parsed into a bean with Gson. Any exception
 * raised inside a method leaves it either as the HttpException from the filter or as the filter's
 * default exception, so callers handle one failure path.
 */
package callara.client.android.library.store;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.GetExchangeHistorysBean;
import callara.client.android.library.http.bean.GetScoreTaskListBean;
import callara.client.android.library.http.bean.GetUserCoinHistoryListBean;
import callara.client.android.library.http.bean.OrderDetailBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.ShopHttpProtocol;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.GsonUtils;

import org.json.JSONObject;

public class HttpShopStore {
    /**
     * Account whose session key goes into every request; it is also handed to the error filter
     * when a reply is not 200.
     */
    private Account mAccount;
    
    public HttpShopStore(Account account) {
        mAccount = account;
    }
    
    /**
     * Fetches one page of coin history with time and pageSize sent as given in the JSON param; tag
     * is passed through unchanged to the protocol call.
     */
    public GetUserCoinHistoryListBean getUserCoinHistoryList(String tag,
            long time, int pageSize) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("time", time);
            jsonObject.put("pageSize", pageSize);
            // Client info is rebuilt on each call from the current session key, so a key changed
            // on the account is used by the next request.
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            // The JSON text becomes the envelope's param as UTF-8 bytes.
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, ShopHttpProtocol.class).getUserCoinHistoryList(tag, fyClient);
            // Only 200 counts as success; the whole common result goes to the filter so it can
            // build the exception from it.
            if (result.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, result.getCommonResp().getCommonResult());
            }
            
            // The result bytes are decoded as UTF-8 and parsed by Gson into the bean; a parse
            // failure is caught below and reported as the default exception.
            return GsonUtils.getInstance().parse(GetUserCoinHistoryListBean.class, result.getCommonResp().getResult().toStringUtf8());
        } catch (Exception e) {
            // An HttpException from the filter must be rethrown as is; without this check the
            // catch-all would replace the server's error with the generic default.
            if (e instanceof HttpException) {
                throw (HttpException)e;
            }
            // Anything else, such as a JSONException from put, a network error or a parse failure,
            // becomes the filter's default exception.
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }
    
    /**
     * Unlike the other calls, no param is set, so the envelope carries only client info.
     */
    public GetScoreTaskListBean getUserTaskStatusList(String tag) 
            throws ClientException {
        try {
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, ShopHttpProtocol.class).getUserTaskStatusList(tag, fyClient);
            if (result.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, result.getCommonResp().getCommonResult());
            }
            
            return GsonUtils.getInstance().parse(GetScoreTaskListBean.class, result.getCommonResp().getResult().toStringUtf8());
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }
    
    /**
     * Same envelope and paging fields as the coin history call, sent to the exchange history
     * endpoint and parsed into its own bean.
     */
    public GetExchangeHistorysBean getExchangeHistoryList(String tag, long time, int pageSize) 
            throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("time", time);
            jsonObject.put("pageSize", pageSize);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, ShopHttpProtocol.class).getExchangeHistoryList(tag, fyClient);
            if (result.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, result.getCommonResp().getCommonResult());
            }
            
            return GsonUtils.getInstance().parse(GetExchangeHistorysBean.class, result.getCommonResp().getResult().toStringUtf8());
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }
    
    /**
     * Sends only orderId as the JSON param; the reply is parsed into an order detail bean.
     */
    public OrderDetailBean getOrderDetail(String tag, long orderId) 
            throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("orderId", orderId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, ShopHttpProtocol.class).getOrderDetail(tag, fyClient);
            if (result.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, result.getCommonResp().getCommonResult());
            }
            
            return GsonUtils.getInstance().parse(OrderDetailBean.class, result.getCommonResp().getResult().toStringUtf8());
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }
    
    /**
     * Nothing is returned, so success is signalled only by returning without an exception.
     */
    public void submitOrder(String tag, long goodsId, int count, 
            String receiveUserName, String tel, String address, String post) 
                    throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("goodsId", goodsId);
            jsonObject.put("count", count);
            // org.json drops a key whose value is null, so a null name, tel, address or post is
            // left out of the JSON rather than sent as null.
            jsonObject.put("receiveUserName", receiveUserName);
            jsonObject.put("tel", tel);
            jsonObject.put("address", address);
            jsonObject.put("post", post);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, ShopHttpProtocol.class).submitOrder(tag, fyClient);
            // The result payload is not read here; only the error code decides the outcome.
            if (result.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, result.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }
    
    /**
     * Like submitOrder, this returns nothing and reports failure only by throwing.
     */
    public void useInviteCode(String tag, String inviteCode) 
            throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            // A null invite code removes the key, so the request then carries an empty JSON
            // object.
            jsonObject.put("inviteCode", inviteCode);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, ShopHttpProtocol.class).useInviteCode(tag, fyClient);
            if (result.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, result.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }
}
