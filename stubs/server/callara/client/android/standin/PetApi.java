package callara.client.android.standin;

import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.bean.PetStatusBean;
import callara.client.android.library.http.bean.AddPetBean;
import callara.client.android.library.http.bean.GetHotPetBreedsBean;
import callara.client.android.library.http.bean.GetPetBreedsBean;
import callara.client.android.library.http.bean.GetPetDetailBean;
import callara.client.android.library.http.bean.GetPetFoodListBean;
import callara.client.android.library.http.bean.GetPetRacesBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in API paths of pets (tests and the start class): /pet/*; races, breeds and foods come from the catalogue.
 */
public class PetApi {

    public static final int FOOD_MISSING = 6203;

    private PetApi() {
    }

    static void register(ApiServer server) {
        final State state = server.state;

        server.on("/pet/race", call -> {
            GetPetRacesBean bean = new GetPetRacesBean();
            bean.races = state.catalogue.races;
            return bean;
        });

        server.on("/pet/breed", call -> {
            GetPetBreedsBean bean = new GetPetBreedsBean();
            bean.breeds = new ArrayList<PetBreedBean>();
            for (PetBreedBean breed : state.catalogue.breeds) {
                if (breed.raceId == call.getInt("raceId")
                        && (call.getInt("type") != 2 || state.catalogue.weightBreeds.contains(breed.id))) {
                    bean.breeds.add(breed);
                }
            }
            return bean;
        });

        server.on("/pet/hotBreed", call -> {
            GetHotPetBreedsBean bean = new GetHotPetBreedsBean();
            bean.breeds = new ArrayList<PetBreedBean>();
            for (int id : state.catalogue.hotBreeds) {
                PetBreedBean breed = state.catalogue.breed(id);
                if (breed.raceId == call.getInt("raceId")) {
                    bean.breeds.add(breed);
                }
            }
            return bean;
        });

        server.on("/pet/add", call -> {
            State.User user = call.user();
            State.Pet pet = new State.Pet();
            pet.uid = user.uid;
            if (!setName(pet, call.string("name")) || !setBreed(state, pet, call.getInt("breed"))
                    || !setGender(pet, call.getInt("gender")) || !setBirthday(pet, call.string("birthday"))) {
                throw new ApiError(ApiError.PET_UPDATE_FAILED, "添加宠物失败");
            }
            pet.icon = call.string("icon");
            pet.id = state.nextId();
            pet.createTime = state.now();
            pet.isDefault = state.petsOf(user.uid).isEmpty();
            state.pets.put(pet.id, pet);
            state.finishTask(user, 2);
            AddPetBean bean = new AddPetBean();
            bean.pets = state.petBeans(user.uid);
            return bean;
        });

        server.on("/pet/update", call -> {
            State.User user = call.user();
            State.Pet pet = existing(state, call.getLong("petId"));
            if (pet.uid != user.uid) {
                throw new ApiError(ApiError.NOT_PET_OWNER, "不是你的宠物");
            }
            boolean done;
            if (call.has("name")) {
                done = setName(pet, call.string("name"));
            } else if (call.has("gender")) {
                done = setGender(pet, call.getInt("gender"));
            } else if (call.has("breed")) {
                done = setBreed(state, pet, call.getInt("breed"));
            } else if (call.has("icon")) {
                pet.icon = call.string("icon");
                done = true;
            } else if (call.has("birthday")) {
                done = setBirthday(pet, call.string("birthday"));
            } else if (call.has("foodId")) {
                done = food(state, call.getInt("foodId")) != null;
                if (done) {
                    pet.foodId = call.getInt("foodId");
                }
            } else {
                done = false;
            }
            if (!done) {
                throw new ApiError(ApiError.PET_UPDATE_FAILED, "修改宠物失败");
            }
            return null;
        });

        server.on("/pet/info", call -> {
            call.user();
            State.Pet pet = existing(state, call.getLong("petId"));
            GetPetDetailBean bean = new GetPetDetailBean();
            bean.pet = state.petBean(pet);
            for (State.Share share : state.sharesOf(pet.uid)) {
                if (share.petId == pet.id) {
                    bean.likeNum += share.likes.size();
                }
            }
            bean.food = food(state, pet.foodId);
            bean.status = new ArrayList<PetStatusBean>();
            return bean;
        });

        server.on("/pet/foodList", call -> {
            GetPetFoodListBean bean = new GetPetFoodListBean();
            List<PetFoodBean> foods = state.catalogue.foods.get(call.getInt("raceId"));
            bean.foods = foods == null ? new ArrayList<PetFoodBean>() : foods;
            return bean;
        });

        server.on("/pet/foodInfo", call -> {
            PetFoodBean food = food(state, call.getInt("foodId"));
            if (food == null) {
                throw new ApiError(FOOD_MISSING, "食物不存在");
            }
            return food;
        });
    }

    static State.Pet existing(State state, long petId) throws ApiError {
        State.Pet pet = state.pets.get(petId);
        if (pet == null) {
            throw new ApiError(ApiError.PET_MISSING, "宠物不存在");
        }
        return pet;
    }

    private static PetFoodBean food(State state, int foodId) {
        for (List<PetFoodBean> foods : state.catalogue.foods.values()) {
            for (PetFoodBean food : foods) {
                if (food.id == foodId) {
                    return food;
                }
            }
        }
        return null;
    }

    private static boolean setName(State.Pet pet, String name) {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        pet.name = name;
        return true;
    }

    private static boolean setGender(State.Pet pet, int gender) {
        if (gender != 1 && gender != 2) {
            return false;
        }
        pet.gender = gender;
        return true;
    }

    private static boolean setBreed(State state, State.Pet pet, int breedId) {
        if (state.catalogue.breed(breedId) == null) {
            return false;
        }
        pet.breedId = breedId;
        return true;
    }

    /** birthday as "yyyy-M-d". */
    private static boolean setBirthday(State.Pet pet, String birthday) {
        if (birthday == null) {
            return false;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
            format.setLenient(false);
            pet.birthday = format.parse(birthday).getTime();
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
