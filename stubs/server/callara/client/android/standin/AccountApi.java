/*
 * Registers the account handlers on an ApiServer; each reads its protobuf request or JSON param
 * from the Call and works on the shared State, which ApiServer locks around every handler. For
 * sign-up, type 1 is a phone account: the phone must be unused, and its SMS code is checked and
 * then consumed. At login the password is compared only for type 1, while other types store the
 * new token and expiry instead. Successful sign-up and login set call.newSessionId and answer with
 * loginBean, whose session host is filled only when a message server is attached.
 */
package callara.client.android.standin;

import callara.client.android.library.bean.ContactUserBean;
import callara.client.android.library.bean.HostsBean;
import callara.client.android.library.bean.NoticeAddFriendBean;
import callara.client.android.library.http.bean.CheckVersionBean;
import callara.client.android.library.http.bean.LoginBean;
import callara.client.android.library.http.gpb.FYPB;

/**
 * Stand-in API paths of sign-up, sign-in and the session (tests and the start class): /login/*, /user/updateToken.
 */
public class AccountApi {

    private AccountApi() {
    }

    static void register(ApiServer server) {
        final State state = server.state;

        server.on("/login/checkVersion", call -> {
            Catalogue.Version version = state.catalogue.version;
            int appVer = call.clientInfo.getAppVer();
            CheckVersionBean bean = new CheckVersionBean();
            bean.version = version.version;
            bean.flag = appVer >= version.versionCode ? 1 : appVer < version.minVersionCode ? 3 : 2;
            bean.url = version.url;
            bean.content = version.content;
            return bean;
        });

        server.on("/login/getSmsCode", call -> {
            FYPB.GETSMSCODE_REQ req = call.request.getGetSmsReq();
            state.sendSmsCode(req.getMobile(), req.getType());
            return null;
        });

        server.on("/login/checkSmsCode", call -> {
            FYPB.CHECKSMSCODE_REQ req = call.request.getCheckSmsReq();
            state.checkSmsCode(req.getMobile(), req.getType(), req.getVerifyCode());
            return null;
        });

        server.on("/login/reg", call -> {
            FYPB.REGISTR_REQ req = call.request.getRegistrReq();
            if (req.getType() == 1) {
                if (state.account(1, req.getName()) != null) {
                    throw new ApiError(ApiError.PHONE_REGISTERED, "手机号已注册");
                }
                state.checkSmsCode(req.getName(), 1, req.getVerifyCode());
                state.useSmsCode(req.getName());
            } else if (state.account(req.getType(), req.getName()) != null) {
                throw new ApiError(ApiError.ACCOUNT_REGISTERED, "账号已注册");
            }
            State.User user = state.newUser();
            user.nickName = call.has("nickName") ? call.string("nickName") : call.string("thirdName");
            user.icon = call.string("icon");
            user.gender = call.getInt("gender") == 1 || call.getInt("gender") == 2 ? call.getInt("gender") : 0;
            setCity(state, user, call.getInt("city"));
            user.lat = call.getLong("lat");
            user.lng = call.getLong("lng");
            user.address = call.has("address") ? call.string("address") : "";
            State.Account account = new State.Account();
            account.type = req.getType();
            account.name = req.getName();
            account.password = req.getPassword();
            account.token = req.getToken();
            account.expireTime = req.getExpireTime();
            account.thirdName = call.string("thirdName");
            account.uid = user.uid;
            account.reg = true;
            state.addAccount(account);
            // who has this phone number in an uploaded address book hears that a friend joined
            for (State.User other : state.users.values()) {
                for (ContactUserBean contact : other.phoneContacts) {
                    if (req.getType() == 1 && req.getName().equals(contact.account)) {
                        NoticeAddFriendBean common = new NoticeAddFriendBean();
                        common.content = "通讯录好友" + contact.name + "加入了";
                        state.notice(other.uid, 2, common.content, state.briefUserBean(user), common);
                    }
                }
            }
            call.newSessionId = state.newSession(user.uid);
            return loginBean(server, user);
        });

        server.on("/login/login", call -> {
            FYPB.LOGIN_REQ req = call.request.getLoginReq();
            State.Account account = state.account(req.getType(), req.getName());
            if (account == null) {
                throw new ApiError(ApiError.NOT_REGISTERED, "账号未注册");
            }
            if (req.getType() == 1 && !account.password.equals(req.getPassword())) {
                throw new ApiError(ApiError.WRONG_PASSWORD, "密码错误");
            }
            State.User user = state.user(account.uid);
            if (user.disabled) {
                throw new ApiError(ApiError.ACCOUNT_DISABLED, "账号已被禁用");
            }
            if (req.getType() != 1) {
                account.token = req.getToken();
                account.expireTime = req.getExpireTime();
            }
            // One session per user: a login elsewhere logs the others out.
            if (state.messages != null) {
                state.messages.endSessions(state.expireSessions(user.uid), MessageServer.PASSIVE_LOGOUT);
            }
            call.newSessionId = state.newSession(user.uid);
            state.touch(user);
            return loginBean(server, user);
        });

        server.on("/login/logout", call -> {
            String sessionId = call.clientInfo.getSessionId();
            state.expireSession(sessionId);
            if (state.messages != null) {
                state.messages.endSessions(java.util.Collections.singletonList(sessionId), 0);
            }
            return null;
        });

        server.on("/login/resetPassword", call -> {
            String mobile = call.string("mobile");
            State.Account account = state.account(1, mobile);
            if (account == null) {
                throw new ApiError(ApiError.PHONE_NOT_REGISTERED, "手机号未注册");
            }
            state.checkSmsCode(mobile, 2, call.string("verifyCode"));
            state.useSmsCode(mobile);
            account.password = call.string("password");
            // Signed-in devices must sign in again with the new password.
            if (state.messages != null) {
                state.messages.endSessions(state.expireSessions(account.uid), 0);
            } else {
                state.expireSessions(account.uid);
            }
            return null;
        });

        server.on("/user/updateToken", call -> {
            call.user().pushToken = call.string("token");
            return null;
        });
    }

    static void setCity(State state, State.User user, int cityId) {
        String name = state.catalogue.cities.get(cityId);
        user.cityId = cityId;
        user.cityName = name == null ? "" : name;
    }

    static LoginBean loginBean(ApiServer server, State.User user) {
        State state = server.state;
        LoginBean bean = new LoginBean();
        bean.sysTime = System.currentTimeMillis();
        bean.privacy = user.privacy;
        bean.coin = user.coin;
        bean.urls = new HostsBean();
        bean.urls.business = server.base;
        bean.urls.session = state.messages == null ? null : "127.0.0.1:" + state.messages.port;
        bean.user = state.userBean(user, user.uid);
        bean.inviteCode = user.inviteCode;
        return bean;
    }
}
