package callara.client.android.standin;

import callara.client.android.library.bean.ExpertBean;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.ExpertHelpReviewBean;
import callara.client.android.library.bean.ExpertHelpReviewReplyBean;
import callara.client.android.library.bean.IdBean;
import callara.client.android.library.bean.NoticeReviewHelpBean;
import callara.client.android.library.http.bean.ExpertListBean;
import callara.client.android.library.http.bean.GetExpertHelpListBean;
import callara.client.android.library.http.bean.GetExpertHelpReviewListBean;
import callara.client.android.library.http.bean.GetExpertHelpReviewReptyListBean;
import callara.client.android.library.http.bean.GetExpertHelpSearchSuggestListBean;
import callara.client.android.library.http.bean.GetHelpReviewInfoBean;
import callara.client.android.library.http.bean.ReviewHelpBean;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

/**
 * Stand-in API paths of expert Q&A (tests and the start class): /help/* on the State's help posts, answers and
 * replies (answers and replies oldest first, by floor), and /expert/* from the catalogue's experts. Answers and
 * replies send the asker / the answer's author a notice (type 3).
 */
public class HelpApi {

    public static final int HELP_MISSING = 6400;
    public static final int REVIEW_MISSING = 6401;
    public static final int NO_RIGHT_DELETE_HELP = 6402;
    public static final int NO_RIGHT_DELETE_REVIEW = 6403;
    public static final int NO_RIGHT_DELETE_REPLY = 6405;
    public static final int REPLY_MISSING = 6406;
    /** Replies an answer shows inline in the answer list. */
    private static final int INLINE_REPLIES = 5;

    private HelpApi() {
    }

