package callara.client.android.petstar.ui.find.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.find.FindStage;
import callara.client.android.petstar.ui.person.me.EditReceiveAddressActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShopTaskDetailActivityTest {

    @Test
    public void fillsTheDeliveryAddressForItsCoinsAndTheTaskShowsDone() throws Exception {
        ShopAccountActivity account = ShopStage.tasks("13800080021");
        ShopStage.tapTask(account, 1);
        final ShopTaskDetailActivity task = Stage.next(account, ShopTaskDetailActivity.class);
        final TextView button = (TextView) task.findViewById(R.id.task_button);
        Stage.until(() -> "马上去完善".equals(button.getText().toString()));
        assertTrue(shadowOf((android.webkit.WebView) task.findViewById(R.id.webView)).getLastLoadedUrl().contains("task-1.html"));

        Stage.click(task, R.id.task_button);
        ShadowActivity.IntentForResult request = shadowOf(task).getNextStartedActivityForResult();
        final EditReceiveAddressActivity edit = Stage.start(EditReceiveAddressActivity.class, request.intent);
        ((EditText) edit.findViewById(R.id.name_edit)).setText("李四");
        ((EditText) edit.findViewById(R.id.mobile_edit)).setText("13800080021");
        ((EditText) edit.findViewById(R.id.address_edit)).setText("人民路2号");
        ((EditText) edit.findViewById(R.id.zipcode_edit)).setText("200000");
        ((TextView) edit.findViewById(R.id.city_edit)).setText("上海 上海");
        Stage.click(edit, R.id.title_bar_right);
        Stage.until(() -> edit.isFinishing());
        shadowOf(task).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(task.isFinishing());
        assertEquals(20, FindStage.me().coin);
        assertEquals("人民路2号", FindStage.me().deliveryAddress.address);

        ShopStage.tapTask(account, 1);
        final ShopTaskDetailActivity again = Stage.next(account, ShopTaskDetailActivity.class);
        Stage.until(() -> "当天任务已完成".equals(((TextView) again.findViewById(R.id.task_button)).getText().toString()));
    }
}
