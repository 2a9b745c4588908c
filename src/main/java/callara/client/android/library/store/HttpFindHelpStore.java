/*
 * Sends find-help requests to the business host and turns the replies into beans, with every
 * method following the same steps. The call's arguments become a small JSON object. That JSON is
 * stored as UTF-8 bytes in the param of a FYPB.COMMON_REQ, next to client info built from the
 * account's session key. The request is wrapped in a FY_CLIENT envelope and sent through the
 * FindHelpHttpProtocol that the factory returns for BaseApplication.HOST_BIZ. A reply whose common
 * result code is not 200 becomes an exception from HttpExceptionFilter; otherwise the result bytes
 * are read as UTF-8 JSON and parsed into the method's return bean, except in the delete calls,
 * which read no body. The Account given at construction is the only shared state, and no method
 * depends on another having run first.
 */
package callara.client.android.library.store;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ExpertBean;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.IdBean;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.ExpertListBean;
import callara.client.android.library.http.bean.GetExpertHelpListBean;
import callara.client.android.library.http.bean.GetExpertHelpReviewListBean;
import callara.client.android.library.http.bean.GetExpertHelpReviewReptyListBean;
import callara.client.android.library.http.bean.GetExpertHelpSearchSuggestListBean;
import callara.client.android.library.http.bean.GetHelpReviewInfoBean;
import callara.client.android.library.http.bean.ReviewHelpBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.FindHelpHttpProtocol;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.GsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HttpFindHelpStore {

    /**
     * Account whose session key is read on every request to build the client info; the store only
     * reads it and never replaces it.
     */
    private Account mAccount;

    /**
     * Keeps the given account as is without a null check, so a null account only shows up when a
     * request calls getSessionKey, and that failure is then mapped by the method's catch block to
     * the default exception.
     */
    public HttpFindHelpStore(Account account) {
        this.mAccount = account;
    }

    /**
     * 获取技能求助的全部列表
     * @throws ClientException
     */
    public GetExpertHelpListBean getAllHelpList(String keyword, int type, long time, int pageSize) throws ClientException {
        // All of the steps sit in one try block, so a failure while building the JSON, looking up
        // client info, calling the network or parsing the reply reaches the same catch below.
        try {
            JSONObject object = new JSONObject();
            object.put("type", type);
            object.put("pageSize", pageSize);
            // time and pageSize go to the server unchanged as the paging values; nothing here sets
            // defaults or checks ranges, so a pageSize of zero or below is sent as given.
            object.put("time", time);
            // Client info is rebuilt from the account's current session key on each call rather
            // than cached in the store, so every request carries whatever key the account holds at
            // that moment.
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonBuilder = FYPB.COMMON_REQ.newBuilder();
            commonBuilder.setClientInfo(clientInfo);
            // The JSON text becomes the param bytes through UTF-8; for example type 1, pageSize 20
            // and time 0 give a param holding one object with exactly those three keys and values.
            commonBuilder.setParam(ByteString.copyFromUtf8(object.toString()));
            // The common request is the only part set on the envelope; the builder is passed in
            // and built along with it.
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonBuilder).build();
            // The protocol is fetched from the factory for the business host on every call;
            // keyword is handed to the protocol method beside the envelope, not inside the JSON
            // param.
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class)
                    .getAllHelpList(keyword, request);
            // Only code 200 counts as success; any other value, zero included, is treated as an
            // error even when the result bytes hold data.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                // The filter turns the server's common result into an exception tied to the
                // account; because it is thrown inside the try, the catch below sees it as well
                // and passes it on unchanged only when it is an HttpException.
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            // The result bytes are decoded as UTF-8 and mapped by GsonUtils onto the list bean,
            // which is returned with no further checks, so whatever the parser gives for an empty
            // body reaches the caller.
            GetExpertHelpListBean bean = GsonUtils.getInstance().parse(GetExpertHelpListBean.class, response.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            // Any HttpException, whether raised by the filter above or by a call inside the try,
            // is rethrown as is so its details reach the caller.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            // Every other exception, such as a JSONException from building the param or a failure
            // while parsing, is replaced by the filter's default exception; the original exception
            // and its message are not passed on.
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 获取技能求助精华的列表
     * @throws ClientException
     */
    public GetExpertHelpListBean getEssenceHelpList(String keyword, int type, long time, int pageSize) throws ClientException {
        try {
            JSONObject object = new JSONObject();
            object.put("type", type);
            object.put("pageSize", pageSize);
            // Sends the same three keys as getAllHelpList, so one paging state can drive either
            // list.
            object.put("time", time);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonBuilder = FYPB.COMMON_REQ.newBuilder();
            commonBuilder.setClientInfo(clientInfo);
            commonBuilder.setParam(ByteString.copyFromUtf8(object.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonBuilder).build();
            // Differs from getAllHelpList only in this protocol method; keyword still travels
            // beside the envelope, and the success rule and error mapping are the same.
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class)
                    .getEssenceHelpList(keyword, request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            // Parsed into the same list bean as the other help lists, so a caller can handle pages
            // from all three list calls with one type.
            GetExpertHelpListBean bean = GsonUtils.getInstance().parse(GetExpertHelpListBean.class, response.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 获取技能求助最新的列表
     * @throws ClientException
     */
    public GetExpertHelpListBean getNewHelpList(String keyword, int type, long time, int pageSize) throws ClientException {
        try {
            JSONObject object = new JSONObject();
            object.put("type", type);
            object.put("pageSize", pageSize);
            // Same param shape as the other two list calls: type, pageSize and time, with keyword
            // kept out of the JSON.
            object.put("time", time);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonBuilder = FYPB.COMMON_REQ.newBuilder();
            commonBuilder.setClientInfo(clientInfo);
            commonBuilder.setParam(ByteString.copyFromUtf8(object.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonBuilder).build();
            // Only this protocol method sets the newest list apart from the all and essence lists;
            // everything before and after the call matches them.
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class)
                    .getNewHelpList(keyword, request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            GetExpertHelpListBean bean = GsonUtils.getInstance().parse(GetExpertHelpListBean.class, response.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 获取技能求助详情
     * @throws ClientException
     */
    public ExpertHelpBean getHelpDetail(long helpId) throws ClientException {
        try {
            JSONObject object = new JSONObject();
            // The help id is the sole JSON key; a long is written as a JSON number, so 123 gives a
            // param holding helpId set to 123.
            object.put("helpId", helpId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonBuilder = FYPB.COMMON_REQ.newBuilder();
            commonBuilder.setClientInfo(clientInfo);
            commonBuilder.setParam(ByteString.copyFromUtf8(object.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonBuilder).build();
            // Unlike the list calls, nothing travels beside the envelope; this protocol method
            // takes the request alone.
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class)
                    .getHelpDetail(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            // The result is parsed into a single help bean rather than a list bean.
            ExpertHelpBean bean = GsonUtils.getInstance().parse(ExpertHelpBean.class, response.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 获取技能求助的评价列表
     * @throws ClientException
     */
    public GetExpertHelpReviewListBean getHelpReviewList(long helpId, long time, int pageSize) throws ClientException {
        try {
            JSONObject object = new JSONObject();
            // Pages with the same time and pageSize pair as the help lists, but scoped by helpId
            // instead of by type.
            object.put("helpId", helpId);
            object.put("pageSize", pageSize);
            object.put("time", time);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonBuilder = FYPB.COMMON_REQ.newBuilder();
            commonBuilder.setClientInfo(clientInfo);
            commonBuilder.setParam(ByteString.copyFromUtf8(object.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class)
                    .getHelpReviewList(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            // Parsed into the review list bean; a non-200 code never reaches this line because the
            // filter's exception is thrown first.
            GetExpertHelpReviewListBean bean = GsonUtils.getInstance().parse(GetExpertHelpReviewListBean.class, response.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }


    /**
     * 获取技能求助评价回复列表
     * @throws ClientException
     */
    public GetExpertHelpReviewReptyListBean getHelpReviewReptyList(long reviewId, int pageSize, long time) throws ClientException {
        // The parameters come as reviewId, pageSize, time, while getHelpReviewList takes helpId,
        // time, pageSize; the JSON keys are named, so only Java call sites depend on this order.
        try {
            JSONObject object = new JSONObject();
            object.put("reviewId", reviewId);
            object.put("pageSize", pageSize);
            // time and pageSize play the same paging role here as in the review list, scoped by
            // the review id.
            object.put("time", time);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonBuilder = FYPB.COMMON_REQ.newBuilder();
            commonBuilder.setClientInfo(clientInfo);
            commonBuilder.setParam(ByteString.copyFromUtf8(object.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class)
                    .getHelpReviewReplyList(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            // The result is parsed into the reply list bean passed in as the target class.
            GetExpertHelpReviewReptyListBean bean = GsonUtils.getInstance().parse(GetExpertHelpReviewReptyListBean.class, response.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }




    /**
     * 搜索技能求助
     * @param keyword 关键词
     * @throws ClientException
     */
    public GetExpertHelpListBean getHelpSearch(String key, int type, String keyword, int pageNum, int pageSize) throws ClientException {
        // key is not placed in the JSON; it is passed to the protocol beside the envelope, while
        // the search text keyword goes inside the JSON.
        try {
            JSONObject object = new JSONObject();
            object.put("type", type);
            // A null keyword is left out of the param, because JSONObject.put removes the key when
            // the value is null, so the server then gets only type, pageSize and pageNum.
            object.put("keyword", keyword);
            object.put("pageSize", pageSize);
            // Search pages by pageNum, unlike the browse calls, which page by time.
            object.put("pageNum", pageNum);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonBuilder = FYPB.COMMON_REQ.newBuilder();
            commonBuilder.setClientInfo(clientInfo);
            commonBuilder.setParam(ByteString.copyFromUtf8(object.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class)
                    .getHelpSearch(key, request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            // Search results are parsed into the same list bean as the browse lists.
            GetExpertHelpListBean bean = GsonUtils.getInstance().parse(GetExpertHelpListBean.class, response.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }


    /**
     * 搜索建议
     * @throws ClientException
     */
    public GetExpertHelpSearchSuggestListBean getHelpSearchSuggest(String key, int type, String keyword) throws ClientException {
        try {
            JSONObject object = new JSONObject();
            object.put("type", type);
            // Only type and keyword are sent; suggestions take no paging values, and a null
            // keyword is dropped from the JSON as in the search call.
            object.put("keyword", keyword);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonBuilder = FYPB.COMMON_REQ.newBuilder();
            commonBuilder.setClientInfo(clientInfo);
            commonBuilder.setParam(ByteString.copyFromUtf8(object.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class)
                    .getHelpSearchSuggest(key, request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            // Parsed into the suggestion list bean given as the target class.
            GetExpertHelpSearchSuggestListBean bean = GsonUtils.getInstance().parse(GetExpertHelpSearchSuggestListBean.class, response.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 删除技能求助
     * @param helpId 技能求助id
     * @throws ClientException
     */
    public void deleteHelp(long helpId) throws ClientException {
        try {
            JSONObject object = new JSONObject();
            // The help id is the only value sent; the id is taken as given and not checked here.
            object.put("helpId", helpId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonBuilder = FYPB.COMMON_REQ.newBuilder();
            commonBuilder.setClientInfo(clientInfo);
            commonBuilder.setParam(ByteString.copyFromUtf8(object.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class)
                    .deleteHelp(request);
            // Success is decided by the code alone; a delete never reads the result bytes, so on
            // code 200 the method returns normally whatever the body holds.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            // Exceptions are handled as in the fetch calls, so a failed delete surfaces only as a
            // thrown exception and never as a return value.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }


    /**
     * 删除评价
     * @param reviewId 评价id
     * @throws ClientException
     */
    public void deleteHelpReview(long reviewId) throws ClientException {
        try {
            JSONObject object = new JSONObject();
            // Same request as deleteHelp, keyed by reviewId instead of helpId.
            object.put("reviewId", reviewId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonBuilder = FYPB.COMMON_REQ.newBuilder();
            commonBuilder.setClientInfo(clientInfo);
            commonBuilder.setParam(ByteString.copyFromUtf8(object.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class)
                    .deleteHelpReview(request);
            // As with the other deletes, code 200 is the whole success signal and no result is
            // parsed.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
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
     * 删除回复
     * @param replyId 回复id
     * @throws ClientException
     */
    public void deleteHelpReply(long replyId) throws ClientException {
        try {
            JSONObject object = new JSONObject();
            // Same request as the other deletes, keyed by replyId.
            object.put("replyId", replyId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonBuilder = FYPB.COMMON_REQ.newBuilder();
            commonBuilder.setClientInfo(clientInfo);
            commonBuilder.setParam(ByteString.copyFromUtf8(object.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class)
                    .deleteHelpReply(request);
            // A non-200 code is the only failure read from the reply; the body is ignored.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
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
     * 发布求助
     * @param type 类型
     * @param title 标题
     * @param content 内容
     * @param images 图片链接
     * @throws ClientException
     */
    public IdBean publicHelp(int type, String title, String content, List<String> images) throws ClientException {
        try {
            // Builds the param as a map handed to GsonUtils instead of a JSONObject; the image URL
            // list goes in as a List value under the key imageUrls.
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("type", type);
            param.put("title", title);
            param.put("content", content);
            param.put("imageUrls", images);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonBuilder = FYPB.COMMON_REQ.newBuilder();
            commonBuilder.setClientInfo(clientInfo);
            // GsonUtils turns the map into the JSON text that becomes the param bytes, in place of
            // the JSONObject toString used by the other calls.
            commonBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parse(param)));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class)
                    .publishHelp(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            // The reply is parsed into an IdBean and returned to the caller.
            IdBean bean = GsonUtils.getInstance().parse(IdBean.class, response.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }


    /**
     * 技能求助评价
     * @param helpId     帮助id
     * @param content    评价的内容
     * @throws ClientException
     */
    public ReviewHelpBean reviewHelp(long helpId, String content) throws ClientException {
        try {
            JSONObject object = new JSONObject();
            object.put("helpId", helpId);
            // A null content is dropped from the JSON by JSONObject.put, leaving only helpId in
            // the param.
            object.put("content", content);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonBuilder = FYPB.COMMON_REQ.newBuilder();
            commonBuilder.setClientInfo(clientInfo);
            commonBuilder.setParam(ByteString.copyFromUtf8(object.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class)
                    .reviewHelp(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            // Parsed into ReviewHelpBean, the same bean type that replyHelp returns.
            ReviewHelpBean bean = GsonUtils.getInstance().parse(ReviewHelpBean.class, response.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 技能求助评论回复
     * @param helpId     帮助id
     * @param reviewId   评论id
     * @param type       回复类型
     * @param at         被回复用户的id
     * @param replyId    被回复的那条回复的id
     * @param content    回复的内容。
     * @throws ClientException
     */
    public ReviewHelpBean replyHelp(long helpId, long reviewId, int type, long at, long replyId, String content) throws ClientException {
        try {
            JSONObject object = new JSONObject();
            object.put("helpId", helpId);
            object.put("reviewId", reviewId);
            object.put("type", type);
            // The at argument is sent under the key atUid; the other keys match their parameter
            // names.
            object.put("atUid", at);
            object.put("replyId", replyId);
            // Every id and the type are always sent, zeros included, since primitives cannot be
            // null; only a null content is left out of the JSON.
            object.put("content", content);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonBuilder = FYPB.COMMON_REQ.newBuilder();
            commonBuilder.setClientInfo(clientInfo);
            commonBuilder.setParam(ByteString.copyFromUtf8(object.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class)
                    .replyHelp(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            // Parsed into the same ReviewHelpBean as reviewHelp, so replies and reviews come back
            // in one type.
            ReviewHelpBean bean = GsonUtils.getInstance().parse(ReviewHelpBean.class, response.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 获取专家列表
     * @param type 专家分类
     * @throws ClientException
     */
    public ExpertListBean getExpertList(int type) throws ClientException {
        try {
            JSONObject object = new JSONObject();
            // Only type is sent; this call passes no paging values, so the caller asks for the
            // list of one category in a single request.
            object.put("type", type);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonBuilder = FYPB.COMMON_REQ.newBuilder();
            commonBuilder.setClientInfo(clientInfo);
            commonBuilder.setParam(ByteString.copyFromUtf8(object.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class)
                    .getExpertList(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            // The result is parsed into the expert list bean given as the target class.
            ExpertListBean bean = GsonUtils.getInstance().parse(ExpertListBean.class, response.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 专家详情
     * @param uid 用户uid
     * @throws ClientException
     */
    public ExpertBean getExpertDetail(long uid) throws ClientException {
        try {
            JSONObject object = new JSONObject();
            // Looks up one expert by uid, with uid as the only JSON key.
            object.put("uid", uid);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonBuilder = FYPB.COMMON_REQ.newBuilder();
            commonBuilder.setClientInfo(clientInfo);
            commonBuilder.setParam(ByteString.copyFromUtf8(object.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class)
                    .getExpertDetail(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            // Parsed into a single ExpertBean rather than a list.
            ExpertBean bean = GsonUtils.getInstance().parse(ExpertBean.class, response.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }

    /**
     * 获取求助与评价相关的信息
     * @throws ClientException
     */
    public GetHelpReviewInfoBean getHelpReviewInfo(long reviewId, long helpId) throws ClientException {
        try {
            JSONObject object = new JSONObject();
            // Takes reviewId first and helpId second, and both always go into the JSON, so the
            // server receives the pair together.
            object.put("reviewId",reviewId);
            object.put("helpId",helpId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonBuilder = FYPB.COMMON_REQ.newBuilder();
            commonBuilder.setClientInfo(clientInfo);
            commonBuilder.setParam(ByteString.copyFromUtf8(object.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonBuilder).build();
            // The protocol method here is reviewInfo; the request carries both ids inside its JSON
            // param.
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class)
                    .reviewInfo(request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.filter(mAccount, response.getCommonResp().getCommonResult());
            }
            // Parsed into GetHelpReviewInfoBean, with the same 200 check and exception mapping as
            // the other calls.
            GetHelpReviewInfoBean bean = GsonUtils.getInstance().parse(GetHelpReviewInfoBean.class, response.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }
}
