/*
 * Calls two Sina open API endpoints with plain parameters instead of FYPB messages, returning
 * result beans.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.bean.GetSinaFriendsBean;
import callara.client.android.library.http.bean.InviteSinaFriendBean;
import callara.client.android.utils.retrofit.http.Field;
import callara.client.android.utils.retrofit.http.FormUrlEncoded;
import callara.client.android.utils.retrofit.http.GET;
import callara.client.android.utils.retrofit.http.POST;
import callara.client.android.utils.retrofit.http.Query;

public interface SinaHttpProtocol {
    /**
     * Sends a GET with all four values as query parameters. page and count are ints, so they are
     * always sent.
     */
    @GET("/2/friendships/friends/bilateral.json")
    GetSinaFriendsBean getBilateral(@Query("access_token") String accessToken, @Query("uid") String uid,
                                    @Query("page") int page, @Query("count") int count);

    /**
     * Sends the three Field values as a form-encoded body, not in the URL.
     */
    @FormUrlEncoded
    @POST("/2/messages/invite.json")
    InviteSinaFriendBean inviteFriend(@Field("access_token")String ascessToken, @Field("uid")String uid, @Field("data")String data);
}
