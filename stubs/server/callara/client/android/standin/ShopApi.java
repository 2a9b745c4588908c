package callara.client.android.standin;

import callara.client.android.library.bean.ExchangeHistoryBean;
import callara.client.android.library.bean.GoodsInfoBean;
import callara.client.android.library.bean.OrderInfoBean;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.library.bean.UserCoinHistoryBean;
import callara.client.android.library.http.bean.GetExchangeHistorysBean;
import callara.client.android.library.http.bean.GetScoreTaskListBean;
import callara.client.android.library.http.bean.GetUserCoinHistoryListBean;
import callara.client.android.library.http.bean.OrderDetailBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in API paths of coins (tests and the start class): /score/* — tasks and their coins (State.finishTask),
 * the coin history, invite codes, and exchanging coins for the catalogue's goods.
 */
public class ShopApi {

    public static final int INVITE_CODE_MISSING = 4111;
    public static final int INVITE_CODE_USED = 4112;
    public static final int GOODS_MISSING = 6500;
    public static final int OUT_OF_STOCK = 6501;
    public static final int NOT_ENOUGH_COINS = 6502;
    public static final int EXCHANGE_FAILED = 6504;
    public static final int EXCHANGE_LIMIT = 6505;

    private ShopApi() {
    }

    static void register(ApiServer server) {
        final State state = server.state;

        server.on("/score/userTaskList", call -> {
            State.User user = call.user();
            GetScoreTaskListBean bean = new GetScoreTaskListBean();
            bean.tasks = new ArrayList<ScoreTaskBean>();
            for (ScoreTaskBean task : state.catalogue.tasks) {
                ScoreTaskBean item = state.gson.fromJson(state.gson.toJson(task), ScoreTaskBean.class);
                item.finishCount = Math.min(state.taskCount(user, task.taskType), task.limit);
                bean.tasks.add(item);
            }
            return bean;
        });

        server.on("/score/userCoinHistoryList", call -> {
            State.User user = call.user();
            List<UserCoinHistoryBean> all = state.coinHistory.containsKey(user.uid)
                    ? new ArrayList<UserCoinHistoryBean>(state.coinHistory.get(user.uid)) : new ArrayList<UserCoinHistoryBean>();
            Collections.reverse(all);
            GetUserCoinHistoryListBean bean = new GetUserCoinHistoryListBean();
            bean.coinHistoryList = Pages.byTime(all, item -> item.date, call.getLong("time"), call.pageSize());
            bean.count = all.size();
            bean.time = Pages.next(bean.coinHistoryList, item -> item.date, call.getLong("time"));
            return bean;
        });

        server.on("/score/useInviteCode", call -> {
            State.User user = call.user();
            String code = call.string("inviteCode");
            State.User inviter = code == null ? null : state.userByInviteCode(code.trim());
            if (inviter == null || inviter == user) {
                throw new ApiError(INVITE_CODE_MISSING, "邀请码不存在");
            }
            if (user.usedInviteCode != null) {
                throw new ApiError(INVITE_CODE_USED, "已经填写过邀请码");
            }
            user.usedInviteCode = inviter.inviteCode;
            state.finishTask(user, 4);
            return null;
        });

        server.on("/score/submitOrder", call -> {
            State.User user = call.user();
            Catalogue.Goods goods = goods(state, call.getLong("goodsId"));
            int count = call.getInt("count");
            if (count <= 0) {
                throw new ApiError(EXCHANGE_FAILED, "兑换失败");
            }
            if (goods.repertoryCount < count) {
                throw new ApiError(OUT_OF_STOCK, "库存不足");
            }
            int exchanged = 0;
            for (State.Order order : state.orders.values()) {
                if (order.uid == user.uid && order.goodsId == goods.id) {
                    exchanged += order.info.goodsCount;
                }
            }
            if (goods.accountExchangeLimit > 0 && exchanged + count > goods.accountExchangeLimit) {
                throw new ApiError(EXCHANGE_LIMIT, "超过兑换上限");
            }
            if (user.coin < (long) goods.coinCount * count) {
                throw new ApiError(NOT_ENOUGH_COINS, "猫币不足");
            }
            State.Order order = new State.Order();
            order.uid = user.uid;
            order.goodsId = goods.id;
            order.info = new OrderInfoBean();
            order.info.orderId = state.nextId();
            order.info.createTime = state.now();
            order.info.orderNo = String.format("%tY%<tm%<td%06d", order.info.createTime, order.info.orderId);
            order.info.receiveUserName = call.string("receiveUserName");
            order.info.tel = call.string("tel");
            order.info.address = call.string("address");
            order.info.expressInfo = "";
            order.info.expressStatus = 1;
            order.info.expressStatusName = "待发货";
            order.info.goodsCount = count;
            order.info.coinCount = goods.coinCount;
            state.orders.put(order.info.orderId, order);
            goods.repertoryCount -= count;
            state.addCoins(user, 0, "兑换" + goods.name, -goods.coinCount * count, goods.icon);
            return null;
        });

        server.on("/score/exchangeHistoryList", call -> {
            State.User user = call.user();
            List<ExchangeHistoryBean> all = new ArrayList<ExchangeHistoryBean>();
            for (State.Order order : state.orders.values()) {
                if (order.uid == user.uid) {
                    ExchangeHistoryBean item = new ExchangeHistoryBean();
                    item.orderInfo = order.info;
                    item.goodsInfo = goodsInfo(goods(state, order.goodsId));
                    all.add(0, item);
                }
            }
            GetExchangeHistorysBean bean = new GetExchangeHistorysBean();
            bean.historyList = Pages.byTime(all, item -> item.orderInfo.createTime, call.getLong("time"), call.pageSize());
            bean.count = all.size();
            bean.time = Pages.next(bean.historyList, item -> item.orderInfo.createTime, call.getLong("time"));
            return bean;
        });

        server.on("/score/orderDetail", call -> {
            State.User user = call.user();
            State.Order order = state.orders.get(call.getLong("orderId"));
            if (order == null || order.uid != user.uid) {
                throw new ApiError(ApiError.SERVER_ERROR, "订单不存在");
            }
            OrderDetailBean bean = new OrderDetailBean();
            bean.orderInfo = order.info;
            bean.goodsInfo = goodsInfo(goods(state, order.goodsId));
            return bean;
        });
    }

    private static Catalogue.Goods goods(State state, long goodsId) throws ApiError {
        for (Catalogue.Goods goods : state.catalogue.goods) {
            if (goods.id == goodsId) {
                return goods;
            }
        }
        throw new ApiError(GOODS_MISSING, "商品不存在");
    }

    private static GoodsInfoBean goodsInfo(Catalogue.Goods goods) {
        GoodsInfoBean bean = new GoodsInfoBean();
        bean.id = goods.id;
        bean.name = goods.name;
        bean.icon = goods.icon;
        return bean;
    }
}
