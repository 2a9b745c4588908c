package callara.client.android.petstar.ui.find.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.DeliveryAddressBean;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.find.FindStage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.standin.Catalogue;
import callara.client.android.standin.State;

import java.util.Collections;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** The coin shop's tests: the shop opened from the find tab, an exchange as its goods page asks for it. */
final class ShopStage {
    private ShopStage() {
    }

    /** Opens the shop from the find tab for a new user with the given coins and a delivery address. */
    static ShopMainActivity shop(String mobile, long coins) throws Exception {
        MainActivity main = FindStage.findTab(mobile);
        State.User me = FindStage.me();
        me.coin = coins;
        me.deliveryAddress = new DeliveryAddressBean();
        me.deliveryAddress.name = "张三";
        me.deliveryAddress.mobile = mobile;
        me.deliveryAddress.area = "北京 北京";
        me.deliveryAddress.address = "长安街1号";
        me.deliveryAddress.post = "100000";
        Stage.click(main, R.id.shop_layout);
        ShopMainActivity shop = Stage.next(main, ShopMainActivity.class);
        final WebView web = (WebView) shop.findViewById(R.id.webView);
        Stage.until(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("coinCount=" + coins));
        return shop;
    }

    /**
     * What the goods page does to exchange one of the catalogue's goods: youchong://store/exchange,
     * then the confirm screen with the user's address and its dialog confirmed.
     */
    static ShopConfirmOrderActivity exchange(ShopMainActivity shop, Catalogue.Goods goods) throws Exception {
        FindStage.navigate((WebView) shop.findViewById(R.id.webView), "youchong://store/exchange?id=" + goods.id
                + "&repertoryCount=" + goods.repertoryCount + "&icon=" + goods.icon + "&name=" + goods.name
                + "&coinCount=" + goods.coinCount + "&accountExchangeLimit=" + goods.accountExchangeLimit);
        final ShopConfirmOrderActivity confirm = Stage.next(shop, ShopConfirmOrderActivity.class);
        Stage.until(() -> ((TextView) confirm.findViewById(R.id.address)).length() > 0);
        Stage.click(confirm, R.id.comfrim_button);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("本次兑换将消耗" + goods.coinCount + "个宠币，您是否确认兑换？", dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return confirm;
    }

    /** Exchanges the first goods of the catalogue and returns the screen that confirms it. */
    static ShopOrderCompleteActivity exchangeFirstGoods(String mobile) throws Exception {
        final ShopConfirmOrderActivity confirm = exchange(shop(mobile, 150), Stage.servers().state.catalogue.goods.get(0));
        Stage.until(() -> confirm.isFinishing());
        return Stage.next(confirm, ShopOrderCompleteActivity.class);
    }

    /** The list of a page of the account's pager, once the pager has made it. */
    static ListView list(ShopAccountActivity account, Class<? extends Fragment> page) throws Exception {
        final Fragment[] found = new Fragment[1];
        Stage.until(() -> {
            List<Fragment> fragments = account.getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments == null ? Collections.<Fragment>emptyList() : fragments) {
                found[0] = page.isInstance(fragment) && fragment.getView() != null ? fragment : found[0];
            }
            return found[0] != null;
        });
        return (ListView) found[0].getView().findViewById(R.id.recycler_view);
    }

    /** The coin account opened from the shop's title bar ("我的宠币"), its task list loaded. */
    static ShopAccountActivity tasks(String mobile) throws Exception {
        ShopMainActivity shop = shop(mobile, 0);
        Stage.click(shop, R.id.title_bar_right);
        ShopAccountActivity account = Stage.next(shop, ShopAccountActivity.class);
        final ListView tasks = list(account, ScoreTaskFragment.class);
        Stage.until(() -> tasks.getAdapter().getCount() == 1 + Stage.servers().state.catalogue.tasks.size()); // and a header
        return account;
    }

    /** Taps the task of that type in the account's task list. */
    static void tapTask(ShopAccountActivity account, int taskType) throws Exception {
        ListView tasks = list(account, ScoreTaskFragment.class);
        for (int i = 1; i < tasks.getAdapter().getCount(); i++) {
            if (((ScoreTaskBean) tasks.getAdapter().getItem(i)).taskType == taskType) {
                tasks.performItemClick(null, i, 0);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no task " + taskType);
    }
}
