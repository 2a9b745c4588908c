/*
 * Declares pet calls under /pet for reading detail, race, breed, popular-breed and food data, and
 * for adding or editing a pet. All exchange FYPB.FY_CLIENT messages. The six read calls take a
 * String tag first, while addPet and update take only the body.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.utils.retrofit.http.Body;
import callara.client.android.utils.retrofit.http.POST;
import callara.client.android.utils.retrofit.http.Tag;

/**
 * update here posts to /pet/update, and UserHttpProtocol declares a method of the same name that
 * posts to /user/update. Check which interface a call site uses before changing either.
 */
public interface PetHttpProtocol {
    /**
     * 获取宠物详情
     */
    @POST("/pet/info")
    FYPB.FY_CLIENT getPetDetail(@Tag String tag, @Body FYPB.FY_CLIENT requestBean);
    /**
     * 获取宠物类别列表
     */
    @POST("/pet/race")
    FYPB.FY_CLIENT getPetRaces(@Tag String tag,@Body FYPB.FY_CLIENT requestBean);
    /**
     * 获取宠物品种列表
     */
    @POST("/pet/breed")
    FYPB.FY_CLIENT getPetBreeds(@Tag String tag,@Body FYPB.FY_CLIENT requestBean);
    /**
     * 获取热门宠物品种列表
     */
    @POST("/pet/hotBreed")
    FYPB.FY_CLIENT getHotPetBreeds(@Tag String tag,@Body FYPB.FY_CLIENT requestBean);
    /**
     * 大家都在吃什么收藏详情
     */
    @POST("/pet/foodInfo")
    FYPB.FY_CLIENT getPetFoodDetail(@Tag String tag,@Body FYPB.FY_CLIENT requestBean);
    /**
     * 大家都在吃什么收藏列表
     */
    @POST("/pet/foodList")
    FYPB.FY_CLIENT getPetFoodList(@Tag String tag,@Body FYPB.FY_CLIENT requestBean);
    /**
     * 添加宠物
     */
    @POST("/pet/add")
    FYPB.FY_CLIENT addPet(@Body FYPB.FY_CLIENT requestBean);
    /**
     * 编辑宠物
     */
    @POST("/pet/update")
    FYPB.FY_CLIENT update(@Body FYPB.FY_CLIENT requestBean);

}
