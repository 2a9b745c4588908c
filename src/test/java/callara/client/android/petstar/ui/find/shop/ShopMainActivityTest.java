/*
 * Each user is set up in the server state before the shop opens; the tests then drive the app's
 * screens and check both what they show and what the server state holds afterwards. The helpers
 * build on one another. shop seeds coins and an address and opens the coin shop, while exchange
 * and exchangeFirstGoods walk an exchange to its confirmation. tasks and myExchanges open the coin
 * account on its task or orders page, inviteTask with send drives the invite-code task, and list
 * finds a page's list inside the account's pager.
 */
package callara.client.android.petstar.ui.find.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.DeliveryAddressBean;
import callara.client.android.library.bean.ExchangeHistoryBean;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.library.bean.UserCoinHistoryBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.find.FindStage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.person.me.EditReceiveAddressActivity;
import callara.client.android.standin.Catalogue;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The coin shop and what it leads to: exchanges, the coin account, orders, coin tasks, invite codes. */
@RunWith(RobolectricTestRunner.class)
public class ShopMainActivityTest {

    /** Opens the shop from the find tab for a new user with the given coins and a delivery address. */
    private static ShopMainActivity shop(String mobile, long coins) throws Exception {
        // The username is "u" plus the mobile from its eighth character on; for an eleven-digit
        // number that is "u" followed by its last four digits.
        MainActivity main = FindStage.findTab(mobile, "u" + mobile.substring(7));
        State.User me = Stage.me();
        // Coins and the address are set on the server's user after login and before the shop
        // opens, so the shop loads them.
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
        // The goods page's URL must carry the user's coin count.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("coinCount=" + coins));
        return shop;
    }

