package callara.client.android.petstar.ui.pet.me;

import static callara.client.android.petstar.Stage.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import antistatic.spinnerwheel.WheelVerticalView;

import callara.client.android.petstar.Profiles;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.person.me.MyPetListActivity;
import callara.client.android.petstar.ui.pet.PetFoodListActivity;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.standin.State;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class MyPetSpaceActivityTest {

    /** Me tab → my pets → the first pet's space, once the me tab has loaded my pets. */
    public static MyPetSpaceActivity mySpace() throws Exception {
        MainActivity main = Profiles.meTab();
        // The me tab fills the add-pets area once my pets have loaded, and only then is the pet
        // list opened.
        Stage.until(() -> ((ViewGroup) main.findViewById(R.id.add_pets_layout)).getChildCount() > 0);
        Stage.click(main, R.id.pets_layout);
        MyPetListActivity pets = Stage.next(main, MyPetListActivity.class);
        ((ListView) pets.findViewById(R.id.pets_recycler_view)).performItemClick(null, 0, 0);
        MyPetSpaceActivity space = Stage.next(pets, MyPetSpaceActivity.class);
        // The breed text is filled only after the pet's data arrives, so a non-empty breed marks
        // the space as loaded.
        Stage.until(() -> ((TextView) space.findViewById(R.id.type)).getText().length() > 0);
        return space;
    }

    /** My pet's space, then its edit button: the pet's info screen. */
    static EditPetInfoActivity editInfo() throws Exception {
        MyPetSpaceActivity space = mySpace();
        Stage.pastDoubleTapGuard();
        Stage.click(space, R.id.title_bar_right);
        return Stage.next(space, EditPetInfoActivity.class);
    }

    @Test
    public void showsMyPetsAndMyPetsSpace() throws Exception {
        Stage.login("13870000001", "keeper");
        State.User fan = Stage.user("13870000002", "secret1", "fan");
        // Breed id 1 is shown in the space as the breed name asserted below.
        State.Pet pet = Stage.pet(Stage.me(), "Lucky", 1);
        // Ten shares in all, with latest created last, so the grid's newest-first order puts it in
        // the first share cell.
        for (int i = 0; i < 9; i++) {
            Stage.share(pet, "share", false);
        }
        State.Share latest = Stage.share(pet, "share", false);
        // A single like from another user makes the like count 1 that the medal link carries.
        Profiles.like(fan, latest);

        MyPetSpaceActivity space = mySpace();
        assertEquals("Lucky", text(space, R.id.nickname));
        assertEquals("金毛寻回犬", text(space, R.id.type));
        assertEquals("点击添加", text(space, R.id.food_title));
        GridView grid = (GridView) space.findViewById(R.id.share_grid_recycler_view);
        // the "add" cell, then the first 9 of 10 shares, the last cell opening all of them
        Stage.until(() -> grid.getAdapter().getCount() == 10);
        // Index 1 is the first share cell after the add cell, and it opens the newest share.
        grid.performItemClick(null, 1, 0);
        assertEquals(latest.id, Stage.started(space, ShareDetailActivity.class).getLongExtra("shareId", 0));
        Stage.pastDoubleTapGuard();
        grid.performItemClick(null, 9, 0);
        PetShareListActivity all = Stage.next(space, PetShareListActivity.class);
        // The full share list shows its ten shares in three list rows, not one row per share.
        Stage.until(() -> Stage.rows((ListView) all.findViewById(R.id.share_grid_recycler_view)) == 3);

        Stage.pastDoubleTapGuard();
        space.findViewById(R.id.like_num_txt).performClick();
        Intent medal = Stage.started(space, PublicWebViewActivity.class);
        // The medal page's URL ends with the like count taken from the single like above.
        assertTrue(medal.getStringExtra("webview_url").endsWith("&likeCount=1"));
    }

    @Test
    public void editsMyPet() throws Exception {
        Stage.login("13870000011", "editor");
        State.Pet pet = Stage.pet(Stage.me(), "Lucky", 1);
        EditPetInfoActivity edit = editInfo();

        Stage.click(edit, R.id.icon_layout);
        Stage.clickText(edit, "手机相册选取");
        // The old icon is kept so the wait below can tell when the upload has replaced it.
        String before = pet.icon;
        Stage.pick(edit, Stage.picture("lucky"));
        Stage.until(() -> !before.equals(pet.icon));
        assertTrue(pet.icon.contains("/files/"));

        Stage.click(edit, R.id.name_layout);
        EditPetNameActivity name = Stage.next(edit, EditPetNameActivity.class);
        ((EditText) name.findViewById(R.id.edit)).setText("旺财");
        Stage.click(name, R.id.title_bar_right);
        Stage.until(() -> "旺财".equals(pet.name));
        assertEquals("旺财", text(edit, R.id.name));

        Stage.click(edit, R.id.gender_layout);
        Stage.click(Stage.next(edit, EditPetGenderActivity.class), R.id.girl_layout);
        // Picking the girl option stores gender 2, which the edit screen shows as MM.
        Stage.until(() -> pet.gender == 2);
        assertEquals("MM", text(edit, R.id.gender));

        Stage.click(edit, R.id.breed_layout);
        PetBreedChoiceOneActivity races = Stage.next(edit, PetBreedChoiceOneActivity.class);
        ListView raceList = (ListView) races.findViewById(R.id.breed_recycler_view);
        Stage.until(() -> Stage.rows(raceList) == 2);
        // Index 1 picks the second race, whose hot grid has two cells; its second cell is breed
        // 103.
        raceList.performItemClick(null, 1, 0);
        PetBreedChoiceTwoActivity hot = Stage.next(races, PetBreedChoiceTwoActivity.class);
        GridView hotGrid = (GridView) hot.findViewById(R.id.breed_recycler_view);
        Stage.until(() -> hotGrid.getAdapter().getCount() == 2);
        hotGrid.performItemClick(null, 1, 0);
        // Results return innermost first, hot breeds to races, then races to the edit screen, so
        // the breed reaches the pet.
        Stage.returnResult(races, hot);
        Stage.returnResult(edit, races);
        Stage.until(() -> pet.breedId == 103);
        assertEquals("布偶猫", text(edit, R.id.breed));

        Stage.click(edit, R.id.birthday_layout);
        View window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((WheelVerticalView) window.findViewById(R.id.years)).setCurrentItem(2016 - 1900);
        ((WheelVerticalView) window.findViewById(R.id.months)).setCurrentItem(2);
        ((WheelVerticalView) window.findViewById(R.id.days)).setCurrentItem(9);
        window.findViewById(R.id.done).performClick();
        Stage.until(() -> pet.birthday != 0);
        Calendar born = Calendar.getInstance();
        born.setTimeInMillis(pet.birthday);
        assertEquals(2016, born.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, born.get(Calendar.MONTH));
        assertEquals(10, born.get(Calendar.DAY_OF_MONTH));
        assertEquals("2016-3-10", text(edit, R.id.birthday));

        // the food list is the cats' now
        Stage.click(edit, R.id.food_layout);
        PetFoodListActivity foods = Stage.next(edit, PetFoodListActivity.class);
        StickyListHeadersListView list = (StickyListHeadersListView) foods.findViewById(R.id.pinned_section_list_view);
        // With the pet now a cat, the food list holds a single food, id 3.
        Stage.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getWrappedList().performItemClick(null, 0, 0);
        Stage.returnResult(edit, foods);
        Stage.until(() -> pet.foodId == 3);
        assertEquals("成猫全价粮", text(edit, R.id.food));
    }

    @Test
    public void refusesAnEmptyPetNameAndCutsALongOne() throws Exception {
        Stage.login("13870000021", "namer");
        State.Pet pet = Stage.pet(Stage.me(), "Lucky", 1);
        EditPetInfoActivity edit = editInfo();
        Stage.click(edit, R.id.name_layout);
        EditPetNameActivity name = Stage.next(edit, EditPetNameActivity.class);
        EditText field = (EditText) name.findViewById(R.id.edit);

        // A single space counts as empty, so the name screen shows its toast and stays open.
        field.setText(" ");
        Stage.click(name, R.id.title_bar_right);
        assertEquals("昵称不允许为空", ShadowToast.getTextOfLatestToast());
        assertFalse(name.isFinishing());

        field.setText("");
        // Eighteen characters are appended and the field keeps only the first sixteen, which is
        // also what gets saved.
        field.getText().append("小狗小狗小狗小狗小狗小狗小狗小狗小狗");
        assertEquals("小狗小狗小狗小狗小狗小狗小狗小狗", field.getText().toString());
        Stage.click(name, R.id.title_bar_right);
        Stage.until(() -> "小狗小狗小狗小狗小狗小狗小狗小狗".equals(pet.name));
    }
}
