/*
 * Checks the help search screen: keyword suggestions, results and the stored history of searched
 * keywords. The first test seeds three posts by another user, types a keyword, picks a suggestion
 * and opens the first result. The second searches eleven keywords plus a repeat, then reopens the
 * screen to see the history trimmed, reordered and finally cleared. The helpers open the screen
 * with type 0, run a search through the keyboard's search action, and read the keyword list's rows
 * as strings.
 */
package callara.client.android.petstar.ui.find.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.find.FindStage;
import callara.client.android.standin.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpertHelpSearchActivityTest {

    @Test
    public void searchesBySuggestionAndOpensAPost() throws Exception {
        // The posts belong to a different user from the one who searches.
        State.User asker = Stage.user("13800070401", "secret1", "asker5");
        FindStage.help(asker, 1, "狗狗呕吐怎么办", "早上吐了");
        State.Help cat = FindStage.help(asker, 2, "猫咪呕吐", "吐毛球");
        FindStage.help(asker, 2, "猫咪打喷嚏", "一直打");
        Stage.login("13800070402", "searcher");
        ExpertHelpActivity help = Stage.start(ExpertHelpActivity.class, new Intent(RuntimeEnvironment.getApplication(), ExpertHelpActivity.class));
        Stage.click(help, R.id.search_view);
        ExpertHelpSearchActivity search = Stage.next(help, ExpertHelpSearchActivity.class);

        ((EditText) search.findViewById(R.id.search_edit)).setText("呕吐");
        // Only the two titles containing the typed word are suggested, with the later-created one
        // first.
        Stage.until(() -> words(search).equals(Arrays.asList("猫咪呕吐", "狗狗呕吐怎么办")));
        ((ListView) search.findViewById(R.id.words_list_view)).performItemClick(null, 0, 0);
        ListView results = (ListView) search.findViewById(R.id.result_list_view);
        Stage.until(() -> results.getAdapter().getCount() == 2);
        assertEquals(cat.id, ((ExpertHelpBean) results.getAdapter().getItem(0)).id);
        results.performItemClick(null, 0, 0);
        ExpertHelpDetailActivity detail = Stage.next(search, ExpertHelpDetailActivity.class);
        // The detail screen receives the chosen post's id as its helpId extra.
        assertEquals(cat.id, detail.getIntent().getLongExtra("helpId", 0));
    }

    @Test
    public void keepsTheTenLatestKeywordsUntilCleared() throws Exception {
        Stage.login("13800070403", "searcher2");
        ExpertHelpSearchActivity search = open();
        // Eleven distinct keywords are searched, one more than the history keeps.
        for (int i = 1; i <= 11; i++) {
            search(search, "词" + i);
        }
        // Repeating an earlier keyword moves it to the front instead of adding a second copy.
        search(search, "词5");
        search.finish();

        ExpertHelpSearchActivity again = open();
        Stage.until(() -> words(again).size() == 10);
        // Trace: after 词1 to 词11 the list runs newest first and the oldest, 词1, falls off to keep
        // ten. The repeat of 词5 then moves it ahead of 词11, leaving 词4, 词3 and 词2 at the end.
        assertEquals(Arrays.asList("词5", "词11", "词10", "词9", "词8", "词7", "词6", "词4", "词3", "词2"), words(again));
        // Clearing empties the list at once and hides the clear button itself.
        Stage.click(again, R.id.clear_keywords);
        assertEquals(0, words(again).size());
        assertEquals(View.GONE, again.findViewById(R.id.clear_keywords).getVisibility());
        again.finish();

        // A freshly opened screen still shows no keywords, so the clearing was stored and not only
        // shown.
        ExpertHelpSearchActivity cleared = open();
        Stage.until(() -> true);
        assertEquals(0, words(cleared).size());
        // Asserting not VISIBLE accepts either GONE or INVISIBLE here.
        assertFalse(cleared.findViewById(R.id.clear_keywords).getVisibility() == View.VISIBLE);
    }

    /**
     * Type 0 is passed as the screen's type extra, and an already-true Stage.until runs before the
     * screen is handed to the test.
     */
    private static ExpertHelpSearchActivity open() throws Exception {
        ExpertHelpSearchActivity search = Stage.start(ExpertHelpSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExpertHelpSearchActivity.class).putExtra("type", 0));
        Stage.until(() -> true);
        return search;
    }

    /** Types the keyword and presses the keyboard's search key. */
    private static void search(ExpertHelpSearchActivity search, String keyword) throws Exception {
        EditText edit = (EditText) search.findViewById(R.id.search_edit);
        edit.setText(keyword);
        // The search is triggered by the keyboard's search action rather than by a button.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waiting for the results list to show makes each search finish before the next is typed,
        // so the history order follows the loop.
        Stage.until(() -> search.findViewById(R.id.result_list_view).getVisibility() == View.VISIBLE);
    }

    /**
     * Suggestions and stored keywords are read from the same list, with each adapter item cast to
     * String.
     */
    private static List<String> words(ExpertHelpSearchActivity search) {
        List<String> words = new ArrayList<String>();
        Adapter adapter = ((ListView) search.findViewById(R.id.words_list_view)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            words.add((String) adapter.getItem(i));
        }
        return words;
    }
}
