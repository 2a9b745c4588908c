/*
 * Groups discovery calls under four path prefixes. /feedtreasury serves the age conversion,
 * birth-weight test, pet encyclopedia and disease list, /game and /app serve listings, and /search
 * serves nearby users and nearby adoptable pets. Each of the eight methods takes a String tag and
 * a FYPB.FY_CLIENT body and returns the reply as FY_CLIENT.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.utils.retrofit.http.Body;
import callara.client.android.utils.retrofit.http.POST;
import callara.client.android.utils.retrofit.http.Tag;

/**
 * getAppList posts to /app/appList, not to a /feedtreasury path like the age and weight calls, and
 * getGameList posts to /game/gameList.
 */
public interface FindHttpProtocol {
    /** 年龄换算                  */
    @POST("/feedtreasury/ageConvert")
    FYPB.FY_CLIENT ageConvert(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);
    /** 出生体重测试                  */
    @POST("/feedtreasury/weightTest")
    FYPB.FY_CLIENT weightTest(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);
    /** 围观游戏 */
    @POST("/game/gameList")
    FYPB.FY_CLIENT getGameList(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);
    /** 萌宠测试 */
    @POST("/app/appList")
    FYPB.FY_CLIENT getAppList(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);
    /** 附近用户列表         */
    @POST("/search/nearUsers")
    FYPB.FY_CLIENT getNearUsers(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);
    /** 附近可领养宠物列表         */
    @POST("/search/nearPets")
    FYPB.FY_CLIENT getNearPets(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);
    /** 宠物百科         */
    @POST("/feedtreasury/getPetIntroduce")
    FYPB.FY_CLIENT getPetIntroduce(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);
    /** 宠物疾病方案         */
    @POST("/feedtreasury/getDiseaseList")
    FYPB.FY_CLIENT getDiseaseList(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);
}
