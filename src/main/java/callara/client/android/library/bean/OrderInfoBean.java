/*
 * One exchange order with delivery and express details; with coinCount 50 and goodsCount 3, the
 * order comes to 150 coins in all.
 */
package callara.client.android.library.bean;

/** 订单bean */
public class OrderInfoBean {

    public long orderId;

    public String orderNo;

    public long createTime;

    public String receiveUserName;

    public String tel;

    public String address;

    public String expressInfo;

    public int expressStatus;

    public String expressStatusName;

    public int goodsCount;

    /** 单件所需金币 */
    public int coinCount;

}
