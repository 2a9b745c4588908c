/*
 * Tests viewing another user's pet. The state is seeded with a pet of my own and an owner with two
 * pets, one of which has food 3 and one share. The test walks from the owner's pet list into that
 * pet's space, checks the shown data, and checks that the share grid, food row and message button
 * start the expected screens with the expected extras. It then launches the space with an owner
 * bean so the avatar leads to the owner's space, and finally launches it with my own pet's id,
 * which opens MyPetSpaceActivity instead.
 */
package callara.client.android.petstar.ui.pet.other;

import static callara.client.android.petstar.Stage.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import callara.client.android.library.bean.UserBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.petstar.ui.pet.PetFoodDetailActivity;
import callara.client.android.petstar.ui.pet.me.MyPetSpaceActivity;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtherPetSpaceActivityTest {

    @Test
    public void showsSomeoneElsesPetsAndTheirSpace() throws Exception {
        Stage.login("13890000001", "guest");
        State.Pet mine = Stage.pet(Stage.me(), "Mine", 1);
        State.User owner = Stage.user("13890000002", "secret1", "owner");
        State.Pet pet = Stage.pet(owner, "Coco", 101);
        pet.foodId = 3;
        Stage.pet(owner, "Bobo", 2);
        State.Share share = Stage.share(pet, "share", false);

        MainActivity main = Stage.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        OtherPetListActivity.launch(main, owner.uid, "owner");
        OtherPetListActivity pets = Stage.next(main, OtherPetListActivity.class);
        // Two rows, one for each of the owner's pets; my own pet is not in this list.
        Stage.until(() -> Stage.rows((ListView) pets.findViewById(R.id.pets_recycler_view)) == 2);
        ((ListView) pets.findViewById(R.id.pets_recycler_view)).performItemClick(null, 0, 0);
        OtherPetSpaceActivity space = Stage.next(pets, OtherPetSpaceActivity.class);
        // The food title arrives after the pet's food lookup, so it is the last field awaited.
        Stage.until(() -> "成猫全价粮".equals(text(space, R.id.food_title)));
        assertEquals("Coco", text(space, R.id.nickname));
        assertEquals("英国短毛猫", text(space, R.id.type));
        GridView grid = (GridView) space.findViewById(R.id.share_grid_recycler_view);
        // One cell for the one share, so another user's space has no add cell, unlike my own.
        Stage.until(() -> grid.getAdapter().getCount() == 1);

        Stage.pastDoubleTapGuard();
        grid.performItemClick(null, 0, 0);
        assertEquals(share.id, Stage.started(space, ShareDetailActivity.class).getLongExtra("shareId", 0));
        Stage.pastDoubleTapGuard();
        Stage.click(space, R.id.food_layout);
        // The food detail gets the pet's food id 3 set above.
        assertEquals(3, Stage.started(space, PetFoodDetailActivity.class).getIntExtra("petFoodId", 0));
        Stage.pastDoubleTapGuard();
        Stage.click(space, R.id.send_msg_layout);
        // The message screen is opened for the owner, passed as a UserBean.
        assertEquals(owner.uid, ((UserBean) Stage.started(space, UserMessageActivity.class).getSerializableExtra("user")).uid);

        // from a list row that shows the owner: the owner's avatar opens the owner's space
        UserBean ownerBean = new UserBean();
        ownerBean.uid = owner.uid;
        ownerBean.nickName = owner.nickName;
        // Launched with the owner's bean and true, the space shows the owner's avatar.
        OtherPetSpaceActivity.launch(main, pet.id, ownerBean, true);
        OtherPetSpaceActivity withOwner = Stage.next(main, OtherPetSpaceActivity.class);
        Stage.pastDoubleTapGuard();
        Stage.click(withOwner, R.id.user_icon);
        assertEquals(owner.uid, Stage.started(withOwner, OtherSpaceActivity.class).getLongExtra("uid", 0));

        // my own pet opens my pet's space
        Stage.click(main, R.id.tab_me);
        // The launch below is made only after the me tab has listed my pets.
        Stage.until(() -> ((ViewGroup) main.findViewById(R.id.add_pets_layout)).getChildCount() > 0);
        OtherPetSpaceActivity.launch(main, mine.id, ownerBean, true);
        // With my own pet's id, the launch opens my pet's space rather than another user's.
        Stage.next(main, MyPetSpaceActivity.class);
    }
}
