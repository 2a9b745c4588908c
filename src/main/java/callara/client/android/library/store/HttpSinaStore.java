/*
 * Calls an external social API directly with the caller's access token. For each call it builds a
 * fresh JSON-converting protocol on a host chosen by the method, and any failure becomes the
 * filter's default exception.
 */
package callara.client.android.library.store;

import callara.client.android.library.account.Account;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.GetSinaFriendsBean;
import callara.client.android.library.http.bean.InviteSinaFriendBean;
import callara.client.android.library.http.protocol.SinaHttpProtocol;
import callara.client.android.utils.ClientException;

public class HttpSinaStore {
    private Account mAccount;

    public HttpSinaStore(Account account) {
        mAccount = account;
    }
    
    /**
     * Returns the converted reply for the given page and count; unlike the shop calls, no envelope
     * is built and no error code is checked.
     */
    public GetSinaFriendsBean getBilateral(String accessToken, 
            String sinaUid, int page, int count) throws ClientException {
        try {
            return HttpProtocolFactory.getInstance().newJsonConverterProtocol(
                    HttpProtocolFactory.host("https://api.weibo.com"), SinaHttpProtocol.class)
            	.getBilateral(accessToken, sinaUid, page, count);
        } catch (Exception e) {
            // Every exception, including HTTP errors, is replaced with the default exception, so
            // callers see one exception type whatever failed.
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }
    
    /**
     * Uses a different host from getBilateral; text is passed through to the protocol call
     * unchanged.
     */
    public InviteSinaFriendBean inviteFriend(String accessToken, 
            String sinaFriendsUid, String text) throws ClientException {
        try {
            return HttpProtocolFactory.getInstance().newJsonConverterProtocol(
                    HttpProtocolFactory.host("https://m.api.weibo.com"), SinaHttpProtocol.class)
            	.inviteFriend(accessToken, sinaFriendsUid, text);
        } catch (Exception e) {
            throw HttpExceptionFilter.getDefaultHttpException();
        }
    }
}
