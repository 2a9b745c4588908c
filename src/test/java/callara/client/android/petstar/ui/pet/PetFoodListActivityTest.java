/*
 * Drives the pet food chooser from a pet's space under Robolectric. A logged-in user with one pet
 * opens the food list, narrows it with the search box, picks a food, then opens that food's detail
 * and browses the full list from there. The helper loaded polls through Stage.until until the
 * sticky list's adapter exists and holds exactly the expected number of rows, so each click lands
 * on loaded data.
 */
package callara.client.android.petstar.ui.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.TextView;

import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.pet.me.MyPetSpaceActivity;
import callara.client.android.petstar.ui.pet.me.MyPetSpaceActivityTest;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class PetFoodListActivityTest {

    /**
     * The wait is on an exact count, so a list that still holds more rows than expected, such as
     * before the search filter applies, keeps the wait going.
     */
    private static StickyListHeadersListView loaded(PetFoodListActivity foods, int count) throws Exception {
        StickyListHeadersListView list = (StickyListHeadersListView) foods.findViewById(R.id.pinned_section_list_view);
        Stage.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    @Test
    public void choosesAFoodForMyPetAndBrowsesTheFoods() throws Exception {
        Stage.login("13880000001", "feeder");
        State.Pet pet = Stage.pet(Stage.me(), "Lucky", 2);
        MyPetSpaceActivity space = MyPetSpaceActivityTest.mySpace();
        TextView food = (TextView) space.findViewById(R.id.food_title);
        // The pet has no food yet, so the space shows the add prompt in place of a food name.
        assertEquals("点击添加", food.getText().toString());

        Stage.click(space, R.id.food_layout);
        PetFoodListActivity choice = Stage.next(space, PetFoodListActivity.class);
        loaded(choice, 2);
        ((EditText) choice.findViewById(R.id.search_view)).setText("幼犬");
        // With the search text set, the list drops from two rows to one, and clicking position 0
        // of the wrapped list picks that single match.
        loaded(choice, 1).getWrappedList().performItemClick(null, 0, 0);
        Stage.returnResult(space, choice);
        Stage.until(() -> pet.foodId == 2);
        assertEquals("幼犬奶糕", food.getText().toString());

        Stage.click(space, R.id.food_layout);
        PetFoodDetailActivity detail = Stage.next(space, PetFoodDetailActivity.class);
        Stage.until(() -> "宠爱".equals(((TextView) detail.findViewById(R.id.brand)).getText().toString()));
        assertEquals("法国", ((TextView) detail.findViewById(R.id.origin)).getText().toString());

        Stage.click(detail, R.id.title_bar_right);
        PetFoodListActivity all = Stage.next(detail, PetFoodListActivity.class);
        loaded(all, 2).getWrappedList().performItemClick(null, 0, 0);
        PetFoodDetailActivity other = Stage.next(all, PetFoodDetailActivity.class);
        Stage.until(() -> "宠粮".equals(((TextView) other.findViewById(R.id.brand)).getText().toString()));
        // This detail screen was reached by browsing the list rather than from the pet, and it
        // hides the right title button; foodId still being 2 shows that browsing changed no
        // choice.
        assertFalse(other.findViewById(R.id.title_bar_right).isShown());
        assertEquals(2, pet.foodId);
    }
}
