package callara.client.android.standin;

import callara.client.android.library.bean.NewsInfoBean;
import callara.client.android.library.bean.NewsMessageBean;
import callara.client.android.library.http.bean.GetNewsInfoBean;
import callara.client.android.library.http.bean.NewsMessagesListBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in API paths of news (tests and the start class): /news/info and /news/messageList from the catalogue's
 * articles and news pushes, and collecting a help post (type 1) or an article (type 4): /user/collect and
 * /user/cancelCollectByTarget on State.collects.
 */
public class NewsApi {

    private NewsApi() {
    }

    static void register(ApiServer server) {
        final State state = server.state;
        // The catalogue's pushes, oldest first, get their times when the server starts.
        final List<NewsMessageBean> pushes = new ArrayList<NewsMessageBean>();
        for (Catalogue.NewsPush push : state.catalogue.newsPushes) {
            NewsMessageBean bean = new NewsMessageBean();
            bean.image = push.image;
            bean.time = state.now();
            bean.newsList = new ArrayList<NewsInfoBean>();
            for (long newsId : push.newsIds) {
                bean.newsList.add(find(state, newsId));
            }
            pushes.add(0, bean);
        }

        server.on("/news/messageList", call -> {
            call.user();
            NewsMessagesListBean bean = new NewsMessagesListBean();
            bean.newsMessages = Pages.byTime(pushes, push -> push.time, call.getLong("time"), call.pageSize());
            bean.count = pushes.size();
            bean.time = Pages.next(bean.newsMessages, push -> push.time, call.getLong("time"));
            return bean;
        });

        server.on("/news/info", call -> {
            State.User user = call.user();
            GetNewsInfoBean bean = new GetNewsInfoBean();
            bean.news = news(state, call.getLong("newsId"));
            bean.news.isCollect = collect(state, user.uid, 4, bean.news.newsId) != null ? 1 : 0;
            return bean;
        });

        server.on("/user/collect", call -> {
            State.User user = call.user();
            int type = call.getInt("type");
            long targetId = call.getLong("targetId");
            if (collect(state, user.uid, type, targetId) == null) {
                addCollect(state, user.uid, type, targetId);
            }
            return null;
        });

        server.on("/user/cancelCollectByTarget", call -> {
            State.User user = call.user();
            State.Collect collect = collect(state, user.uid, call.getInt("type"), call.getLong("targetId"));
            if (collect != null) {
                state.collects.get(user.uid).remove(collect);
            }
            return null;
        });
    }

    /** A new collect of the user: the help post (type 1) or article (type 4) as it is now, with its author. */
    public static State.Collect addCollect(State state, long uid, int type, long targetId) throws ApiError {
        State.Collect collect = new State.Collect();
        collect.id = state.nextId();
        collect.type = type;
        collect.targetId = targetId;
        collect.createTime = state.now();
        if (type == 1) {
            State.Help help = HelpApi.help(state, targetId);
            collect.targetObject = HelpApi.helpBean(state, help, uid);
            collect.user = state.briefUserBean(state.user(help.uid));
        } else {
            collect.targetObject = news(state, targetId);
            collect.user = state.briefUserBean(state.user(10005));
        }
        List<State.Collect> list = state.collects.get(uid);
        if (list == null) {
            list = new ArrayList<State.Collect>();
            state.collects.put(uid, list);
        }
        list.add(collect);
        return collect;
    }

    /** A copy of the catalogue's article. */
    private static NewsInfoBean news(State state, long newsId) throws ApiError {
        NewsInfoBean news = find(state, newsId);
        if (news == null) {
            throw new ApiError(ApiError.SERVER_ERROR, "资讯不存在");
        }
        return news;
    }

    /** A copy of the catalogue's article, or null. */
    private static NewsInfoBean find(State state, long newsId) {
        for (NewsInfoBean news : state.catalogue.news) {
            if (news.newsId == newsId) {
                return state.gson.fromJson(state.gson.toJson(news), NewsInfoBean.class);
            }
        }
        return null;
    }

    /** The user's collect of this target, or null. */
    static State.Collect collect(State state, long uid, int type, long targetId) {
        List<State.Collect> list = state.collects.get(uid);
        if (list != null) {
            for (State.Collect collect : list) {
                if (collect.type == type && collect.targetId == targetId) {
                    return collect;
                }
            }
        }
        return null;
    }
}
