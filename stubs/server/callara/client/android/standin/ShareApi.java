package callara.client.android.standin;

import callara.client.android.library.bean.IdBean;
import callara.client.android.library.bean.LikeUserBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.ShareReviewBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.bean.UserShareReviewBean;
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
import callara.client.android.library.http.bean.HistoryRankBean;
import callara.client.android.library.http.bean.HistoryRankListBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Stand-in API paths of shares (tests and the start class): /share/* and /system/report. The choice feed holds the
 * shares the editors picked (State.Share.choice) and those liked by CHOICE_LIKES users; a day's
 * rank orders that day's shares by likes.
 */
public class ShareApi {

    public static final int CHOICE_LIKES = 3;
    public static final int RANK_SIZE = 10;
    /** Likers shown in ShareBean.likes. */
    public static final int LIKES_SHOWN = 8;
    public static final int NO_PET = 6101;
    public static final int CANNOT_DELETE_SHARE = 6102;
    public static final int SHARE_MISSING = 6103;
    public static final int CANNOT_DELETE_REVIEW = 6104;
    private static final long DAY = 24 * 3600 * 1000L;

    private ShareApi() {
    }

    static void register(ApiServer server) {
        final State state = server.state;

        server.on("/share/add", call -> {
            State.User user = call.user();
            if (state.petsOf(user.uid).isEmpty()) {
                throw new ApiError(NO_PET, "请先添加宠物");
            }
            State.Pet pet = PetApi.existing(state, call.getLong("petId"));
            if (pet.uid != user.uid) {
                throw new ApiError(ApiError.NOT_PET_OWNER, "不是你的宠物");
            }
            State.Share share = new State.Share();
            share.id = state.nextId();
            share.uid = user.uid;
            share.petId = pet.id;
            share.type = call.getInt("type");
            share.createTime = state.now();
            share.content = call.string("content");
            share.url = call.string("url");
            share.attachment = call.string("attachment");
            share.address = call.string("address");
            share.lat = call.getLong("lat");
            share.lng = call.getLong("lng");
            state.shares.put(share.id, share);
            state.finishTask(user, 6);
            AddShareBean bean = new AddShareBean();
            bean.shareInfo = shareBean(state, share, user.uid);
            return bean;
        });

        server.on("/share/del", call -> {
            State.User user = call.user();
            State.Share share = existing(state, call.getLong("shareId"));
            if (share.uid != user.uid) {
                throw new ApiError(CANNOT_DELETE_SHARE, "无权删除");
            }
            state.shares.remove(share.id);
            state.reviews.values().removeIf(review -> review.shareId == share.id);
            return null;
        });

        server.on("/share/info", call -> shareBean(state, existing(state, call.getLong("shareId")), call.user().uid));

        server.on("/share/latest", call -> {
            long viewer = call.user().uid;
            List<ShareBean> page = feed(state, call, viewer, share -> true);
            GetNewSharesBean bean = new GetNewSharesBean();
            bean.latest = page;
            bean.count = count(state, share -> true);
            bean.time = next(page, call);
            return bean;
        });

        server.on("/share/choice", call -> {
            long viewer = call.user().uid;
            Predicate<State.Share> chosen = share -> share.choice || share.likes.size() >= CHOICE_LIKES;
            ChoiceSharesBean bean = new ChoiceSharesBean();
            bean.shares = feed(state, call, viewer, chosen);
            bean.count = count(state, chosen);
            bean.time = next(bean.shares, call);
            return bean;
        });

        server.on("/share/friendShares", call -> {
            State.User user = call.user();
            Predicate<State.Share> followed = share -> share.uid == user.uid || user.follows.containsKey(share.uid);
            AttentionSharesBean bean = new AttentionSharesBean();
            bean.shares = feed(state, call, user.uid, followed);
            bean.count = count(state, followed);
            bean.time = next(bean.shares, call);
            return bean;
        });

        server.on("/share/userShares", call -> {
            long viewer = call.user().uid;
            long uid = call.getLong("uid");
            GetUserSharesBean bean = new GetUserSharesBean();
            bean.shares = feed(state, call, viewer, share -> share.uid == uid);
            bean.count = count(state, share -> share.uid == uid);
            bean.time = next(bean.shares, call);
            return bean;
        });

        server.on("/share/petShares", call -> {
            long viewer = call.user().uid;
            long petId = call.getLong("petId");
            GetPetSharesBean bean = new GetPetSharesBean();
            bean.shares = feed(state, call, viewer, share -> share.petId == petId);
            bean.count = count(state, share -> share.petId == petId);
            bean.time = next(bean.shares, call);
            return bean;
        });

        server.on("/share/like", call -> {
            State.User user = call.user();
            State.Share share = existing(state, call.getLong("shareId"));
            if (!share.likes.containsKey(user.uid)) {
                share.likes.put(user.uid, state.now());
                state.finishTask(user, 9);
                if (share.uid != user.uid) {
                    int unread = count(state.unreadLikes, share.uid) + 1;
                    state.unreadLikes.put(share.uid, unread);
                    if (state.messages != null) {
                        state.messages.pushLikeCount(share.uid, unread, user.nickName + " 赞了你的分享");
                    }
                }
            }
            return null;
        });

        server.on("/share/unLike", call -> {
            existing(state, call.getLong("shareId")).likes.remove(call.user().uid);
            return null;
        });

        server.on("/share/likes", call -> {
            long viewer = call.user().uid;
            State.Share share = existing(state, call.getLong("shareId"));
            List<Map.Entry<Long, Long>> likes = new ArrayList<Map.Entry<Long, Long>>(share.likes.entrySet());
            Collections.reverse(likes);
            List<Map.Entry<Long, Long>> page = Pages.byTime(likes, Map.Entry::getValue, call.getLong("time"), call.pageSize());
            GetShareLikesBean bean = new GetShareLikesBean();
            bean.likes = new ArrayList<UserBean>();
            for (Map.Entry<Long, Long> like : page) {
                bean.likes.add(state.userBean(state.user(like.getKey()), viewer));
            }
            bean.count = likes.size();
            bean.time = Pages.next(page, Map.Entry::getValue, call.getLong("time"));
            return bean;
        });

        server.on("/share/userLikes", call -> likesOn(state, call, call.getLong("uid")));

        server.on("/share/userLikesMessage", call -> {
            State.User user = call.user();
            if (call.getLong("time") <= 1) {
                state.unreadLikes.remove(user.uid);
            }
            return likesOn(state, call, user.uid);
        });

        server.on("/share/review", call -> {
            State.User user = call.user();
            State.Share share = existing(state, call.getLong("shareId"));
            State.Review review = new State.Review();
            review.id = state.nextId();
            review.shareId = share.id;
            review.uid = user.uid;
            review.atUid = call.getLong("atUid");
            review.type = call.getInt("type");
            review.createTime = state.now();
            review.content = call.string("content");
            state.reviews.put(review.id, review);
            state.finishTask(user, 7);
            // the share's owner and the user answered hear of it (each once, not the author)
            java.util.Set<Long> told = new java.util.LinkedHashSet<Long>(java.util.Arrays.asList(share.uid, review.atUid));
            told.remove(0L);
            told.remove(user.uid);
            for (long uid : told) {
                int unread = count(state.unreadComments, uid) + 1;
                state.unreadComments.put(uid, unread);
                if (state.messages != null) {
                    state.messages.pushCommentCount(uid, unread, user.nickName + ": " + review.content);
                }
            }
            IdBean bean = new IdBean();
            bean.id = review.id;
            return bean;
        });

        server.on("/share/delReview", call -> {
            State.User user = call.user();
            State.Review review = state.reviews.get(call.getLong("reviewId"));
            State.Share share = review == null ? null : state.shares.get(review.shareId);
            if (review == null || review.uid != user.uid && (share == null || share.uid != user.uid)) {
                throw new ApiError(CANNOT_DELETE_REVIEW, "无权删除评论");
            }
            state.reviews.remove(review.id);
            return null;
        });

        server.on("/share/reviews", call -> {
            long viewer = call.user().uid;
            State.Share share = existing(state, call.getLong("shareId"));
            List<ShareReviewBean> all = new ArrayList<ShareReviewBean>();
            for (State.Review review : state.reviews.values()) {
                if (review.shareId == share.id) {
                    all.add(0, reviewBean(state, review, viewer));
                }
            }
            GetShareReviewsBean bean = new GetShareReviewsBean();
            bean.reviews = Pages.byNumber(all, call.getInt("pageNum"), call.pageSize());
            bean.count = all.size();
            return bean;
        });

        server.on("/share/userReviews", call -> {
            State.User user = call.user();
            if (call.getLong("time") <= 1) {
                state.unreadComments.remove(user.uid);
            }
            List<UserShareReviewBean> all = new ArrayList<UserShareReviewBean>();
            for (State.Review review : state.reviews.values()) {
                State.Share share = state.shares.get(review.shareId);
                if (review.uid != user.uid && (share.uid == user.uid || review.atUid == user.uid)) {
                    UserShareReviewBean item = new UserShareReviewBean();
                    item.id = review.id;
                    item.shareType = share.type;
                    item.shareId = share.id;
                    item.content = review.content;
                    item.url = share.url;
                    item.reviewType = review.atUid == 0 ? 1 : 2;
                    item.attachment = share.attachment;
                    item.createTime = review.createTime;
                    item.user = state.userBean(state.user(review.uid), user.uid);
                    all.add(0, item);
                }
            }
            GetUserShareReviewsBean bean = new GetUserShareReviewsBean();
            bean.reviews = Pages.byTime(all, item -> item.createTime, call.getLong("time"), call.pageSize());
            bean.count = all.size();
            bean.time = Pages.next(bean.reviews, item -> item.createTime, call.getLong("time"));
            return bean;
        });

        server.on("/share/dayRankList", call -> {
            long viewer = call.user().uid;
            long day = State.day(call.getLong("time") <= 1 ? System.currentTimeMillis() : call.getLong("time") - 1);
            DayRankListBean bean = new DayRankListBean();
            bean.shares = new ArrayList<ShareBean>();
            for (State.Share share : rank(state, day)) {
                bean.shares.add(shareBean(state, share, viewer));
            }
            bean.count = bean.shares.size();
            bean.time = Math.max(call.getLong("time"), 2);
            return bean;
        });

        server.on("/share/historyRankList", call -> {
            long viewer = call.user().uid;
            TreeMap<Long, Boolean> days = new TreeMap<Long, Boolean>(Collections.reverseOrder());
            for (State.Share share : state.shares.values()) {
                days.put(State.day(share.createTime), true);
            }
            List<HistoryRankBean> all = new ArrayList<HistoryRankBean>();
            for (long day : days.keySet()) {
                HistoryRankBean item = new HistoryRankBean();
                // the day's last ms, as the client hands it on to /share/dayRankList (end of the wanted day)
                item.date = (day + 1) * DAY - java.util.TimeZone.getDefault().getOffset(day * DAY) - 1;
                item.shares = new ArrayList<ShareBean>();
                for (State.Share share : rank(state, day)) {
                    item.shares.add(shareBean(state, share, viewer));
                }
                all.add(item);
            }
            HistoryRankListBean bean = new HistoryRankListBean();
            bean.ranks = Pages.byTime(all, item -> item.date, call.getLong("time"), call.pageSize());
            bean.count = all.size();
            bean.time = Pages.next(bean.ranks, item -> item.date, call.getLong("time"));
            return bean;
        });

        server.on("/system/report", call -> {
            State.Report report = new State.Report();
            report.uid = call.user().uid;
            report.type = call.getInt("type");
            report.targetId = call.getLong("targetId");
            report.reason = call.string("reason");
            report.time = state.now();
            state.reports.add(report);
            return null;
        });
    }

