/*
 * Wraps the share endpoints of the business host as blocking calls, and each public method makes
 * the same round trip. It puts its arguments into a JSONObject and encodes that text as UTF-8 into
 * the param of a COMMON_REQ, next to client info built from the account's session key. It wraps
 * the COMMON_REQ in an FY_CLIENT and sends it through the ShareHttpProtocol that
 * HttpProtocolFactory returns for BaseApplication.HOST_BIZ. A reply whose error code is not 200
 * becomes an exception through HttpExceptionFilter; otherwise GsonUtils parses the UTF-8 result
 * bytes into the return type, and the void methods ignore the body. The Account given at
 * construction is the only shared state, so the calls need no order, and any exception raised
 * inside a method leaves as an HttpException.
 */
package callara.client.android.library.store;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.IdBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.AddShareBean;
import callara.client.android.library.http.bean.AttentionSharesBean;
import callara.client.android.library.http.bean.ChoiceSharesBean;
import callara.client.android.library.http.bean.DayRankListBean;
import callara.client.android.library.http.bean.GetLikeUsersBean;
import callara.client.android.library.http.bean.GetNewSharesBean;
import callara.client.android.library.http.bean.GetPetSharesBean;
import callara.client.android.library.http.bean.GetShareLikesBean;
import callara.client.android.library.http.bean.GetShareReviewsBean;
import callara.client.android.library.http.bean.GetUserShareReviewsBean;
import callara.client.android.library.http.bean.GetUserSharesBean;
import callara.client.android.library.http.bean.HistoryRankListBean;
import callara.client.android.library.http.gpb.FYPB.CLIENT_INFO;
import callara.client.android.library.http.gpb.FYPB.COMMON_REQ;
import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.library.http.protocol.ShareHttpProtocol;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.GsonUtils;

import org.json.JSONObject;

/**
 * Holds nothing but the account, so one instance can serve every call below. Each call builds its
 * own JSON, request and protocol lookup, and no reply is cached between calls.
 */
public class HttpShareStore {

    /**
     * Read on every request for the session key and passed to HttpExceptionFilter.filter when the
     * server reports an error; it is never reassigned after construction.
     */
    private Account mAccount;

    /**
     * The reference is stored without a null check. A null account makes every request fail at
     * getSessionKey, and that NullPointerException is caught and replaced by the default
     * HttpException.
     */
    public HttpShareStore(Account account) {
        mAccount = account;
    }

