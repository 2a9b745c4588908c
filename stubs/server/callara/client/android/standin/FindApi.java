/*
 * Registers find-tab handlers that read the Catalogue tables or scan State's users. Games and apps
 * are paged by a synthetic time, list size plus one minus the item's index, so the first item
 * ranks highest. Near users and pets are copied from userBean through Gson, filtered, sorted by
 * great-circle distance in metres and paged by number. The weight tool multiplies the breed's
 * standard for the gender by the growth share and rounds to one decimal, so 30 kg male at share
 * 0.5 gives 15.0. Missing age or weight data raises this class's two codes.
 */
package callara.client.android.standin;

import callara.client.android.library.bean.AgeConvertBean;
import callara.client.android.library.bean.AppBean;
import callara.client.android.library.bean.DiseaseBean;
import callara.client.android.library.bean.GameBean;
import callara.client.android.library.bean.NearUserBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetIntroduceBean;
import callara.client.android.library.bean.WeightTestBean;
import callara.client.android.library.http.bean.GetAppsBean;
import callara.client.android.library.http.bean.GetDiseasesBean;
import callara.client.android.library.http.bean.GetGamesBean;
import callara.client.android.library.http.bean.NearPetsListBean;
import callara.client.android.library.http.bean.NearUserListBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in API paths of the find tab (tests and the start class): games, apps, diseases and breed pages from the
 * catalogue; people and pets near a place from the users' last locations (/user/updateLocation,
 * sign-up); the age and weight tools from the catalogue's tables.
 */
public class FindApi {

    public static final int NO_WEIGHT_STANDARD = 6600;
    public static final int NO_AGE_DATA = 6601;

    private FindApi() {
    }

    static void register(ApiServer server) {
        final State state = server.state;

        server.on("/game/gameList", call -> {
            List<GameBean> games = state.catalogue.games;
            GetGamesBean bean = new GetGamesBean();
            bean.games = Pages.byTime(games, game -> games.size() + 1 - games.indexOf(game), call.getLong("time"), call.pageSize());
            bean.count = games.size();
            bean.time = Pages.next(bean.games, game -> games.size() + 1 - games.indexOf(game), call.getLong("time"));
            return bean;
        });

        server.on("/app/appList", call -> {
            List<AppBean> apps = state.catalogue.apps;
            GetAppsBean bean = new GetAppsBean();
            bean.apps = Pages.byTime(apps, app -> apps.size() + 1 - apps.indexOf(app), call.getLong("time"), call.pageSize());
            bean.count = apps.size();
            bean.time = Pages.next(bean.apps, app -> apps.size() + 1 - apps.indexOf(app), call.getLong("time"));
            return bean;
        });

        server.on("/feedtreasury/getDiseaseList", call -> {
            List<DiseaseBean> diseases = state.catalogue.diseases.get(call.getInt("raceId"));
            GetDiseasesBean bean = new GetDiseasesBean();
            bean.diseases = diseases == null ? new ArrayList<DiseaseBean>() : diseases;
            return bean;
        });

        server.on("/feedtreasury/getPetIntroduce", call -> {
            int breedId = call.getInt("breedId");
            if (state.catalogue.breed(breedId) == null) {
                throw new ApiError(ApiError.PET_MISSING, "品种不存在");
            }
            PetIntroduceBean bean = new PetIntroduceBean();
            bean.introduceUrl = state.base + "/static/breed_" + breedId + ".html";
            return bean;
        });

        server.on("/feedtreasury/ageConvert", call -> {
            int petType = call.getInt("petType");
            // a cat's body size is not asked for (the client sends whatever was picked for a dog)
            List<Integer> humanAges = state.catalogue.humanAges.get(petType == 2 ? "2" : petType + ":" + call.getInt("bodySize"));
            int index = state.catalogue.petAges.indexOf(call.getInt("petAge"));
            if (humanAges == null || index < 0) {
                throw new ApiError(NO_AGE_DATA, "没有对应的年龄数据");
            }
            AgeConvertBean bean = new AgeConvertBean();
            bean.humanAge = humanAges.get(index);
            return bean;
        });

        server.on("/feedtreasury/weightTest", call -> {
            Catalogue.WeightStandard standard = state.catalogue.weightStandards.get(call.getInt("breedId"));
            Float growth = state.catalogue.weightGrowth.get(call.getInt("month"));
            int gender = call.getInt("gender");
            if (call.getInt("petType") != 1 || standard == null || growth == null || gender != 1 && gender != 2) {
                throw new ApiError(NO_WEIGHT_STANDARD, "没有对应的体重标准");
            }
            WeightTestBean bean = new WeightTestBean();
            bean.standardWeight = Math.round((gender == 1 ? standard.male : standard.female) * growth * 10) / 10f;
            bean.weightDesc = standard.weightDesc;
            bean.heightDesc = standard.heightDesc;
            return bean;
        });

        server.on("/search/nearUsers", call -> {
            State.User viewer = call.user();
            List<NearUserBean> near = near(state, viewer, (long) call.getDouble("lat"), (long) call.getDouble("lng"), 0, 0);
            NearUserListBean bean = new NearUserListBean();
            bean.nearUsers = Pages.byNumber(near, call.getInt("pageNum"), call.pageSize());
            bean.count = near.size();
            return bean;
        });

        server.on("/search/nearPets", call -> {
            State.User viewer = call.user();
            List<NearUserBean> near = near(state, viewer, (long) call.getDouble("lat"), (long) call.getDouble("lng"),
                    call.getInt("gender"), call.getLong("breedId"));
            NearPetsListBean bean = new NearPetsListBean();
            bean.nearPets = Pages.byNumber(near, call.getInt("pageNum"), call.pageSize());
            bean.count = near.size();
            return bean;
        });
    }

    /**
     * Other users with a known location, nearest first. With a pet filter (gender / breedId, 0 =
     * any) only owners of matching pets, their pets narrowed to the matching ones.
     */
    private static List<NearUserBean> near(State state, State.User viewer, long lat, long lng, int gender, long breedId) {
        boolean pets = gender != 0 || breedId != 0;
        List<NearUserBean> list = new ArrayList<NearUserBean>();
        for (State.User user : state.users.values()) {
            if (user.uid == viewer.uid || user.lat == 0 && user.lng == 0 || user.disabled) {
                continue;
            }
            NearUserBean item = state.gson.fromJson(state.gson.toJson(state.userBean(user, viewer.uid)), NearUserBean.class);
            List<PetBean> matching = new ArrayList<PetBean>();
            for (PetBean pet : item.pets) {
                if ((gender == 0 || pet.gender == gender) && (breedId == 0 || pet.breed != null && pet.breed.id == breedId)) {
                    matching.add(pet);
                }
            }
            if (pets) {
                if (matching.isEmpty()) {
                    continue;
                }
                item.pets = matching;
            }
            item.distance = metres(lat, lng, user.lat, user.lng);
            list.add(item);
        }
        Collections.sort(list, (a, b) -> Double.compare(a.distance, b.distance));
        return list;
    }

    /** Great-circle distance between two points given in degrees × 1e6. */
    static double metres(long lat1, long lng1, long lat2, long lng2) {
        double p1 = Math.toRadians(lat1 / 1e6);
        double p2 = Math.toRadians(lat2 / 1e6);
        double dLat = p2 - p1;
        double dLng = Math.toRadians((lng2 - lng1) / 1e6);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
