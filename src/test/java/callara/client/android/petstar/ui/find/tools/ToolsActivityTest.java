/*
 * Robolectric tests that drive the find tab's tools through the screens a user would tap. Stage
 * and FindStage log in, click, pick from wheels and wait for the next screen, and the tests check
 * what the app shows against data served by the test servers. Each test logs in with its own
 * mobile number. The last two tests add breeds to the served catalogue and remove them in a
 * finally block, so later tests see it unchanged.
 */
package callara.client.android.petstar.ui.find.tools;

import static callara.client.android.petstar.Stage.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import callara.client.android.library.bean.DiseaseBean;
import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.bean.PetRaceBean;

import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.petstar.ui.find.ChoiceGenderActivity;
import callara.client.android.petstar.ui.find.FindStage;
import callara.client.android.petstar.ui.pet.me.PetBreedChoiceThreeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The tools of the find tab, each opened from ToolsActivity: age, weight, diseases, breeds, web pages. */
@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest {

    /** Taps a tool's entry in ToolsActivity, opened from the find tab by a new user. */
    private static <T extends Activity> T tool(String mobile, int entryId, Class<T> screen) throws Exception {
        // Opens ToolsActivity from the find tab, taps the entry and returns the screen that tap
        // starts, typed as the requested class.
        ToolsActivity tools = FindStage.open(mobile, R.id.tools_layout, ToolsActivity.class);
        Stage.click(tools, entryId);
        return Stage.next(tools, screen);
    }

    /** The web page shown last in the screen's web view. */
    private static String page(Activity screen) {
        // Reads the URL through Robolectric's WebView shadow, so null means nothing has been
        // loaded yet; the screen must hold a WebView with id webView.
        return shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void convertsADogsAgeToHumanAge() throws Exception {
        AgeConvertActivity tool = tool("13800080041", R.id.age_convert_layout, AgeConvertActivity.class);
        Stage.click(tool, R.id.dog_weight_txt);
        FindStage.pick(R.id.weights, 1); // 中型犬
        Stage.click(tool, R.id.dog_age_txt);
        FindStage.pick(R.id.months, 13); // 3岁
        Stage.click(tool, R.id.done);
        // The result screen is started asynchronously after done, so the test waits until
        // Robolectric records a started activity before taking it.
        Stage.until(() -> shadowOf(tool).peekNextStartedActivity() != null);
        AgeConvertResultActivity result = Stage.next(tool, AgeConvertResultActivity.class);
        // The three labels confirm the result screen received both choices; 28岁 is the converted
        // age shown for a 3-year-old medium dog.
        assertEquals("28岁", text(result, R.id.age));
        assertEquals("中型犬", text(result, R.id.body_size));
        assertEquals("3岁", text(result, R.id.months));
    }

    @Test
    public void asksForWhatIsMissingAndConvertsACatsAgeWithoutASize() throws Exception {
        AgeConvertActivity tool = tool("13800080042", R.id.age_convert_layout, AgeConvertActivity.class);
        Stage.click(tool, R.id.done);
        // Each missing choice is reported by toast, in order: dog size, then dog age, then, after
        // switching to cat, cat age.
        assertEquals("请选择狗狗体型", ShadowToast.getTextOfLatestToast());
        Stage.click(tool, R.id.dog_weight_txt);
        FindStage.pick(R.id.weights, 0);
        Stage.pastDoubleTapGuard();
        Stage.click(tool, R.id.done);
        assertEquals("请选择狗狗年龄", ShadowToast.getTextOfLatestToast());
        // Switching to cat drops the size requirement, so the next toast asks only for the cat's
        // age.
        Stage.click(tool, R.id.cat);
        Stage.pastDoubleTapGuard();
        Stage.click(tool, R.id.done);
        assertEquals("请选择猫咪年龄", ShadowToast.getTextOfLatestToast());

        Stage.click(tool, R.id.cat_age_txt);
        FindStage.pick(R.id.months, 5); // 6个月
        Stage.pastDoubleTapGuard();
        Stage.click(tool, R.id.done);
        Stage.until(() -> shadowOf(tool).peekNextStartedActivity() != null);
        // A cat needs no body size: picking an age alone is enough to reach the result.
        assertEquals("10岁", text(Stage.next(tool, AgeConvertResultActivity.class), R.id.age));
    }

    /** Drags the weight scale to the left by dx pixels, slowly (no fling), as a finger would. */
    private static void drag(View scale, int dx) {
        // Starts from the view's centre; every event has down time 0 and an event time in
        // milliseconds.
        float x = scale.getWidth() / 2f;
        float y = scale.getHeight() / 2f;
        scale.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 200 ms apart, each a tenth of dx further: for dx = 300 the finger is at x - 30
        // at 200 ms and at x - 300 at 2000 ms.
        for (int step = 1; step <= 10; step++) {
            scale.dispatchTouchEvent(MotionEvent.obtain(0, step * 200, MotionEvent.ACTION_MOVE, x - dx * step / 10f, y, 0));
        }
        // A last move at the same place 1900 ms later leaves no recent movement, so the lift at
        // 4000 ms is slow and does not fling the scale.
        scale.dispatchTouchEvent(MotionEvent.obtain(0, 3900, MotionEvent.ACTION_MOVE, x - dx, y, 0));
        scale.dispatchTouchEvent(MotionEvent.obtain(0, 4000, MotionEvent.ACTION_UP, x - dx, y, 0));
    }

    @Test
    public void testsADogsWeightAgainstItsBreedsStandard() throws Exception {
        WeightManagerActivity tool = tool("13800080043", R.id.weight_checking_layout, WeightManagerActivity.class);
        Stage.click(tool, R.id.breed_txt);
        // In the letter-indexed breed list, the row whose PetBreedBean name is 金毛寻回犬 is tapped.
        FindStage.choose(tool, PetBreedChoiceThreeActivity.class,
                screen -> Stage.tapRow(FindStage.letterList(screen), row -> "金毛寻回犬".equals(((PetBreedBean) row).name)));
        Stage.click(tool, R.id.sex_layout);
        FindStage.choose(tool, ChoiceGenderActivity.class, screen -> Stage.click(screen, R.id.boy_layout));
        Stage.click(tool, R.id.brith_month_txt);
        FindStage.pick(R.id.months, 10); // 成年
        // Drags the weight scale by 300 px; the weight it lands on is read from the screen rather
        // than fixed, and the result must then match it.
        drag(tool.findViewById(R.id.recycler_view), 300);
        String weight = text(tool, R.id.weight);
        Stage.click(tool, R.id.done);
        Stage.until(() -> shadowOf(tool).peekNextStartedActivity() != null);
        WeightManagerResultActivity result = Stage.next(tool, WeightManagerResultActivity.class);
        // Standard weight and height ranges for an adult male of the chosen breed.
        assertEquals("23.0-41.0kg", text(result, R.id.result_info_3));
        assertEquals("0.51-0.61米", text(result, R.id.height_range));
        // The result shows the weight without its unit, so kg is appended to compare with the
        // tool's label.
        assertEquals(weight, text(result, R.id.result_weight) + "kg");
    }

    @Test
    public void theWeightTestAsksForBreedGenderAgeAndWeightInTurn() throws Exception {
        WeightManagerActivity tool = tool("13800080044", R.id.weight_checking_layout, WeightManagerActivity.class);
        // Each tap on done names the first missing field, in order: breed, gender, age, weight;
        // here the breed is simply the first row.
        Stage.click(tool, R.id.done);
        assertEquals("请选择狗狗品种", ShadowToast.getTextOfLatestToast());
        Stage.click(tool, R.id.breed_txt);
        FindStage.choose(tool, PetBreedChoiceThreeActivity.class, screen -> Stage.tapRow(FindStage.letterList(screen), row -> true));
        Stage.click(tool, R.id.done);
        assertEquals("请选择狗狗性别", ShadowToast.getTextOfLatestToast());
        Stage.click(tool, R.id.sex_layout);
        FindStage.choose(tool, ChoiceGenderActivity.class, screen -> Stage.click(screen, R.id.girl_layout));
        Stage.click(tool, R.id.done);
        assertEquals("请选择狗狗年龄", ShadowToast.getTextOfLatestToast());
        Stage.click(tool, R.id.brith_month_txt);
        FindStage.pick(R.id.months, 0); // 3个月
        Stage.click(tool, R.id.done);
        assertEquals("请选择狗狗体重", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void findsADiseaseByRaceAndNameAndOpensItsArticle() throws Exception {
        DiseaseWikiChoiceRaceActivity races = tool("13800080045", R.id.disease_wiki_layout, DiseaseWikiChoiceRaceActivity.class);
        ListView raceList = (ListView) races.findViewById(R.id.breed_recycler_view);
        // Races load asynchronously, and the served data has two.
        Stage.until(() -> raceList.getAdapter().getCount() == 2);
        // Race id 1 leads to a disease list of two entries.
        Stage.tapRow(raceList, row -> ((PetRaceBean) row).id == 1);
        DiseaseWikiActivity diseases = Stage.next(races, DiseaseWikiActivity.class);
        ListView list = FindStage.letterList(diseases);
        Stage.until(() -> list.getAdapter().getCount() == 2);
        ((EditText) diseases.findViewById(R.id.search_view)).setText("瘟");
        Stage.until(() -> list.getAdapter().getCount() == 1);
        Stage.tapRow(list, row -> true);
        DiseaseWikiWebviewActivity article = Stage.next(diseases, DiseaseWikiWebviewActivity.class);
        // The article is a static page under the test server's base URL.
        assertEquals(Stage.servers().state.base + "/static/disease_2.html", page(article));
    }

    @Test
    public void opensABreedsWikiPageFromItsRace() throws Exception {
        BreedWikiChoiceRaceActivity races = tool("13800080046", R.id.breed_wiki_layout, BreedWikiChoiceRaceActivity.class);
        ListView raceList = (ListView) races.findViewById(R.id.breed_recycler_view);
        Stage.until(() -> raceList.getAdapter().getCount() == 2);
        // Race id 2 has six breeds, which the test waits for before tapping.
        Stage.tapRow(raceList, row -> ((PetRaceBean) row).id == 2);
        PetBreedChoiceThreeActivity breeds = Stage.next(races, PetBreedChoiceThreeActivity.class);
        ListView list = FindStage.letterList(breeds);
        Stage.until(() -> list.getAdapter().getCount() == 6);
        Stage.tapRow(list, row -> "布偶猫".equals(((PetBreedBean) row).name));
        BreedWikiWebviewActivity wiki = Stage.next(breeds, BreedWikiWebviewActivity.class);
        // The page loads after the screen starts, so the test waits for a URL before comparing.
        Stage.until(() -> page(wiki) != null);
        assertEquals(Stage.servers().state.base + "/static/breed_103.html", page(wiki));
        // The chosen breed's name becomes the screen's title.
        assertEquals("布偶猫", text(wiki, R.id.title_bar_title));
    }

    @Test
    public void opensTheSelfCheckAndTrainingPages() throws Exception {
        // These two entries open PublicWebViewActivity with fixed addresses, not the test server's
        // base, so only the URL asked for is checked.
        ToolsActivity tools = FindStage.open("13800080047", R.id.tools_layout, ToolsActivity.class);
        Stage.click(tools, R.id.check_disease_layout);
        assertEquals("http://www.petsite.example/examine/examine.jsp", page(Stage.next(tools, PublicWebViewActivity.class)));
        Stage.click(tools, R.id.train_layout);
        assertEquals("http://www.petsite.example/app/book/train/train.html", page(Stage.next(tools, PublicWebViewActivity.class)));
    }

    @Test
    public void breedsWhoseNameGivesNoLetterAreListedLast() throws Exception {
        // The catalogue list is live server state, so breeds added here are served to the app.
        List<PetBreedBean> breeds = Stage.servers().state.catalogue.breeds;
        List<PetBreedBean> added = new ArrayList<PetBreedBean>();
        // A fixed seed gives the same mix of lettered and letterless names on every run; about a
        // third get no letter.
        Random random = new Random(0);
        for (int i = 0; i < 100; i++) {
            PetBreedBean breed = new PetBreedBean();
            breed.id = 9000 + i;
            breed.raceId = 9;
            if (random.nextInt(3) == 0) {
                breed.name = i + "号"; // no pinyin, no ASCII letter: "#"
            } else {
                breed.letter = String.valueOf((char) ('a' + random.nextInt(26)));
                breed.name = breed.letter + i;
            }
            added.add(breed);
        }
        breeds.addAll(added);
        try {
            Stage.login("13800080049", "me");
            // Starts the breed screen directly for race 9, which the 100 added breeds share; the
            // test waits for 100 rows.
            PetBreedChoiceThreeActivity screen = Stage.start(PetBreedChoiceThreeActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), PetBreedChoiceThreeActivity.class)
                            .putExtra("raceId", 9).putExtra("name", "九").putExtra("isShowAllItem", true));
            ListView list = FindStage.letterList(screen);
            Stage.until(() -> list.getAdapter().getCount() == 100);
            // The last row's string form is its group, and letterless breeds must sort after every
            // letter.
            assertEquals("#", list.getAdapter().getItem(99).toString());
        } finally {
            // Removes the added breeds even when an assertion fails.
            breeds.removeAll(added);
        }
    }

    @Test
    public void aRaceWhoseOnlyBreedHasNoLetterListsItUnderItsPinyin() throws Exception {
        PetBreedBean breed = new PetBreedBean();
        breed.id = 9100;
        breed.raceId = 10;
        // No letter is set, so the group must come from the name's pinyin, D for 豆豆, rather than
        // #.
        breed.name = "豆豆";
        Stage.servers().state.catalogue.breeds.add(breed);
        try {
            Stage.login("13800080057", "me");
            PetBreedChoiceThreeActivity screen = Stage.start(PetBreedChoiceThreeActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), PetBreedChoiceThreeActivity.class)
                            .putExtra("raceId", 10).putExtra("name", "十").putExtra("isShowAllItem", true));
            assertEquals("D", FindStage.letterList(screen).getAdapter().getItem(0).toString());
        } finally {
            Stage.servers().state.catalogue.breeds.remove(breed);
        }
    }
}
