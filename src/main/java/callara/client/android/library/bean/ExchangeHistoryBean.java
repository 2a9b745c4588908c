/*
 * Pairs one order with the goods it was placed for.
 */
package callara.client.android.library.bean;

/** 兑换记录bean */
public class ExchangeHistoryBean {

    public OrderInfoBean orderInfo;

    public GoodsInfoBean goodsInfo;

}