    static State.Share existing(State state, long shareId) throws ApiError {
        State.Share share = state.shares.get(shareId);
        if (share == null) {
            throw new ApiError(SHARE_MISSING, "分享不存在");
        }
        return share;
    }

    public static ShareBean shareBean(State state, State.Share share, long viewer) {
        ShareBean bean = new ShareBean();
        bean.id = share.id;
        bean.type = share.type;
        bean.createTime = share.createTime;
        bean.content = share.content;
        bean.attachment = share.attachment;
        bean.url = share.url;
        for (State.Review review : state.reviews.values()) {
            if (review.shareId == share.id) {
                bean.reviewNum++;
            }
        }
        bean.likeNum = share.likes.size();
        bean.isLike = share.likes.containsKey(viewer) ? 1 : 0;
        bean.isAttention = state.follows(viewer, share.uid) ? 1 : 0;
        bean.user = state.userBean(state.user(share.uid), viewer);
        State.Pet pet = state.pets.get(share.petId);
        bean.pet = pet == null ? new callara.client.android.library.bean.PetBean() : state.petBean(pet);
        bean.likes = new LinkedList<UserBean>();
        List<Long> likers = new ArrayList<Long>(share.likes.keySet());
        Collections.reverse(likers);
        for (long uid : likers.subList(0, Math.min(LIKES_SHOWN, likers.size()))) {
            bean.likes.add(state.briefUserBean(state.user(uid)));
        }
        bean.address = share.address;
        bean.lng = share.lng;
        bean.lat = share.lat;
        return bean;
    }

