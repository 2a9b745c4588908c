package callara.client.android.petstar.ui.find.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.find.FindStage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AgeConvertActivityTest {

    private static AgeConvertActivity ageTool(String mobile) throws Exception {
        ToolsActivity tools = FindStage.open(mobile, R.id.tools_layout, ToolsActivity.class);
        Stage.click(tools, R.id.age_convert_layout);
        return Stage.next(tools, AgeConvertActivity.class);
    }

    private static String text(AgeConvertResultActivity result, int id) {
        return ((TextView) result.findViewById(id)).getText().toString();
    }

    @Test
    public void convertsADogsAgeToHumanAge() throws Exception {
        AgeConvertActivity tool = ageTool("13800080041");
        Stage.click(tool, R.id.dog_weight_txt);
        FindStage.pick(R.id.weights, 1); // 中型犬
        Stage.click(tool, R.id.dog_age_txt);
        FindStage.pick(R.id.months, 13); // 3岁
        Stage.click(tool, R.id.done);
        Stage.until(() -> shadowOf(tool).peekNextStartedActivity() != null);
        AgeConvertResultActivity result = Stage.next(tool, AgeConvertResultActivity.class);
        assertEquals("28岁", text(result, R.id.age));
        assertEquals("中型犬", text(result, R.id.body_size));
        assertEquals("3岁", text(result, R.id.months));
    }

    @Test
    public void asksForWhatIsMissingAndConvertsACatsAgeWithoutASize() throws Exception {
        AgeConvertActivity tool = ageTool("13800080042");
        Stage.click(tool, R.id.done);
        assertEquals("请选择狗狗体型", ShadowToast.getTextOfLatestToast());
        Stage.click(tool, R.id.dog_weight_txt);
        FindStage.pick(R.id.weights, 0);
        FindStage.pastDoubleTapGuard();
        Stage.click(tool, R.id.done);
        assertEquals("请选择狗狗年龄", ShadowToast.getTextOfLatestToast());
        Stage.click(tool, R.id.cat);
        FindStage.pastDoubleTapGuard();
        Stage.click(tool, R.id.done);
        assertEquals("请选择猫咪年龄", ShadowToast.getTextOfLatestToast());

        Stage.click(tool, R.id.cat_age_txt);
        FindStage.pick(R.id.months, 5); // 6个月
        FindStage.pastDoubleTapGuard();
        Stage.click(tool, R.id.done);
        Stage.until(() -> shadowOf(tool).peekNextStartedActivity() != null);
        assertEquals("10岁", text(Stage.next(tool, AgeConvertResultActivity.class), R.id.age));
    }
}
