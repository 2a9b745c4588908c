package callara.client.android.petstar.ui.pet.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import antistatic.spinnerwheel.WheelVerticalView;

import callara.client.android.petstar.Profiles;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.login.RecommendUserActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.standin.State;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class AddPetActivityTest {

    /**
     * Opens the image source menu, chooses the phone album entry by its text, and feeds a
     * generated picture in as the picked image.
     */
    private static void photo(AddPetActivity add) throws Exception {
        Stage.click(add, R.id.profile_image);
        Stage.clickText(add, "手机相册选取");
        Stage.pick(add, Stage.picture("pet"));
    }

    /** Race 狗狗, then a hot breed (index) or, with -1, the full list searched for the name. */
    private static void breed(AddPetActivity add, int hot, String search) throws Exception {
        Stage.click(add, R.id.breed_layout);
        PetBreedChoiceOneActivity races = Stage.next(add, PetBreedChoiceOneActivity.class);
        ListView raceList = (ListView) races.findViewById(R.id.breed_recycler_view);
        // The race list has two rows once loaded; index 0 is the race this helper always takes.
        Stage.until(() -> Stage.rows(raceList) == 2);
        raceList.performItemClick(null, 0, 0);
        PetBreedChoiceTwoActivity hotBreeds = Stage.next(races, PetBreedChoiceTwoActivity.class);
        GridView grid = (GridView) hotBreeds.findViewById(R.id.breed_recycler_view);
        // The hot breed grid fills asynchronously, so clicking before it has cells would hit an
        // empty adapter.
        Stage.until(() -> grid.getAdapter().getCount() > 0);
        if (hot >= 0) {
            grid.performItemClick(null, hot, 0);
        } else {
            Stage.click(hotBreeds, R.id.other_breed);
            PetBreedChoiceThreeActivity all = Stage.next(hotBreeds, PetBreedChoiceThreeActivity.class);
            StickyListHeadersListView list = (StickyListHeadersListView) all.findViewById(R.id.pinned_section_list_view);
            // Waiting for more than one row first means the later wait for exactly one row can
            // only pass after the search filter has applied, not while the list is still empty.
            Stage.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
            ((EditText) all.findViewById(R.id.search_view)).setText(search);
            Stage.until(() -> list.getAdapter().getCount() == 1);
            list.getWrappedList().performItemClick(null, 0, 0);
            // Results go back innermost first: the full list to the hot breeds screen, then that
            // screen to the races, then the races to the add screen, so the chosen breed reaches
            // the form only if this order holds.
            Stage.returnResult(hotBreeds, all);
        }
        Stage.returnResult(races, hotBreeds);
        Stage.returnResult(add, races);
    }

    /** Picks a birthday in the date window; false when the window refused it. */
    private static boolean birthday(AddPetActivity add, int year, int month, int day) {
        Stage.click(add, R.id.birthday_layout);
        View window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((WheelVerticalView) window.findViewById(R.id.years)).setCurrentItem(year - 1900);
        ((WheelVerticalView) window.findViewById(R.id.months)).setCurrentItem(month - 1);
        ((WheelVerticalView) window.findViewById(R.id.days)).setCurrentItem(day - 1);
        window.findViewById(R.id.done).performClick();
        // Done closes the popup on an accepted date, so a popup still showing means the date was
        // refused.
        return !shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing();
    }

    @Test
    public void addsAPetFromTheMeTab() throws Exception {
        Stage.login("13860000001", "owner");
        State.User me = Stage.me();
        // Opens the add screen from the pets entry on the me tab.
        AddPetActivity add = Profiles.fromMeTab(R.id.pets_layout, AddPetActivity.class);
        photo(add);
        ((EditText) add.findViewById(R.id.petname_edit)).setText("旺财");
        // Choosing the girl option is what later shows up as gender 2 in the saved pet.
        Stage.click(add, R.id.girl_layout);
        // A hot index of -1 sends breed through the full breed list, filtered by the search text
        // down to one breed.
        breed(add, -1, "柯");
        assertEquals("柯基", ((TextView) add.findViewById(R.id.choice_breed)).getText().toString());
        assertTrue(birthday(add, 2015, 6, 1));
        assertEquals("2015-6-1", ((TextView) add.findViewById(R.id.choice_birthday)).getText().toString());

        Stage.click(add, R.id.title_bar_right);
        Stage.until(add::isFinishing);
        State.Pet pet = Profiles.state().petsOf(me.uid).get(0);
        assertEquals("旺财", pet.name);
        assertEquals(5, pet.breedId);
        assertEquals(2, pet.gender);
        // The picked photo is uploaded, and the stored icon points into the server's file area.
        assertTrue(pet.icon.contains("/files/"));
        // Only the year is checked, since the saved timestamp's hour depends on how the screen
        // builds it.
        Calendar born = Calendar.getInstance();
        born.setTimeInMillis(pet.birthday);
        assertEquals(2015, born.get(Calendar.YEAR));
    }

    @Test
    public void afterSignUpAddsAPetThenFollowsRecommendedUsers() throws Exception {
        Stage.login("13860000011", "newcomer");
        State.User me = Stage.me();
        // Seven other users give the recommendation screen more than one batch of five, so the
        // next batch can differ from the first.
        for (int i = 0; i < 7; i++) {
            Stage.user("1386000002" + i, "secret1", "pal" + i);
        }
        // The extra turns on the signup path: a tip dialog when leaving and the recommended users
        // screen after saving.
        AddPetActivity add = Stage.start(AddPetActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddPetActivity.class)
                .putExtra("isShowTipAndRecommentUser", true));
        // Leaving through the left title button shows the tip dialog instead of closing the
        // screen.
        Stage.click(add, R.id.title_bar_left);
        assertEquals("跳过此环节可在个人主页”添加宠物“中再次添加", Profiles.dialogText());
        photo(add);
        ((EditText) add.findViewById(R.id.petname_edit)).setText("咪咪");
        // A hot index of 0 takes the first hot breed, skipping the full list.
        breed(add, 0, null);
        Stage.click(add, R.id.title_bar_right);
        Stage.until(add::isFinishing);
        assertEquals(1, Profiles.state().petsOf(me.uid).size());

        RecommendUserActivity recommend = Stage.next(add, RecommendUserActivity.class);
        ListView list = (ListView) recommend.findViewById(R.id.users_recycler_view);
        Stage.until(() -> Stage.rows(list) == 5);
        List<String> first = names(list);
        Stage.click(recommend, R.id.nextbatch);
        // Waits until the list has changed and is not empty, since the next batch loads
        // asynchronously.
        Stage.until(() -> !names(list).equals(first) && Stage.rows(list) > 0);
        List<String> second = names(list);
        // Following everyone finishes the screen at once, while the follows reach the server
        // afterwards, hence the wait below.
        Stage.click(recommend, R.id.attentionAll);
        assertTrue(recommend.isFinishing());
        // Nicknames pal0 to pal6 are distinct, so an equal count plus each followed nickname being
        // in the second batch means exactly that batch was followed.
        Stage.until(() -> me.follows.size() == second.size());
        for (long uid : me.follows.keySet()) {
            assertTrue(second.contains(Profiles.state().user(uid).nickName));
        }
    }

    @Test
    public void closingTheSuggestedUsersBringsBackTheMainScreen() throws Exception {
        // The user already has a pet and is logged in as this account, and the recommendation
        // screen is opened directly.
        Stage.pet(Stage.user("13860000041", "secret1", "closer"), "咪咪", 1);
        Stage.loginAs("13860000041");
        RecommendUserActivity recommend = Stage.start(RecommendUserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecommendUserActivity.class));
        Stage.click(recommend, R.id.close);
        int flags = Stage.started(recommend, MainActivity.class).getFlags();
        // Masking keeps only the two flags under test, so other flags on the intent do not affect
        // the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                flags & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Reads the nickname text of each row the list currently shows, in row order.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < Stage.rows(list); i++) {
            names.add(Stage.text(Stage.row(list, i), R.id.nickname));
        }
        return names;
    }

    @Test
    public void refusesAPetWithoutPhotoOrNameOrBreedOrBornInTheFuture() throws Exception {
        Stage.login("13860000031", "careless");
        State.User me = Stage.me();
        AddPetActivity add = Profiles.fromMeTab(R.id.pets_layout, AddPetActivity.class);
        EditText name = (EditText) add.findViewById(R.id.petname_edit);
        // The checks run in a fixed order: photo first, then name, then breed, and each save
        // attempt stops at the first missing item.
        Stage.click(add, R.id.title_bar_right);
        assertEquals("请添加宠物头像", ShadowToast.getTextOfLatestToast());
        photo(add);
        // A name of only spaces counts as empty.
        name.setText("  ");
        Stage.click(add, R.id.title_bar_right);
        assertEquals("请添加宠物昵称", ShadowToast.getTextOfLatestToast());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Calendar months start at 0 while birthday() takes a 1-based month, hence the +1.
        assertFalse(birthday(add, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH)));
        assertEquals("不能选择未来的时间", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts saved a pet.
        assertTrue(Profiles.state().petsOf(me.uid).isEmpty());

        // typing on past 32 units (16 Chinese characters) is cut back at once
        name.setText("");
        name.getText().append("一二三四五六七八九十一二三四五六七八");
        Stage.click(add, R.id.title_bar_right);
        // With photo and name present, the next missing item is the breed; no birthday was ever
        // accepted in this test, and the save below still succeeds without one.
        assertEquals("请为您的宠物选择一个品种", ShadowToast.getTextOfLatestToast());
        breed(add, 0, null);
        Stage.click(add, R.id.title_bar_right);
        Stage.until(add::isFinishing);
        // The saved name is the first sixteen of the eighteen appended characters.
        assertEquals("一二三四五六七八九十一二三四五六", Profiles.state().petsOf(me.uid).get(0).name);
    }
}