    private static ShareReviewBean reviewBean(State state, State.Review review, long viewer) {
        ShareReviewBean bean = new ShareReviewBean();
        bean.id = review.id;
        bean.type = review.type;
        bean.createTime = review.createTime;
        bean.content = review.content;
        bean.user = state.userBean(state.user(review.uid), viewer);
        State.User at = review.atUid == 0 ? null : state.user(review.atUid);
        bean.atUser = at == null ? null : state.briefUserBean(at);
        return bean;
    }

    /** Style T page of the shares matching filter, newest first. */
    private static List<ShareBean> feed(State state, ApiServer.Call call, long viewer, Predicate<State.Share> filter) {
        List<State.Share> all = matching(state, filter);
        List<ShareBean> page = new ArrayList<ShareBean>();
        for (State.Share share : Pages.byTime(all, share -> share.createTime, call.getLong("time"), call.pageSize())) {
            page.add(shareBean(state, share, viewer));
        }
        return page;
    }

    private static long next(List<ShareBean> page, ApiServer.Call call) {
        return Pages.next(page, share -> share.createTime, call.getLong("time"));
    }

    private static List<State.Share> matching(State state, Predicate<State.Share> filter) {
        List<State.Share> list = new ArrayList<State.Share>();
        for (State.Share share : state.shares.values()) {
            if (filter.test(share)) {
                list.add(0, share);
            }
        }
        return list;
    }

