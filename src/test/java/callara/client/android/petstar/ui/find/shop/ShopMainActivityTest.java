package callara.client.android.petstar.ui.find.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.find.FindStage;
import callara.client.android.standin.Catalogue;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopMainActivityTest {

    @Test
    public void exchangesAGiftForCoins() throws Exception {
        Catalogue.Goods goods = Stage.servers().state.catalogue.goods.get(0);
        int stock = goods.repertoryCount;
        ShopStage.exchangeFirstGoods("13800080001");
        assertEquals(150 - goods.coinCount, FindStage.me().coin);
        assertEquals(stock - 1, goods.repertoryCount);
        for (State.Order order : Stage.servers().state.orders.values()) {
            if (order.uid == FindStage.me().uid) {
                assertEquals("北京 北京长安街1号", order.info.address);
                assertEquals(1, order.info.goodsCount);
            }
        }
    }

    @Test
    public void anExchangeForMoreCoinsThanTheUserHasIsRefused() throws Exception {
        ShopMainActivity shop = ShopStage.shop("13800080002", 10);
        final ShopConfirmOrderActivity confirm = ShopStage.exchange(shop, Stage.servers().state.catalogue.goods.get(0));
        Stage.until(() -> "用户金币不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, FindStage.me().coin);
        assertFalse(confirm.isFinishing());
    }
}