    static void register(ApiServer server) {
        final State state = server.state;

        server.on("/help/allList", call -> list(call, help -> true, help -> Math.max(help.createTime, help.newReplyTime)));
        server.on("/help/newList", call -> list(call, help -> true, help -> help.createTime));
        server.on("/help/essenceList", call -> list(call, help -> help.isEssence == 1, help -> help.createTime));

        server.on("/help/detail", call -> helpBean(state, help(state, call.getLong("helpId")), call.user().uid));

        server.on("/help/publish", call -> {
            State.Help help = new State.Help();
            help.id = state.nextId();
            help.uid = call.user().uid;
            help.type = call.getInt("type");
            help.title = call.string("title");
            help.content = call.string("content");
            if (call.has("imageUrls")) {
                for (JsonElement url : call.param.getAsJsonArray("imageUrls")) {
                    help.imageUrls.add(url.getAsString());
                }
            }
            help.createTime = state.now();
            state.helps.put(help.id, help);
            IdBean bean = new IdBean();
            bean.id = help.id;
            return bean;
        });

        server.on("/help/delete", call -> {
            State.Help help = help(state, call.getLong("helpId"));
            if (help.uid != call.user().uid) {
                throw new ApiError(NO_RIGHT_DELETE_HELP, "您没有权限删除不是您发布的求助");
            }
            state.helps.remove(help.id);
            state.helpReviews.values().removeIf(review -> review.helpId == help.id);
            state.helpReplies.values().removeIf(reply -> reply.helpId == help.id);
            return null;
        });

        server.on("/help/reviewList", call -> {
            long viewer = call.user().uid;
            State.Help help = help(state, call.getLong("helpId"));
            List<State.HelpReview> all = new ArrayList<State.HelpReview>();
            for (State.HelpReview review : state.helpReviews.values()) {
                if (review.helpId == help.id) {
                    all.add(review);
                }
            }
            GetExpertHelpReviewListBean bean = new GetExpertHelpReviewListBean();
            bean.reviewList = new ArrayList<ExpertHelpReviewBean>();
            List<State.HelpReview> page = Pages.afterTime(all, review -> review.time, call.getLong("time"), call.pageSize());
            for (State.HelpReview review : page) {
                bean.reviewList.add(reviewBean(state, review, help, viewer));
            }
            bean.count = all.size();
            bean.time = Pages.next(page, review -> review.time, call.getLong("time"));
            return bean;
        });

        server.on("/help/review", call -> {
            State.User user = call.user();
            State.Help help = help(state, call.getLong("helpId"));
            State.HelpReview review = new State.HelpReview();
            review.id = state.nextId();
            review.helpId = help.id;
            review.uid = user.uid;
            review.content = call.string("content");
            review.time = state.now();
            review.cell = ++help.cells;
            state.helpReviews.put(review.id, review);
            help.newReplyTime = review.time;
            if (help.uid != user.uid) {
                NoticeReviewHelpBean notice = notice(1, help, review);
                notice.reply = review.content;
                state.notice(help.uid, 3, review.content, state.briefUserBean(user), notice);
            }
            ReviewHelpBean bean = new ReviewHelpBean();
            bean.id = review.id;
            bean.cell = review.cell;
            return bean;
        });

        server.on("/help/reply", call -> {
            State.User user = call.user();
            State.Help help = help(state, call.getLong("helpId"));
            State.HelpReview review = review(state, call.getLong("reviewId"));
            State.HelpReply reply = new State.HelpReply();
            reply.id = state.nextId();
            reply.helpId = help.id;
            reply.reviewId = review.id;
            reply.uid = user.uid;
            reply.atUid = call.getInt("type") == 2 ? call.getLong("atUid") : review.uid;
            reply.content = call.string("content");
            reply.time = state.now();
            state.helpReplies.put(reply.id, reply);
            help.newReplyTime = reply.time;
            if (review.uid != user.uid) {
                NoticeReviewHelpBean notice = notice(2, help, review);
                notice.reply = reply.content;
                state.notice(review.uid, 3, reply.content, state.briefUserBean(user), notice);
            }
            ReviewHelpBean bean = new ReviewHelpBean();
            bean.id = reply.id;
            bean.cell = review.cell;
            return bean;
        });

        server.on("/help/deleteReview", call -> {
            State.User user = call.user();
            State.HelpReview review = review(state, call.getLong("reviewId"));
            State.Help help = state.helps.get(review.helpId);
            if (review.uid != user.uid && (help == null || help.uid != user.uid || isExpert(state, review.uid))) {
                throw new ApiError(NO_RIGHT_DELETE_REVIEW, "您没有权限删除不是您发布的求助评论");
            }
            state.helpReviews.remove(review.id);
            state.helpReplies.values().removeIf(reply -> reply.reviewId == review.id);
            return null;
        });

        server.on("/help/deleteReply", call -> {
            State.HelpReply reply = state.helpReplies.get(call.getLong("replyId"));
            if (reply == null) {
                throw new ApiError(REPLY_MISSING, "求助评论回复不存在");
            }
            if (reply.uid != call.user().uid) {
                throw new ApiError(NO_RIGHT_DELETE_REPLY, "您没有权限删除这条回复");
            }
            state.helpReplies.remove(reply.id);
            return null;
        });

        server.on("/help/reviewInfo", call -> {
            long viewer = call.user().uid;
            State.HelpReview review = review(state, call.getLong("reviewId"));
            State.Help help = help(state, review.helpId);
            GetHelpReviewInfoBean bean = new GetHelpReviewInfoBean();
            bean.help = helpBean(state, help, viewer);
            bean.review = reviewBean(state, review, help, viewer);
            return bean;
        });

        server.on("/help/reviewReplyList", call -> {
            call.user();
            List<State.HelpReply> all = replies(state, review(state, call.getLong("reviewId")).id);
            GetExpertHelpReviewReptyListBean bean = new GetExpertHelpReviewReptyListBean();
            bean.replyList = new ArrayList<ExpertHelpReviewReplyBean>();
            List<State.HelpReply> page = Pages.afterTime(all, reply -> reply.time, call.getLong("time"), call.pageSize());
            for (State.HelpReply reply : page) {
                bean.replyList.add(replyBean(state, reply));
            }
            bean.count = all.size();
            bean.time = Pages.next(page, reply -> reply.time, call.getLong("time"));
            return bean;
        });

        server.on("/help/search", call -> {
            long viewer = call.user().uid;
            GetExpertHelpListBean bean = new GetExpertHelpListBean();
            bean.helps = new ArrayList<ExpertHelpBean>();
            List<State.Help> found = search(state, call.getInt("type"), call.string("keyword"));
            for (State.Help help : Pages.byNumber(found, call.getInt("pageNum"), call.pageSize())) {
                bean.helps.add(helpBean(state, help, viewer));
            }
            bean.count = found.size();
            return bean;
        });

        server.on("/help/searchSuggest", call -> {
            call.user();
            GetExpertHelpSearchSuggestListBean bean = new GetExpertHelpSearchSuggestListBean();
            bean.suggests = new ArrayList<String>();
            for (State.Help help : search(state, call.getInt("type"), call.string("keyword"))) {
                if (bean.suggests.size() < 10 && !bean.suggests.contains(help.title)) {
                    bean.suggests.add(help.title);
                }
            }
            bean.count = bean.suggests.size();
            return bean;
        });

        server.on("/expert/expertList", call -> {
            int type = call.getInt("type");
            ExpertListBean bean = new ExpertListBean();
            bean.expertList = new ArrayList<ExpertBean>();
            for (Catalogue.Expert expert : state.catalogue.experts) {
                boolean answers = type == 0;
                for (int expertType : expert.types) {
                    answers |= expertType == type;
                }
                if (answers) {
                    bean.expertList.add(expertBean(state, expert));
                }
            }
            bean.count = bean.expertList.size();
            return bean;
        });

        server.on("/expert/expertDetail", call -> {
            long uid = call.getLong("uid");
            for (Catalogue.Expert expert : state.catalogue.experts) {
                if (expert.uid == uid) {
                    return expertBean(state, expert);
                }
            }
            throw new ApiError(ApiError.USER_MISSING, "专家不存在");
        });
    }

