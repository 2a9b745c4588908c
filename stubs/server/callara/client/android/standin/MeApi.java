package callara.client.android.standin;

import callara.client.android.library.bean.CollectBean;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.PosterBean;
import callara.client.android.library.http.bean.GetMyCollectsBean;
import callara.client.android.library.http.bean.GetMyPostsBean;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in API paths of the me tab's lists (tests and the start class): /user/getMyPosts (my help posts),
 * /user/getMyCollectList and /user/cancelCollect (my bookmarks of help posts and news). Both lists page by
 * number sent as "time" (MyPosterListActivity and MyFavoritesActivity send 0, 1, 2, ...: 0 and 1 are the
 * first page), newest first.
 */
public class MeApi {

    private MeApi() {
    }

    static void register(ApiServer server) {
        final State state = server.state;

        server.on("/user/getMyPosts", call -> {
            State.User viewer = call.user();
            List<ExpertHelpBean> mine = new ArrayList<ExpertHelpBean>();
            for (State.Help help : state.helps.values()) {
                if (help.uid == viewer.uid) {
                    mine.add(0, HelpApi.helpBean(state, help, viewer.uid));
                }
            }
            int pageNum = (int) Math.max(call.getLong("time"), 1);
            GetMyPostsBean bean = new GetMyPostsBean();
            bean.postList = new ArrayList<PosterBean>();
            for (ExpertHelpBean help : Pages.byNumber(mine, pageNum, call.pageSize())) {
                PosterBean poster = new PosterBean();
                poster.type = 1;
                poster.post = help;
                bean.postList.add(poster);
            }
            bean.count = mine.size();
            bean.time = pageNum + 1;
            return bean;
        });

        server.on("/user/getMyCollectList", call -> {
            State.User viewer = call.user();
            List<CollectBean> all = new ArrayList<CollectBean>();
            for (State.Collect collect : state.collects.getOrDefault(viewer.uid, new ArrayList<State.Collect>())) {
                all.add(0, collect);
            }
            GetMyCollectsBean bean = new GetMyCollectsBean();
            int pageNum = (int) Math.max(call.getLong("time"), 1);
            bean.collectList = Pages.byNumber(all, pageNum, call.pageSize());
            bean.count = all.size();
            bean.time = pageNum + 1;
            return bean;
        });

        server.on("/user/cancelCollect", call -> {
            State.User viewer = call.user();
            Set<Long> ids = new HashSet<Long>();
            if (call.has("ids")) {
                for (JsonElement id : call.param.getAsJsonArray("ids")) {
                    ids.add(id.getAsLong());
                }
            }
            state.collects.getOrDefault(viewer.uid, new ArrayList<State.Collect>()).removeIf(collect -> ids.contains(collect.id));
            return null;
        });
    }
}