    private static int count(State state, Predicate<State.Share> filter) {
        return matching(state, filter).size();
    }

    private static int count(Map<Long, Integer> counts, long uid) {
        Integer count = counts.get(uid);
        return count == null ? 0 : count;
    }

    /** The day's shares, most liked first. */
    private static List<State.Share> rank(State state, long day) {
        List<State.Share> list = matching(state, share -> State.day(share.createTime) == day);
        Collections.sort(list, (a, b) -> Integer.compare(b.likes.size(), a.likes.size()));
        return list.subList(0, Math.min(RANK_SIZE, list.size()));
    }

    /** Likes on uid's shares, one entry per like with the liked share, newest first. */
    private static GetLikeUsersBean likesOn(State state, ApiServer.Call call, long uid) throws ApiError {
        long viewer = call.user().uid;
        List<LikeUserBean> all = new ArrayList<LikeUserBean>();
        for (State.Share share : state.sharesOf(uid)) {
            for (Map.Entry<Long, Long> like : share.likes.entrySet()) {
                if (like.getKey() != uid) {
                    LikeUserBean item = new LikeUserBean();
                    item.user = state.userBean(state.user(like.getKey()), viewer);
                    item.createTime = like.getValue();
                    item.shares = Collections.singletonList(shareBean(state, share, viewer));
                    all.add(item);
                }
            }
        }
        Collections.sort(all, (a, b) -> Long.compare(b.createTime, a.createTime));
        GetLikeUsersBean bean = new GetLikeUsersBean();
        bean.likes = Pages.byTime(all, item -> item.createTime, call.getLong("time"), call.pageSize());
        bean.count = all.size();
        bean.time = Pages.next(bean.likes, item -> item.createTime, call.getLong("time"));
        return bean;
    }
}
