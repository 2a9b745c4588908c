package callara.client.android.standin;

import callara.client.android.library.bean.AttentionUserBean;
import callara.client.android.library.bean.BindAccount;
import callara.client.android.library.bean.ContactUserBean;
import callara.client.android.library.bean.DeliveryAddressBean;
import callara.client.android.library.bean.FansUserBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.http.bean.GetBindAccountsBean;
import callara.client.android.library.http.bean.GetBlackUserList;
import callara.client.android.library.http.bean.GetContactUsersBean;
import callara.client.android.library.http.bean.GetDeliveryAddressBean;
import callara.client.android.library.http.bean.GetRecommendUsersBean;
import callara.client.android.library.http.bean.GetUserAttentionsBean;
import callara.client.android.library.http.bean.GetUserFansesBean;
import callara.client.android.library.http.bean.SysUserInfoBean;
import callara.client.android.library.http.bean.UploadContactsBean;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.http.bean.UserListBean;
import callara.client.android.library.http.bean.UserWealthBean;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in API paths of users and friends (tests and the start class): /user/* (profile, blacklist, location,
 * address, coins, contacts, bound accounts), /friend/*, /search/getUserByKeyword.
 */
public class UserApi {

    private UserApi() {
    }

    static void register(ApiServer server) {
        final State state = server.state;

        server.on("/user/info", call -> {
            State.User viewer = call.user();
            State.User user = existing(state, call.getLong("uid"));
            UserInfoBean bean = new UserInfoBean();
            bean.isAttention = viewer.follows.containsKey(user.uid) ? 1 : 0;
            bean.attNum = user.follows.size();
            bean.fansNum = state.fans(user.uid).size();
            bean.likeNum = state.likesReceived(user.uid);
            bean.isBlack = viewer.blacklist.containsKey(user.uid) ? 1 : 2;
            boolean activeToday = !user.activeDays.isEmpty()
                    && user.activeDays.last() == State.day(System.currentTimeMillis());
            bean.todayActive = activeToday ? user.todayActive : 0;
            bean.activeDay = user.activeDays.size();
            bean.shareCount = state.sharesOf(user.uid).size();
            bean.user = state.userBean(user, viewer.uid);
            bean.pets = bean.user.pets;
            bean.code = user.inviteCode;
            return bean;
        });

        server.on("/user/update", call -> {
            State.User user = call.user();
            if (call.has("nickName") && !call.string("nickName").trim().isEmpty()) {
                user.nickName = call.string("nickName");
            } else if (call.has("icon")) {
                user.icon = call.string("icon");
            } else if (call.getInt("gender") == 1 || call.getInt("gender") == 2) {
                user.gender = call.getInt("gender");
            } else if (call.has("city")) {
                AccountApi.setCity(state, user, call.getInt("city"));
            } else if (call.has("signText")) {
                user.signText = call.string("signText");
            } else if (call.has("privacy")) {
                user.privacy = call.getInt("privacy");
            } else {
                throw new ApiError(ApiError.USER_UPDATE_FAILED, "修改失败");
            }
            return null;
        });

        server.on("/user/sysUserInfo", call -> {
            for (SysUserInfoBean sys : state.catalogue.systemUsers) {
                if (sys.uid == call.getLong("uid")) {
                    return sys;
                }
            }
            throw new ApiError(ApiError.USER_MISSING, "用户不存在");
        });

        server.on("/search/getUserByKeyword", call -> {
            State.User viewer = call.user();
            String keyword = call.has("keyword") ? call.string("keyword").toLowerCase() : "";
            List<UserBean> found = new ArrayList<UserBean>();
            for (State.User user : state.users.values()) {
                if (user.uid > 20000 && user.nickName != null && !keyword.isEmpty()
                        && (user.nickName.toLowerCase().contains(keyword) || String.valueOf(user.uid).equals(keyword))) {
                    found.add(state.userBean(user, viewer.uid));
                }
            }
            UserListBean bean = new UserListBean();
            bean.users = Pages.byNumber(found, call.getInt("pageNum"), call.pageSize());
            bean.count = found.size();
            return bean;
        });

        server.on("/friend/attentionList", call -> {
            State.User viewer = call.user();
            State.User user = existing(state, call.getLong("uid"));
            List<AttentionUserBean> all = new ArrayList<AttentionUserBean>();
            for (Map.Entry<Long, Long> follow : user.follows.entrySet()) {
                AttentionUserBean item = new AttentionUserBean();
                item.user = state.userBean(state.user(follow.getKey()), viewer.uid);
                item.createTime = follow.getValue();
                all.add(item);
            }
            Collections.reverse(all);
            GetUserAttentionsBean bean = new GetUserAttentionsBean();
            bean.attentions = Pages.byTime(all, item -> item.createTime, call.getLong("time"), call.pageSize());
            bean.count = all.size();
            bean.time = Pages.next(bean.attentions, item -> item.createTime, call.getLong("time"));
            return bean;
        });

        server.on("/friend/fansList", call -> {
            State.User viewer = call.user();
            State.User user = existing(state, call.getLong("uid"));
            List<Map.Entry<State.User, Long>> fans = state.fans(user.uid);
            List<Map.Entry<State.User, Long>> page = Pages.byTime(fans, Map.Entry::getValue, call.getLong("time"), call.pageSize());
            GetUserFansesBean bean = new GetUserFansesBean();
            bean.fans = new ArrayList<FansUserBean>();
            for (Map.Entry<State.User, Long> fan : page) {
                FansUserBean item = new FansUserBean();
                item.user = state.userBean(fan.getKey(), viewer.uid);
                bean.fans.add(item);
            }
            bean.count = fans.size();
            bean.time = Pages.next(page, Map.Entry::getValue, call.getLong("time"));
            return bean;
        });

        server.on("/friend/recommend", call -> {
            State.User viewer = call.user();
            List<State.User> candidates = new ArrayList<State.User>();
            for (State.User user : state.users.values()) {
                if (user.uid > 20000 && user.uid != viewer.uid && !viewer.follows.containsKey(user.uid)
                        && !viewer.blacklist.containsKey(user.uid) && !user.disabled) {
                    candidates.add(user);
                }
            }
            // the most followed first, then those with pets, then the newest
            Collections.sort(candidates, (a, b) -> {
                int byFans = Integer.compare(state.fans(b.uid).size(), state.fans(a.uid).size());
                int byPets = Integer.compare(state.petsOf(b.uid).size(), state.petsOf(a.uid).size());
                return byFans != 0 ? byFans : byPets != 0 ? byPets : Long.compare(b.uid, a.uid);
            });
            GetRecommendUsersBean bean = new GetRecommendUsersBean();
            bean.users = new ArrayList<UserBean>();
            for (State.User user : Pages.byNumber(candidates, call.getInt("pageNum"), call.pageSize())) {
                bean.users.add(state.userBean(user, viewer.uid));
            }
            bean.count = candidates.size();
            return bean;
        });

        server.on("/friend/add", call -> {
            state.follow(call.user(), call.getLong("friendId"));
            return null;
        });

        server.on("/friend/addList", call -> {
            State.User user = call.user();
            if (call.has("friendIds")) {
                for (JsonElement friendId : call.param.getAsJsonArray("friendIds")) {
                    state.follow(user, friendId.getAsLong());
                }
            }
            return null;
        });

        server.on("/friend/del", call -> {
            call.user().follows.remove(call.getLong("friendId"));
            return null;
        });

        server.on("/user/updateLocation", call -> {
            State.User user = call.user();
            user.lat = call.getLong("lat");
            user.lng = call.getLong("lng");
            user.address = call.has("address") ? call.string("address") : "";
            return null;
        });

        server.on("/user/blackList", call -> {
            State.User viewer = call.user();
            List<UserBean> all = new ArrayList<UserBean>();
            for (Long uid : viewer.blacklist.keySet()) {
                all.add(state.userBean(state.user(uid), viewer.uid));
            }
            Collections.reverse(all);
            GetBlackUserList bean = new GetBlackUserList();
            bean.blackList = Pages.byNumber(all, call.getInt("pageNum"), call.pageSize());
            bean.count = all.size();
            return bean;
        });

        server.on("/user/addBlack", call -> {
            State.User viewer = call.user();
            State.User user = existing(state, call.getLong("uid"));
            viewer.blacklist.put(user.uid, state.now());
            viewer.follows.remove(user.uid);
            user.follows.remove(viewer.uid);
            return null;
        });

        server.on("/user/cancelBlack", call -> {
            call.user().blacklist.remove(call.getLong("uid"));
            return null;
        });

        server.on("/user/getUserWealth", call -> {
            UserWealthBean bean = new UserWealthBean();
            bean.coinCount = call.user().coin;
            return bean;
        });

        server.on("/user/getDeliveryAddress", call -> {
            GetDeliveryAddressBean bean = new GetDeliveryAddressBean();
            bean.address = call.user().deliveryAddress;
            return bean;
        });

        server.on("/user/updateDeliveryAddress", call -> {
            State.User user = call.user();
            user.deliveryAddress = state.gson.fromJson(call.param, DeliveryAddressBean.class);
            state.finishTask(user, 1);
            return null;
        });

        server.on("/user/contactsUserUpload", call -> {
            call.user().phoneContacts = state.gson.fromJson(call.param, UploadContactsBean.class).list;
            return null;
        });

        server.on("/user/weiboContactsUserUpload", call -> {
            call.user().weiboContacts = state.gson.fromJson(call.param, UploadContactsBean.class).list;
            return null;
        });

        server.on("/user/getUploadContactsUser", call -> {
            State.User viewer = call.user();
            return contactUsers(state, viewer, viewer.phoneContacts, 1);
        });

        server.on("/user/getUploadWeiboContactsUser", call -> {
            State.User viewer = call.user();
            return contactUsers(state, viewer, viewer.weiboContacts, 2);
        });

        server.on("/user/accountBind", call -> {
            State.User user = call.user();
            int type = call.getInt("type");
            String name = call.string("account");
            for (State.Account account : state.accountsOf(user.uid)) {
                if (account.type == type) {
                    throw new ApiError(4110, "已绑定同类账号");
                }
            }
            if (state.account(type, name) != null) {
                throw new ApiError(4107, "账号已被绑定");
            }
            if (type == 1) {
                state.checkSmsCode(name, 3, call.string("verifyCode"));
                state.useSmsCode(name);
            }
            State.Account account = new State.Account();
            account.type = type;
            account.name = name;
            account.password = call.has("password") ? call.string("password") : "";
            account.token = call.string("token");
            account.expireTime = call.getLong("expireTime");
            account.thirdName = call.string("thirdName");
            account.uid = user.uid;
            state.addAccount(account);
            return null;
        });

        server.on("/user/cancelAccountBind", call -> {
            State.User user = call.user();
            State.Account account = state.account(call.getInt("type"), call.string("account"));
            if (account == null || account.uid != user.uid) {
                throw new ApiError(4108, "账号未绑定");
            }
            if (account.reg) {
                throw new ApiError(4109, "主账号不能解绑");
            }
            state.accounts.remove(account.type + ":" + account.name);
            return null;
        });

        server.on("/user/bindAccountList", call -> {
            GetBindAccountsBean bean = new GetBindAccountsBean();
            bean.accounts = new ArrayList<BindAccount>();
            for (State.Account account : state.accountsOf(call.user().uid)) {
                BindAccount item = new BindAccount();
                item.type = account.type;
                item.account = account.name;
                item.isRegAccount = account.reg ? 1 : 0;
                item.thridName = account.type == 1 ? account.name : account.thirdName;
                bean.accounts.add(item);
            }
            return bean;
        });
    }

    static State.User existing(State state, long uid) throws ApiError {
        State.User user = state.user(uid);
        if (user == null) {
            throw new ApiError(ApiError.USER_MISSING, "用户不存在");
        }
        return user;
    }

    /** The uploaded contacts that have an account of this type (1 phone, 2 Weibo). */
    private static GetContactUsersBean contactUsers(State state, State.User viewer, List<ContactUserBean> contacts, int type) {
        GetContactUsersBean bean = new GetContactUsersBean();
        bean.users = new ArrayList<ContactUserBean>();
        for (ContactUserBean contact : contacts) {
            State.Account account = contact.account == null ? null : state.account(type, contact.account);
            if (account != null && account.uid != viewer.uid) {
                ContactUserBean item = new ContactUserBean();
                item.user = state.userBean(state.user(account.uid), viewer.uid);
                item.isFriend = viewer.follows.containsKey(account.uid) ? 1 : 0;
                item.name = contact.name;
                item.account = contact.account;
                bean.users.add(item);
            }
        }
        return bean;
    }
}