    /**
     * 添加分享
     *
     * @param petId
     * @param url
     * @param content
     * @param lat
     * @param lng
     * @param address
     * @param type
     * @param attachment
     * @return
     * @throws ClientException
     */
    public AddShareBean addShare(String tag, long petId, String url, String content, long lat, long lng,
            String address, int type, String attachment) throws ClientException {
        // The JSON sent is built from the eight arguments exactly as given; lat and lng go out as
        // whole numbers with no scaling or range check here. The tag argument never enters the
        // JSON and is only handed to the protocol call.
        try {
            JSONObject jo = new JSONObject();
            jo.put("petId", petId);
            jo.put("url", url);
            // org.json's put removes the key when the value is null, so a null url, content,
            // address or attachment is left out of the request instead of being sent as a JSON
            // null.
            jo.put("content", content);
            jo.put("lat", lat);
            jo.put("lng", lng);
            jo.put("address", address);
            jo.put("type", type);
            jo.put("attachment", attachment);

            // The session key is fetched from the account at call time, so a key that changes on
            // the same Account object between calls is picked up without rebuilding this store.
            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonRequest = COMMON_REQ.newBuilder();
            commonRequest.setClientInfo(clientInfo);
            // The param carries the JSON text as UTF-8 bytes, for example {"petId":7,"type":1,...}
            // with whatever key order JSONObject produces; the server receives text, not a
            // protobuf-typed message.
            commonRequest.setParam(ByteString.copyFromUtf8(jo.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonRequest).build();
            // The protocol object is looked up from the factory on each call, keyed by host and
            // interface. The call blocks until a response FY_CLIENT comes back or an exception is
            // thrown.
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, ShareHttpProtocol.class).addShare(tag, request);

            // Only an error code of exactly 200 counts as success. Any other value, for example
            // 500, is passed with the whole common result to the filter, and the exception it
            // returns is thrown at once, so no body parsing happens.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }

            // The result bytes are decoded as UTF-8 and mapped onto AddShareBean; a body that does
            // not fit the bean surfaces as an exception from the parser and ends in the catch
            // below.
            AddShareBean resultBean = GsonUtils.getInstance()
                    .parse(AddShareBean.class, response.getCommonResp().getResult().toStringUtf8());

            return resultBean;
        } catch (Exception e) {
            // The catch also receives the HttpException thrown just above for a non-200 reply.
            // This check lets it through unchanged; without it every server error would be
            // replaced by the generic default.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            // Anything else, such as a JSONException from put, a null account, or a transport or
            // parsing failure, is reported as one default HttpException. The original exception
            // and its message are dropped here.
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 获取精选分享
     *
     * @param time
     * @param pageSize
     * @return
     * @throws ClientException
     */
    public ChoiceSharesBean getChoiceShares(String tag, long time, int pageSize) throws ClientException {
        // Pages by cursor: time marks where the page starts and pageSize its length, both sent as
        // given. The round trip, 200 check and error mapping are the same as in addShare.
        try {
            JSONObject jo = new JSONObject();
            // No bounds are applied, so a pageSize of 0 or a negative time reaches the server
            // unchanged and the server decides what it means.
            jo.put("pageSize", pageSize);
            jo.put("time", time);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonRequest = COMMON_REQ.newBuilder();
            commonRequest.setClientInfo(clientInfo);
            commonRequest.setParam(ByteString.copyFromUtf8(jo.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonRequest).build();
            // The choiceShares endpoint takes the same {"pageSize","time"} body as the attention
            // and new-share lists; only the protocol method differs.
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, ShareHttpProtocol.class).choiceShares(tag, request);

            // A rejected request never reaches the parse step, so the caller gets either a parsed
            // bean or an exception.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }

            // The decoded JSON is mapped onto ChoiceSharesBean; how items and the next cursor
            // appear in it is defined by that bean.
            ChoiceSharesBean resultBean = GsonUtils.getInstance()
                    .parse(ChoiceSharesBean.class, response.getCommonResp().getResult().toStringUtf8());

            return resultBean;
        } catch (Exception e) {
            // Keeps the filter's exception intact instead of collapsing it into the default one.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 获取关注分享
     *
     * @param time
     * @param pageSize
     * @return
     * @throws ClientException
     */
    public AttentionSharesBean getAttentionShares(String tag, long time, int pageSize) throws ClientException {
        // Same cursor paging as getChoiceShares, but the request goes to the protocol's
        // friendShares method and is parsed as AttentionSharesBean.
        try {
            JSONObject jo = new JSONObject();
            jo.put("pageSize", pageSize);
            jo.put("time", time);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonRequest = COMMON_REQ.newBuilder();
            commonRequest.setClientInfo(clientInfo);
            commonRequest.setParam(ByteString.copyFromUtf8(jo.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonRequest).build();
            // The method name here differs from this store's method name; the request body is the
            // same two keys.
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, ShareHttpProtocol.class).friendShares(tag, request);

            // Non-200 replies are translated through the filter with this store's account.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }

            AttentionSharesBean resultBean = GsonUtils.getInstance()
                    .parse(AttentionSharesBean.class, response.getCommonResp().getResult().toStringUtf8());

            return resultBean;
        } catch (Exception e) {
            // Server errors pass through unchanged; other exceptions fall to the default below.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 获取最新分享
     *
     * @param time
     * @param pageSize
     * @return
     * @throws ClientException
     */
    public GetNewSharesBean getNewShares(String tag, long time, int pageSize) throws ClientException {
        // Same two-key cursor request as the other share lists, sent to newShares and parsed as
        // GetNewSharesBean.
        try {
            JSONObject jo = new JSONObject();
            jo.put("pageSize", pageSize);
            jo.put("time", time);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonRequest = COMMON_REQ.newBuilder();
            commonRequest.setClientInfo(clientInfo);
            commonRequest.setParam(ByteString.copyFromUtf8(jo.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonRequest).build();
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, ShareHttpProtocol.class).newShares(tag, request);

            // As in every method here, 200 is the only success code checked.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }

            GetNewSharesBean resultBean = GsonUtils.getInstance()
                    .parse(GetNewSharesBean.class, response.getCommonResp().getResult().toStringUtf8());

            return resultBean;
        } catch (Exception e) {
            // Rethrows the filter's exception; everything else becomes the default HttpException.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 获取用户分享
     *
     * @param uid
     * @param time
     * @param pageSize
     * @return
     * @throws ClientException
     */
    public GetUserSharesBean getUserShares(String tag, long uid, long time, int pageSize) throws ClientException {
        // Adds the target uid to the cursor pair, giving {"uid","pageSize","time"}; the uid is
        // sent even when it is 0.
        try {
            JSONObject jo = new JSONObject();
            jo.put("uid", uid);
            jo.put("pageSize", pageSize);
            jo.put("time", time);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonRequest = COMMON_REQ.newBuilder();
            commonRequest.setClientInfo(clientInfo);
            commonRequest.setParam(ByteString.copyFromUtf8(jo.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonRequest).build();
            // The userShares endpoint receives the uid in the JSON, while the caller's own
            // identity travels only as the session key in the client info.
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, ShareHttpProtocol.class).userShares(tag, request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }

            // Parsed into GetUserSharesBean once the 200 check has passed.
            GetUserSharesBean resultBean = GsonUtils.getInstance()
                    .parse(GetUserSharesBean.class, response.getCommonResp().getResult().toStringUtf8());

            return resultBean;
        } catch (Exception e) {
            // Server errors keep their filtered form; other failures become the default.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 获取宠物分享
     *
     * @param petId
     * @param time
     * @param pageSize
     * @return
     * @throws ClientException
     */
    public GetPetSharesBean getPetShares(String tag, long petId, long time, int pageSize) throws ClientException {
        // Same shape as getUserShares with petId in place of uid: {"petId","pageSize","time"} sent
        // to petShares.
        try {
            JSONObject jo = new JSONObject();
            jo.put("petId", petId);
            jo.put("pageSize", pageSize);
            jo.put("time", time);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonRequest = COMMON_REQ.newBuilder();
            commonRequest.setClientInfo(clientInfo);
            commonRequest.setParam(ByteString.copyFromUtf8(jo.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonRequest).build();
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, ShareHttpProtocol.class).petShares(tag, request);

            // A non-200 code stops here before any parsing.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }

            // Parsed into GetPetSharesBean from the UTF-8 result.
            GetPetSharesBean resultBean = GsonUtils.getInstance()
                    .parse(GetPetSharesBean.class, response.getCommonResp().getResult().toStringUtf8());

            return resultBean;
        } catch (Exception e) {
            // Rethrows the filter's HttpException and maps any other exception to the default one.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 获取分享详情
     *
     * @param shareId
     * @return
     * @throws ClientException
     */
    public ShareBean getShareDetail(String tag, long shareId) throws ClientException {
        // Sends only {"shareId"} to getShareInfo and maps the reply straight onto ShareBean, with
        // no list wrapper around it.
        try {
            JSONObject jo = new JSONObject();
            jo.put("shareId", shareId);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonRequest = COMMON_REQ.newBuilder();
            commonRequest.setClientInfo(clientInfo);
            commonRequest.setParam(ByteString.copyFromUtf8(jo.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonRequest).build();
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, ShareHttpProtocol.class).getShareInfo(tag, request);

            // Any code other than 200 throws before a ShareBean is built, so success never returns
            // a bean for a failed lookup.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }

            // The result JSON is taken to be a single share object matching ShareBean.
            ShareBean resultBean = GsonUtils.getInstance()
                    .parse(ShareBean.class, response.getCommonResp().getResult().toStringUtf8());

            return resultBean;
        } catch (Exception e) {
            // Keeps the server's error and maps other exceptions to the default.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 获取分享评价列表
     *
     * @param shareId
     * @param pageNo
     * @param pageSize
     * @return
     * @throws ClientException
     */
    public GetShareReviewsBean getShareReviews(String tag, long shareId, int pageNo, int pageSize)
            throws ClientException {
        // Unlike the time-cursor lists, reviews are paged by page number: the pageNo argument is
        // sent under the key "pageNum" together with shareId and pageSize.
        try {
            JSONObject jo = new JSONObject();
            jo.put("shareId", shareId);
            jo.put("pageSize", pageSize);
            // The JSON key is "pageNum" even though the parameter is named pageNo; renaming either
            // side changes what the server receives.
            jo.put("pageNum", pageNo);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonRequest = COMMON_REQ.newBuilder();
            commonRequest.setClientInfo(clientInfo);
            commonRequest.setParam(ByteString.copyFromUtf8(jo.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonRequest).build();
            // Sent to getShareReviews on the same business host.
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, ShareHttpProtocol.class).getShareReviews(tag, request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }

            // Parsed into GetShareReviewsBean after a 200 reply.
            GetShareReviewsBean resultBean = GsonUtils.getInstance()
                    .parse(GetShareReviewsBean.class, response.getCommonResp().getResult().toStringUtf8());

            return resultBean;
        } catch (Exception e) {
            // Rethrows filtered server errors and maps the rest to the default.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 获取分享赞列表
     *
     * @param shareId
     * @param time
     * @param pageSize
     * @return
     * @throws ClientException
     */
    public GetShareLikesBean getShareLikes(String tag, long shareId, long time, int pageSize) throws ClientException {
        // Back to cursor paging: {"shareId","pageSize","time"} goes to getShareLikes for the likes
        // on one share.
        try {
            JSONObject jo = new JSONObject();
            jo.put("shareId", shareId);
            jo.put("pageSize", pageSize);
            jo.put("time", time);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonRequest = COMMON_REQ.newBuilder();
            commonRequest.setClientInfo(clientInfo);
            commonRequest.setParam(ByteString.copyFromUtf8(jo.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonRequest).build();
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, ShareHttpProtocol.class).getShareLikes(tag, request);

            // A non-200 reply throws the filtered exception.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }

            // Parsed into GetShareLikesBean.
            GetShareLikesBean resultBean = GsonUtils.getInstance()
                    .parse(GetShareLikesBean.class, response.getCommonResp().getResult().toStringUtf8());

            return resultBean;
        } catch (Exception e) {
            // Server errors pass through; other exceptions become the default.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 获取赞列表
     *
     * @param uid
     * @param time
     * @param pageSize
     * @return
     * @throws ClientException
     */
    public GetLikeUsersBean getLikeUsers(String tag, long uid, long time, int pageSize) throws ClientException {
        // Pages the likes tied to the given uid, with {"uid","pageSize","time"} sent to
        // getLikeUsers.
        try {
            JSONObject jo = new JSONObject();
            jo.put("uid", uid);
            jo.put("pageSize", pageSize);
            jo.put("time", time);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonRequest = COMMON_REQ.newBuilder();
            commonRequest.setClientInfo(clientInfo);
            commonRequest.setParam(ByteString.copyFromUtf8(jo.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonRequest).build();
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, ShareHttpProtocol.class).getLikeUsers(tag, request);

            // Only 200 is accepted.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }

            // Returns the same GetLikeUsersBean type as getUserLikesMessage, so both replies must
            // fit one bean shape.
            GetLikeUsersBean resultBean = GsonUtils.getInstance()
                    .parse(GetLikeUsersBean.class, response.getCommonResp().getResult().toStringUtf8());

            return resultBean;
        } catch (Exception e) {
            // Keeps filtered server errors and maps the rest to the default.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 获取用户赞消息
     *
     * @param time
     * @param pageSize
     * @return
     * @throws ClientException
     */
    public GetLikeUsersBean getUserLikesMessage(String tag, long time, int pageSize) throws ClientException {
        // Like getLikeUsers but without a uid: only {"pageSize","time"} is sent, so the session
        // key in the client info is the only identity carried.
        try {
            JSONObject jo = new JSONObject();
            jo.put("pageSize", pageSize);
            jo.put("time", time);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonRequest = COMMON_REQ.newBuilder();
            commonRequest.setClientInfo(clientInfo);
            commonRequest.setParam(ByteString.copyFromUtf8(jo.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonRequest).build();
            // The request goes to getUserLikesMessage instead of getLikeUsers.
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, ShareHttpProtocol.class).getUserLikesMessage(tag, request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }

            // Parsed into GetLikeUsersBean, the same bean used by getLikeUsers.
            GetLikeUsersBean resultBean = GsonUtils.getInstance()
                    .parse(GetLikeUsersBean.class, response.getCommonResp().getResult().toStringUtf8());

            return resultBean;
        } catch (Exception e) {
            // Server errors keep their form and other failures become the default.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 点赞分享
     *
     * @param shareId
     * @throws ClientException
     */
    public void likeShare(String tag, long shareId) throws ClientException {
        // Returns nothing: success means no exception was thrown, and the result bytes of a 200
        // reply are never read.
        try {
            JSONObject jo = new JSONObject();
            jo.put("shareId", shareId);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonRequest = COMMON_REQ.newBuilder();
            commonRequest.setClientInfo(clientInfo);
            commonRequest.setParam(ByteString.copyFromUtf8(jo.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonRequest).build();
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, ShareHttpProtocol.class).likeShare(tag, request);

            // The error code is the only part of the reply this method inspects.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            // Lets the filtered exception out unchanged; any other exception becomes the default.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 取消点赞分享
     *
     * @param shareId
     * @throws ClientException
     */
    public void unlikeShare(String tag, long shareId) throws ClientException {
        // Mirror of likeShare with the same {"shareId"} body, sent to unlikeShare; again only the
        // error code is inspected.
        try {
            JSONObject jo = new JSONObject();
            jo.put("shareId", shareId);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonRequest = COMMON_REQ.newBuilder();
            commonRequest.setClientInfo(clientInfo);
            commonRequest.setParam(ByteString.copyFromUtf8(jo.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonRequest).build();
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, ShareHttpProtocol.class).unlikeShare(tag, request);

            // A non-200 reply is the only signal of failure the caller gets from the server.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            // Server errors pass through and the rest become the default.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 删除评论
     *
     * @param reviewId
     * @throws ClientException
     */
    public void deleteShareReview(String tag, long reviewId) throws ClientException {
        // Identifies the comment by reviewId, not by share, and sends {"reviewId"} to
        // deleteShareReview; no result is parsed.
        try {
            JSONObject jo = new JSONObject();
            jo.put("reviewId", reviewId);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonRequest = COMMON_REQ.newBuilder();
            commonRequest.setClientInfo(clientInfo);
            commonRequest.setParam(ByteString.copyFromUtf8(jo.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonRequest).build();
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, ShareHttpProtocol.class).deleteShareReview(tag, request);

            // Only the error code decides success.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            // Keeps filtered server errors and maps the rest to the default.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 删除分享
     *
     * @param shareId
     * @throws ClientException
     */
    public void deleteShare(String tag, long shareId) throws ClientException {
        // Sends {"shareId"} to deleteShare and, like the other void methods, treats an error code
        // of 200 as the whole result.
        try {
            JSONObject jo = new JSONObject();
            jo.put("shareId", shareId);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonRequest = COMMON_REQ.newBuilder();
            commonRequest.setClientInfo(clientInfo);
            commonRequest.setParam(ByteString.copyFromUtf8(jo.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonRequest).build();
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, ShareHttpProtocol.class).deleteShare(tag, request);

            // Any other code throws through the filter.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            // Server errors keep their form and the rest become the default.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 评价分享
     *
     * @param shareId
     * @param type
     * @param atUid
     * @param content
     * @return
     */
    public IdBean reviewShare(String tag, long shareId, int type, long atUid, String content)
            throws ClientException {
        // Posts a review with {"type","shareId","atUid","content"}. atUid is always included, even
        // as 0, and a null content drops its key under org.json's rule.
        try {
            JSONObject jo = new JSONObject();
            jo.put("type", type);
            jo.put("shareId", shareId);
            jo.put("atUid", atUid);
            jo.put("content", content);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonRequest = COMMON_REQ.newBuilder();
            commonRequest.setClientInfo(clientInfo);
            commonRequest.setParam(ByteString.copyFromUtf8(jo.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonRequest).build();
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, ShareHttpProtocol.class).reviewShare(tag, request);

            // A rejected review throws before any id is parsed.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }

            // The reply is mapped onto IdBean, whose contents come from the server's result JSON.
            IdBean resultBean = GsonUtils.getInstance()
                    .parse(IdBean.class, response.getCommonResp().getResult().toStringUtf8());

            return resultBean;
        } catch (Exception e) {
            // Keeps filtered server errors and maps the rest to the default.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 获取用户的分享评论
     *
     * @param time
     * @param pageSize
     * @return
     * @throws ClientException
     */
    public GetUserShareReviewsBean getUserShareReviews(String tag, long time, int pageSize) throws ClientException {
        // Cursor paging without a uid, sending {"time","pageSize"} to getUserShareReviews, so the
        // reviews are scoped by the session key alone.
        try {
            JSONObject jo = new JSONObject();
            jo.put("time", time);
            jo.put("pageSize", pageSize);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonRequest = COMMON_REQ.newBuilder();
            commonRequest.setClientInfo(clientInfo);
            commonRequest.setParam(ByteString.copyFromUtf8(jo.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonRequest).build();
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, ShareHttpProtocol.class).getUserShareReviews(tag, request);

            // Only 200 passes.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }

            // Parsed into GetUserShareReviewsBean.
            GetUserShareReviewsBean resultBean = GsonUtils.getInstance()
                    .parse(GetUserShareReviewsBean.class, response.getCommonResp().getResult().toStringUtf8());

            return resultBean;
        } catch (Exception e) {
            // Server errors pass through and other exceptions become the default.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 获取每日排行榜
     *
     * @param time
     * @return
     * @throws ClientException
     */
    public DayRankListBean getDayRankList(String tag, long time) throws ClientException {
        // The only list here with no page size: just {"time"} is sent to getDayRankList, so how
        // many entries come back is decided entirely by the server.
        try {
            JSONObject jo = new JSONObject();
            jo.put("time", time);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonRequest = COMMON_REQ.newBuilder();
            commonRequest.setClientInfo(clientInfo);
            commonRequest.setParam(ByteString.copyFromUtf8(jo.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonRequest).build();
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, ShareHttpProtocol.class).getDayRankList(tag, request);

            // A non-200 code throws through the filter.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }

            // Parsed into DayRankListBean.
            DayRankListBean resultBean = GsonUtils.getInstance()
                    .parse(DayRankListBean.class, response.getCommonResp().getResult().toStringUtf8());

            return resultBean;
        } catch (Exception e) {
            // Keeps the server's error and maps the rest to the default.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 获取历史排行榜
     *
     * @param time
     * @param pageSize
     * @return
     * @throws ClientException
     */
    public HistoryRankListBean getHistoryRankList(String tag, long time, int pageSize) throws ClientException {
        // Cursor-paged ranking history, sending {"time","pageSize"} to getHistoryRankList through
        // the same pipeline as the other lists.
        try {
            JSONObject jo = new JSONObject();
            jo.put("time", time);
            jo.put("pageSize", pageSize);


            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonRequest = COMMON_REQ.newBuilder();
            commonRequest.setClientInfo(clientInfo);
            commonRequest.setParam(ByteString.copyFromUtf8(jo.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonRequest).build();
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, ShareHttpProtocol.class).getHistoryRankList(tag, request);

            // Only 200 is treated as success.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }

            // Parsed into HistoryRankListBean once the code check has passed.
            HistoryRankListBean resultBean = GsonUtils.getInstance()
                    .parse(HistoryRankListBean.class, response.getCommonResp().getResult().toStringUtf8());

            return resultBean;
        } catch (Exception e) {
            // Filtered server errors are rethrown as they are; any other exception becomes the
            // default HttpException.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }
}