    /** One page (style T) of the posts of the request's type (0 = all) that pass the filter, newest by key first. */
    private static GetExpertHelpListBean list(ApiServer.Call call, Predicate<State.Help> filter, ToLongFunction<State.Help> key)
            throws ApiError {
        State state = call.state;
        long viewer = call.user().uid;
        int type = call.getInt("type");
        List<State.Help> all = new ArrayList<State.Help>();
        for (State.Help help : state.helps.values()) {
            if ((type == 0 || help.type == type) && filter.test(help)) {
                all.add(help);
            }
        }
        Collections.sort(all, (a, b) -> Long.compare(key.applyAsLong(b), key.applyAsLong(a)));
        List<State.Help> page = Pages.byTime(all, key, call.getLong("time"), call.pageSize());
        GetExpertHelpListBean bean = new GetExpertHelpListBean();
        bean.helps = new ArrayList<ExpertHelpBean>();
        for (State.Help help : page) {
            bean.helps.add(helpBean(state, help, viewer));
        }
        bean.count = all.size();
        bean.time = Pages.next(page, key, call.getLong("time"));
        return bean;
    }

    /** Posts of the type (0 = all) whose title or text holds the keyword, newest first. */
    private static List<State.Help> search(State state, int type, String keyword) {
        List<State.Help> found = new ArrayList<State.Help>();
        for (State.Help help : state.helps.values()) {
            if ((type == 0 || help.type == type) && keyword != null && !keyword.isEmpty()
                    && (help.title.contains(keyword) || help.content.contains(keyword))) {
                found.add(0, help);
            }
        }
        return found;
    }

    static State.Help help(State state, long helpId) throws ApiError {
        State.Help help = state.helps.get(helpId);
        if (help == null) {
            throw new ApiError(HELP_MISSING, "求助不存在");
        }
        return help;
    }

