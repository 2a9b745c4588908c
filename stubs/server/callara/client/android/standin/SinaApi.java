/*
 * Answers two Weibo Open API paths from the users, friendships and invites kept in the shared
 * State, so no request reaches Weibo; invites are only recorded in State.weiboInvites, and nothing
 * is sent to the invited users.
 */
package callara.client.android.standin;

import com.google.gson.JsonObject;

import callara.client.android.library.bean.SinaFriendBean;
import callara.client.android.library.http.bean.GetSinaFriendsBean;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the two Weibo Open API calls of HttpSinaStore (tests and the start class), over the Weibo users and
 * friendships a test puts in the State (addWeiboUser, addWeiboFriends). Errors as Weibo gives them:
 * error_code 21301 without an access token, 20003 for an unknown user.
 */
public class SinaApi {

    public static final int AUTH_FAILED = 21301;
    public static final int USER_MISSING = 20003;

    private SinaApi() {
    }

    static void register(ApiServer server) {
        final State state = server.state;

        server.onRaw("/2/friendships/friends/bilateral.json", request -> {
            Map<String, String> query = form(request.query);
            JsonObject error = new JsonObject();
            GetSinaFriendsBean bean = new GetSinaFriendsBean();
            synchronized (state) {
                long uid = number(query.get("uid"));
                // Any non-empty access_token is accepted here, whereas Weibo rejects tokens it did
                // not issue.
                if (isEmpty(query.get("access_token"))) {
                    error.addProperty("error_code", AUTH_FAILED);
                } else if (!state.weiboUsers.containsKey(uid)) {
                    error.addProperty("error_code", USER_MISSING);
                } else {
                    Set<Long> friendIds = state.weiboFriends.get(uid);
                    List<SinaFriendBean> friends = new ArrayList<SinaFriendBean>();
                    for (long id : friendIds == null ? Collections.<Long>emptySet() : friendIds) {
                        friends.add(state.weiboUsers.get(id));
                    }
                    bean.users = Pages.byNumber(friends, (int) Math.max(number(query.get("page")), 1),
                            (int) Math.max(number(query.get("count")), 1));
                }
            }
            return answer(error.has("error_code") ? error.toString() : state.gson.toJson(bean));
        });

        server.onRaw("/2/messages/invite.json", request -> {
            Map<String, String> form = form(new String(request.body, "UTF-8"));
            JsonObject answer = new JsonObject();
            synchronized (state) {
                String[] uids = form.get("uid") == null ? new String[0] : form.get("uid").split(",");
                int error = isEmpty(form.get("access_token")) ? AUTH_FAILED : uids.length == 0 ? USER_MISSING : 0;
                for (String uid : uids) {
                    if (error == 0 && !state.weiboUsers.containsKey(number(uid))) {
                        error = USER_MISSING;
                    }
                }
                if (error == 0) {
                    for (String uid : uids) {
                        state.weiboInvites.add(new String[] {uid.trim(), form.get("data")});
                    }
                    answer.addProperty("result", true);
                }
                answer.addProperty("error_code", error);
            }
            return answer(answer.toString());
        });
    }

    private static ApiServer.Response answer(String json) throws IOException {
        return new ApiServer.Response(200, "application/json; charset=UTF-8", json.getBytes("UTF-8"));
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                map.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