    /**
     * What the goods page does to exchange one of the catalogue's goods: youchong://store/exchange,
     * then the confirm screen with the user's address and its dialog confirmed.
     */
    private static ShopConfirmOrderActivity exchange(ShopMainActivity shop, Catalogue.Goods goods) throws Exception {
        // The goods' fields are put into the command's query as they are, without encoding.
        Stage.navigate((WebView) shop.findViewById(R.id.webView), "youchong://store/exchange?id=" + goods.id
                + "&repertoryCount=" + goods.repertoryCount + "&icon=" + goods.icon + "&name=" + goods.name
                + "&coinCount=" + goods.coinCount + "&accountExchangeLimit=" + goods.accountExchangeLimit);
        final ShopConfirmOrderActivity confirm = Stage.next(shop, ShopConfirmOrderActivity.class);
        // The address view fills once the confirm screen has loaded the user's address, and the
        // confirm button is pressed only after that.
        Stage.until(() -> ((TextView) confirm.findViewById(R.id.address)).length() > 0);
        Stage.click(confirm, R.id.comfrim_button);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog states the goods' price in coins before anything is spent.
        assertEquals("本次兑换将消耗" + goods.coinCount + "个宠币，您是否确认兑换？", dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return confirm;
    }

    /** Exchanges the first goods of the catalogue and returns the screen that confirms it. */
    private static ShopOrderCompleteActivity exchangeFirstGoods(String mobile) throws Exception {
        // 150 coins is enough for the first goods, whereas the refused test shows that 10 is not.
        final ShopConfirmOrderActivity confirm = exchange(shop(mobile, 150), Stage.servers().state.catalogue.goods.get(0));
        // The confirm screen finishes once the exchange succeeds, and the completion screen is the
        // next one started from it.
        Stage.until(() -> confirm.isFinishing());
        return Stage.next(confirm, ShopOrderCompleteActivity.class);
    }

    /** The list of a page of the account's pager, once the pager has made it. */
    private static ListView list(ShopAccountActivity account, Class<? extends Fragment> page) throws Exception {
        // The predicate accepts any fragment of the given class, so the first one found is used.
        return (ListView) Stage.fragment(account, page, f -> true).getView().findViewById(R.id.recycler_view);
    }

    /** The coin account opened from the shop's title bar ("我的宠币"), its task list loaded. */
    private static ShopAccountActivity tasks(String mobile) throws Exception {
        ShopMainActivity shop = shop(mobile, 0);
        Stage.click(shop, R.id.title_bar_right);
        ShopAccountActivity account = Stage.next(shop, ShopAccountActivity.class);
        final ListView tasks = list(account, ScoreTaskFragment.class);
        Stage.until(() -> tasks.getAdapter().getCount() == 1 + Stage.servers().state.catalogue.tasks.size()); // and a header
        return account;
    }

    /** Taps the task of that type in the account's task list. */
    private static void tapTask(ShopAccountActivity account, int taskType) throws Exception {
        // Rows are matched by task type rather than position; the header row is not a
        // ScoreTaskBean, so it never matches.
        Stage.tapRow(list(account, ScoreTaskFragment.class), row -> row instanceof ScoreTaskBean && ((ScoreTaskBean) row).taskType == taskType);
    }

    /** From the exchange's confirmation, "查看兑换": the account on its orders page. */
    private static ShopAccountActivity myExchanges(String mobile) throws Exception {
        ShopOrderCompleteActivity complete = exchangeFirstGoods(mobile);
        Stage.click(complete, R.id.title_bar_right);
        final ShopAccountActivity account = Stage.next(complete, ShopAccountActivity.class);
        final ListView orders = list(account, OrdersFragment.class);
        // The orders page's adapter can still be null when its list is first found, hence the null
        // check.
        Stage.until(() -> orders.getAdapter() != null && orders.getAdapter().getCount() == 3); // header, order, footer
        return account;
    }

    /**
     * Task type 4 is the invite-code task, which opens its own screen.
     */
    private static ShopTaskDetailInvitecodeActivity inviteTask(String mobile) throws Exception {
        ShopAccountActivity account = tasks(mobile);
        tapTask(account, 4);
        return Stage.next(account, ShopTaskDetailInvitecodeActivity.class);
    }

    /**
     * Types the code into the invite-code field and presses send; callers then check the toast or
     * whether the screen finished.
     */
    private static void send(ShopTaskDetailInvitecodeActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.invitecode_edit)).setText(code);
        Stage.click(screen, R.id.invitecode_send);
    }

    @Test
    public void exchangesAGiftForCoins() throws Exception {
        Catalogue.Goods goods = Stage.servers().state.catalogue.goods.get(0);
        // The stock is read first because the exchange changes this same catalogue object.
        int stock = goods.repertoryCount;
        exchangeFirstGoods("13800080001");
        // The catalogue price is taken off the 150 coins given in shop.
        assertEquals(150 - goods.coinCount, Stage.me().coin);
        assertEquals(stock - 1, goods.repertoryCount);
        State.Order order = Stage.servers().state.orders.values().stream().filter(o -> o.uid == Stage.me().uid).findFirst().get();
        // The order's address joins the seeded area and street with no separator.
        assertEquals("北京 北京长安街1号", order.info.address);
        assertEquals(1, order.info.goodsCount);
    }

    @Test
    public void anExchangeForMoreCoinsThanTheUserHasIsRefused() throws Exception {
        ShopMainActivity shop = shop("13800080002", 10);
        // 10 coins is less than the first goods costs, so the server refuses.
        final ShopConfirmOrderActivity confirm = exchange(shop, Stage.servers().state.catalogue.goods.get(0));
        Stage.until(() -> "用户金币不足".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal leaves the coins untouched and the confirm screen open.
        assertEquals(10, Stage.me().coin);
        assertFalse(confirm.isFinishing());
    }

    @Test
    public void showsTasksCoinStatementAndExchanges() throws Exception {
        final ShopAccountActivity account = myExchanges("13800080011");
        ListView orders = list(account, OrdersFragment.class);
        assertEquals("狗狗玩具球", ((ExchangeHistoryBean) orders.getAdapter().getItem(1)).goodsInfo.name);
        // 50 is what remains of 150 after the exchange, and the statement below records it as a
        // change of -100, so both checks rely on the first goods costing 100.
        assertEquals("50", ((TextView) account.findViewById(R.id.score_count)).getText().toString());

        Stage.click(account, R.id.tab_task);
        final ListView tasks = list(account, ScoreTaskFragment.class);
        Stage.until(() -> tasks.getAdapter().getCount() == 1 + Stage.servers().state.catalogue.tasks.size());
        // The first task after the header is the delivery-address task.
        assertEquals("完善收货地址", ((ScoreTaskBean) tasks.getAdapter().getItem(1)).taskName);

        Stage.click(account, R.id.tab_detail);
        final ListView statement = list(account, ScoreStatementFragment.class);
        // More than three rows means at least one statement entry besides the header and the two
        // footers.
        Stage.until(() -> statement.getAdapter().getCount() > 3); // header and two footers
        boolean exchanged = false;
        for (int i = 0; i < statement.getAdapter().getCount(); i++) {
            Object row = statement.getAdapter().getItem(i);
            // Looks for the exchange's entry among all rows; rows that are not entries fail the
            // instanceof check.
            exchanged |= row instanceof UserCoinHistoryBean && ((UserCoinHistoryBean) row).coinCount == -100;
        }
        assertTrue(exchanged);
    }

    @Test
    public void opensAnExchangeOrder() throws Exception {
        ShopAccountActivity account = myExchanges("13800080012");
        ListView orders = list(account, OrdersFragment.class);
        // Position 1 is the order, just below the header.
        orders.performItemClick(null, 1, 0);
        final ShopOrderDetailActivity detail = Stage.next(account, ShopOrderDetailActivity.class);
        Stage.until(() -> ((TextView) detail.findViewById(R.id.order_number)).length() > 0);
        assertEquals("北京 北京长安街1号", ((TextView) detail.findViewById(R.id.address)).getText().toString());
        // A new exchange order has no logistics yet.
        assertEquals("无", ((TextView) detail.findViewById(R.id.logistics)).getText().toString());
        // The count names one item, the single goods exchanged.
        assertEquals("共1件", ((TextView) detail.findViewById(R.id.shop_count)).getText().toString());
        // The name is the receiver from the address seeded in shop.
        assertEquals("张三", ((TextView) detail.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void fillsTheDeliveryAddressForItsCoinsAndTheTaskShowsDone() throws Exception {
        ShopAccountActivity account = tasks("13800080021");
        // the header row above the tasks opens nothing
        list(account, ScoreTaskFragment.class).performItemClick(null, 0, 0);
        // Task type 1 is the delivery-address task.
        tapTask(account, 1);
        final ShopTaskDetailActivity task = Stage.next(account, ShopTaskDetailActivity.class);
        final TextView button = (TextView) task.findViewById(R.id.task_button);
        Stage.until(() -> "马上去完善".equals(button.getText().toString()));
        // The task's description is a web page named after task 1.
        assertTrue(shadowOf((WebView) task.findViewById(R.id.webView)).getLastLoadedUrl().contains("task-1.html"));

        Stage.click(task, R.id.task_button);
        // The address screen is opened from the task button and is filled and saved there, with
        // the city set directly as text.
        FindStage.choose(task, EditReceiveAddressActivity.class, edit -> {
            ((EditText) edit.findViewById(R.id.name_edit)).setText("李四");
            ((EditText) edit.findViewById(R.id.mobile_edit)).setText("13800080021");
            ((EditText) edit.findViewById(R.id.address_edit)).setText("人民路2号");
            ((EditText) edit.findViewById(R.id.zipcode_edit)).setText("200000");
            ((TextView) edit.findViewById(R.id.city_edit)).setText("上海 上海");
            Stage.click(edit, R.id.title_bar_right);
        });
        // Saving the address completes the task and closes its screen.
        assertTrue(task.isFinishing());
        // The reward takes the user from 0 to 20 coins, and the server's address is replaced by
        // the edited one.
        assertEquals(20, Stage.me().coin);
        assertEquals("人民路2号", Stage.me().deliveryAddress.address);

        tapTask(account, 1);
        final ShopTaskDetailActivity again = Stage.next(account, ShopTaskDetailActivity.class);
        // Opening the task again shows it as done for the day.
        Stage.until(() -> "当天任务已完成".equals(((TextView) again.findViewById(R.id.task_button)).getText().toString()));
    }

    @Test
    public void entersAFriendsInviteCodeForCoins() throws Exception {
        State.User friend = Stage.user("13800080031", "secret1", "friend");
        final ShopTaskDetailInvitecodeActivity screen = inviteTask("13800080032");
        // The friend's code comes from the server state created for that user.
        send(screen, friend.inviteCode);
        Stage.until(() -> screen.isFinishing());
        // The code gives 50 coins to the user who enters it, and the server records which code was
        // used.
        assertEquals(50, Stage.me().coin);
        assertEquals(friend.inviteCode, Stage.me().usedInviteCode);
    }

    @Test
    public void refusesAnEmptyAnUnknownAndASecondCode() throws Exception {
        State.User friend = Stage.user("13800080033", "secret1", "friend");
        final ShopTaskDetailInvitecodeActivity screen = inviteTask("13800080034");
        // A blank code is refused at once, so the toast is checked without waiting.
        send(screen, "   ");
        assertEquals("请输入邀请码", ShadowToast.getTextOfLatestToast());

        send(screen, "NOSUCH");
        // An unknown code is refused only after the server answers, so the toast is waited for.
        Stage.until(() -> "邀请码不存在".equals(ShadowToast.getTextOfLatestToast()));

        // Marking the user as having used another code makes even a valid code fail.
        Stage.me().usedInviteCode = Stage.user("13800080035", "secret1", "other").inviteCode;
        send(screen, friend.inviteCode);
        Stage.until(() -> "您已经使用过邀请码".equals(ShadowToast.getTextOfLatestToast()));
        // None of the three attempts closes the screen or gives any coins.
        assertFalse(screen.isFinishing());
        assertEquals(0, Stage.me().coin);
    }
}