    private static State.HelpReview review(State state, long reviewId) throws ApiError {
        State.HelpReview review = state.helpReviews.get(reviewId);
        if (review == null) {
            throw new ApiError(REVIEW_MISSING, "求助评论不存在");
        }
        return review;
    }

    private static List<State.HelpReply> replies(State state, long reviewId) {
        List<State.HelpReply> list = new ArrayList<State.HelpReply>();
        for (State.HelpReply reply : state.helpReplies.values()) {
            if (reply.reviewId == reviewId) {
                list.add(reply);
            }
        }
        return list;
    }

    private static boolean isExpert(State state, long uid) {
        for (Catalogue.Expert expert : state.catalogue.experts) {
            if (expert.uid == uid) {
                return true;
            }
        }
        return false;
    }

    private static NoticeReviewHelpBean notice(int type, State.Help help, State.HelpReview review) {
        NoticeReviewHelpBean notice = new NoticeReviewHelpBean();
        notice.type = type;
        notice.helpId = (int) help.id;
        notice.title = help.title;
        notice.content = review.content;
        notice.reviewId = (int) review.id;
        return notice;
    }

    static ExpertHelpBean helpBean(State state, State.Help help, long viewer) {
        ExpertHelpBean bean = new ExpertHelpBean();
        bean.id = help.id;
        bean.title = help.title;
        bean.content = help.content;
        bean.createTime = help.createTime;
        bean.type = help.type;
        bean.isHot = help.isHot;
        bean.isTop = help.isTop;
        bean.isEssence = help.isEssence;
        bean.hasImage = help.imageUrls.isEmpty() ? 0 : 1;
        bean.isCollect = NewsApi.collect(state, viewer, 1, help.id) != null ? 1 : 0;
        bean.imageUrls = help.imageUrls.toArray(new String[0]);
        for (State.HelpReview review : state.helpReviews.values()) {
            if (review.helpId == help.id) {
                bean.reviewCount += 1 + replies(state, review.id).size();
            }
        }
        bean.newReplyTime = help.newReplyTime;
        bean.user = state.userBean(state.user(help.uid), viewer);
        return bean;
    }

    private static ExpertHelpReviewBean reviewBean(State state, State.HelpReview review, State.Help help, long viewer) {
        ExpertHelpReviewBean bean = new ExpertHelpReviewBean();
        bean.id = review.id;
        bean.reviewTime = review.time;
        bean.content = review.content;
        bean.cell = review.cell;
        bean.isExpert = isExpert(state, review.uid) ? 1 : 0;
        bean.type = 1;
        bean.user = state.userBean(state.user(review.uid), viewer);
        List<State.HelpReply> replies = replies(state, review.id);
        bean.replyCount = replies.size();
        bean.replyList = new ArrayList<ExpertHelpReviewReplyBean>();
        for (State.HelpReply reply : replies.subList(0, Math.min(replies.size(), INLINE_REPLIES))) {
            bean.replyList.add(replyBean(state, reply));
        }
        bean.isPublisher = review.uid == help.uid ? 1 : 0;
        return bean;
    }

    private static ExpertHelpReviewReplyBean replyBean(State state, State.HelpReply reply) {
        ExpertHelpReviewReplyBean bean = new ExpertHelpReviewReplyBean();
        bean.id = reply.id;
        bean.user = state.briefUserBean(state.user(reply.uid));
        bean.content = reply.content;
        bean.isExpert = isExpert(state, reply.uid) ? 1 : 0;
        State.User at = state.user(reply.atUid);
        bean.atUser = at == null ? null : state.briefUserBean(at);
        return bean;
    }

    private static ExpertBean expertBean(State state, Catalogue.Expert expert) {
        return state.gson.fromJson(state.gson.toJson(expert), ExpertBean.class);
    }
}
