package callara.client.android.petstar.ui.find.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.bean.ExchangeHistoryBean;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.library.bean.UserCoinHistoryBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.find.FindStage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopAccountActivityTest {

    /** From the exchange's confirmation, "查看兑换": the account on its orders page. */
    private static ShopAccountActivity myExchanges(String mobile) throws Exception {
        ShopOrderCompleteActivity complete = ShopStage.exchangeFirstGoods(mobile);
        Stage.click(complete, R.id.title_bar_right);
        final ShopAccountActivity account = Stage.next(complete, ShopAccountActivity.class);
        final ListView orders = ShopStage.list(account, OrdersFragment.class);
        Stage.until(() -> orders.getAdapter() != null && orders.getAdapter().getCount() == 3); // header, order, footer
        return account;
    }

    @Test
    public void showsTasksCoinStatementAndExchanges() throws Exception {
        final ShopAccountActivity account = myExchanges("13800080011");
        ListView orders = ShopStage.list(account, OrdersFragment.class);
        assertEquals("狗狗玩具球", ((ExchangeHistoryBean) orders.getAdapter().getItem(1)).goodsInfo.name);
        assertEquals("50", ((TextView) account.findViewById(R.id.score_count)).getText().toString());

        Stage.click(account, R.id.tab_task);
        final ListView tasks = ShopStage.list(account, ScoreTaskFragment.class);
        Stage.until(() -> tasks.getAdapter().getCount() == 1 + Stage.servers().state.catalogue.tasks.size());
        assertEquals("完善收货地址", ((ScoreTaskBean) tasks.getAdapter().getItem(1)).taskName);

        Stage.click(account, R.id.tab_detail);
        final ListView statement = ShopStage.list(account, ScoreStatementFragment.class);
        Stage.until(() -> statement.getAdapter().getCount() > 3); // header and two footers
        boolean exchanged = false;
        for (int i = 0; i < statement.getAdapter().getCount(); i++) {
            Object row = statement.getAdapter().getItem(i);
            exchanged |= row instanceof UserCoinHistoryBean && ((UserCoinHistoryBean) row).coinCount == -100;
        }
        assertTrue(exchanged);
    }

    @Test
    public void opensAnExchangeOrder() throws Exception {
        ShopAccountActivity account = myExchanges("13800080012");
        ListView orders = ShopStage.list(account, OrdersFragment.class);
        orders.performItemClick(null, 1, 0);
        final ShopOrderDetailActivity detail = Stage.next(account, ShopOrderDetailActivity.class);
        Stage.until(() -> ((TextView) detail.findViewById(R.id.order_number)).length() > 0);
        assertEquals("北京 北京长安街1号", ((TextView) detail.findViewById(R.id.address)).getText().toString());
        assertEquals("无", ((TextView) detail.findViewById(R.id.logistics)).getText().toString());
        assertEquals("共1件", ((TextView) detail.findViewById(R.id.shop_count)).getText().toString());
        assertEquals("张三", ((TextView) detail.findViewById(R.id.name)).getText().toString());
    }
}
