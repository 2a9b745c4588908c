/*
 * Fetches a page of news messages or a single news item from the server, using the same request
 * cycle as HttpFindStore. Arguments go into a JSON object, which is sent as the param of a
 * protobuf COMMON_REQ together with client info from the account's session key. The
 * NewsHttpProtocol on HOST_BIZ is then called, and on error code 200 the UTF-8 result is parsed by
 * Gson into a bean. Any other code goes through HttpExceptionFilter.filter, and any failure that
 * is not an HttpException becomes the filter's default exception.
 */
package callara.client.android.library.store;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.GetNewsInfoBean;
import callara.client.android.library.http.bean.NewsMessagesListBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.NewsHttpProtocol;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.GsonUtils;

import org.json.JSONObject;

public class HttpNewsStore {

    /**
     * Read on each call for the session key and handed to the filter on error codes; it is set
     * only in the constructor.
     */
    private Account mAccount;

    public HttpNewsStore(Account account) {
        mAccount = account;
    }

    /**
     * Paged by time and pageSize, both sent unchecked. For time 0 and pageSize 20, the param is a
     * JSON object with exactly those two keys.
     */
    public NewsMessagesListBean getNewsMessageList(String tag, long time, int pageSize) throws ClientException {
        try {
            JSONObject json = new JSONObject();
            json.put("time", time);
            json.put("pageSize", pageSize);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(json.toString()));
            FYPB.FY_CLIENT fybReq = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder).build();

            FYPB.FY_CLIENT fybResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, NewsHttpProtocol.class).getNewsMessageList(tag, fybReq);
            // Only 200 counts as success; every other code, including 0, goes to the filter.
            if (fybResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                NewsMessagesListBean bean = GsonUtils.getInstance().parse(NewsMessagesListBean.class, fybResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                throw HttpExceptionFilter.filter(mAccount, fybResp.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            // The filtered error from the else branch is itself caught here, and this check keeps
            // it from being replaced by the default exception.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            // A null account, JSON failure or parse failure all end here, and the original
            // exception is dropped.
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * Requests one news item by newsId, and the result is parsed into GetNewsInfoBean.
     */
    public GetNewsInfoBean getNewsInfo(String tag, long newsId) throws ClientException {
        try {
            JSONObject json = new JSONObject();
            json.put("newsId", newsId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(json.toString()));
            FYPB.FY_CLIENT fybReq = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder).build();

            FYPB.FY_CLIENT fybResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, NewsHttpProtocol.class).getNewsInfo(tag, fybReq);
            if (fybResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetNewsInfoBean bean = GsonUtils.getInstance().parse(GetNewsInfoBean.class, fybResp.getCommonResp().getResult().toStringUtf8());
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
