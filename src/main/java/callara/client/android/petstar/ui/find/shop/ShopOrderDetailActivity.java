/*
 * Shows one shop order, chosen by the orderId extra. initData starts two requests together: the
 * order detail, whose cached and fresh results both go through refreshInfo, and the user's wealth,
 * which is only stored. Both stored results gate the click on the product area, which opens the
 * goods page in a public web view. The two controllers are kept so that finish can cancel them
 * when the screen closes.
 */
package callara.client.android.petstar.ui.find.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.GoodsInfoBean;
import callara.client.android.library.bean.OrderInfoBean;
import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.OrderDetailBean;
import callara.client.android.library.http.bean.UserWealthBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.uilibrary.ClientActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.AndroidUtils;

public class ShopOrderDetailActivity extends ClientActivity {
    private TitleBar mTitleBar;

    private TextView mOrderStatusView, mOrderNumberView, mOrderTimeView, mShopNameView, mNameView, mMobileTimeView, mAddressView, mLogisticsView, mShopCountView, mScoreView;
    private SimpleDraweeView mShopIconView;

    /**
     * Handles of the two requests started in initData, kept so finish can cancel them.
     */
    private Controller mLastGetDetailController, mLastGetWealthController;
    private long mOrderId;

    private OrderDetailBean mOrderDetailBean;
    private UserWealthBean mUserWealthBean;

    public static void launch(Activity activity, long orderId) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ShopOrderDetailActivity.class).putExtra("orderId", orderId));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives -1, and any negative id returns before the layout is set, leaving
        // an empty screen that is not finished.
        mOrderId = getIntent().getLongExtra("orderId", -1);
        if (mOrderId < 0) {
            return;
        }
        setContentView(R.layout.activity_shop_order_detail);
        initTitleBar();
        initView();
        initData();
    }

    @Override
    public void finish() {
        super.finish();
        // The null checks cover the case where onCreate returned early and initData never ran.
        if (mLastGetDetailController != null) {
            mLastGetDetailController.cancelController();
        }
        if (mLastGetWealthController != null) {
            mLastGetWealthController.cancelController();
        }
    }

    private void initData() {
        // A cached result, if one arrives, is shown first and then replaced by the network result.
        // Both also update mOrderDetailBean for the click handler.
        mLastGetDetailController = ShopController.getInstance().getOrderDetail(getLoginAccount(), mOrderId, new Listener<OrderDetailBean>() {
            @Override
            public void onCacheComplete(Controller controller, OrderDetailBean result, Object... otherResults) {
                mOrderDetailBean = result;
                refreshInfo(result);
            }

            @Override
            public void onComplete(Controller controller, OrderDetailBean result, Object... otherResults) {
                mOrderDetailBean = result;
                refreshInfo(result);
            }
        });

        // Wealth is only stored; while it is null the click on the product area does nothing, and
        // a failure shows its detail in a toast.
        mLastGetWealthController = UserController.getInstance().getUserWealth(getLoginAccount(), new Listener<UserWealthBean>() {

            @Override
            public void onComplete(Controller controller, UserWealthBean result, Object... otherResults) {
                mUserWealthBean = result;
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    private void refreshInfo(OrderDetailBean result) {
        // A null result, or one missing either orderInfo or goodsInfo, leaves the views unchanged.
        if (result == null) {
            return;
        }
        OrderInfoBean orderInfo = result.orderInfo;
        GoodsInfoBean goodsInfo = result.goodsInfo;
        if (orderInfo != null && goodsInfo != null) {
            mOrderStatusView.setText(orderInfo.expressStatusName);
            mOrderNumberView.setText(orderInfo.orderNo);
            mOrderTimeView.setText(TimeUtils.timeFormat4(orderInfo.createTime));
            mNameView.setText(orderInfo.receiveUserName);
            mMobileTimeView.setText(orderInfo.tel);
            mAddressView.setText(orderInfo.address);
            // Empty or null express info shows a fixed placeholder instead of a blank field.
            if (TextUtils.isEmpty(orderInfo.expressInfo)) {
                mLogisticsView.setText("无");
            } else {
                mLogisticsView.setText(orderInfo.expressInfo);
            }

            mShopIconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(goodsInfo.icon)));
            mShopNameView.setText(goodsInfo.name);
            // Wraps goodsCount in fixed prefix and suffix text.
            mShopCountView.setText("共" + orderInfo.goodsCount + "件");

            // The total is the per-item coin cost times the item count, both ints: for example,
            // 150 coins times 2 items shows 300.
            mScoreView.setText("" + orderInfo.coinCount * orderInfo.goodsCount);
        }
    }

    private void initView() {
        mOrderStatusView = (TextView) findViewById(R.id.order_status);
        mOrderNumberView = (TextView) findViewById(R.id.order_number);
        mOrderTimeView = (TextView) findViewById(R.id.order_time);
        mNameView = (TextView) findViewById(R.id.name);
        mMobileTimeView = (TextView) findViewById(R.id.mobile);
        mAddressView = (TextView) findViewById(R.id.address);
        mLogisticsView = (TextView) findViewById(R.id.logistics);
        mShopIconView = (SimpleDraweeView) findViewById(R.id.shop_icon);
        mShopNameView = (TextView) findViewById(R.id.shop_name);
        mShopCountView = (TextView) findViewById(R.id.shop_count);
        mScoreView = (TextView) findViewById(R.id.score);

        findViewById(R.id.shop_detail_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores rapid repeat taps, then opens the page only once both the order detail
                // with its goods and the wealth result are loaded.
                if (AndroidUtils.isFastDoubleClick()) {
                    return;
                }
                if (mOrderDetailBean == null || mOrderDetailBean.goodsInfo == null) {
                    return;
                }
                if (mUserWealthBean == null) {
                    return;
                }
                // goodsInfo is null-checked above, as in refreshInfo.
                String url = WebUrlConfig.getShopDetailUrlNoExchange(mOrderDetailBean.goodsInfo.id + "");
                PublicWebViewActivity.launch(getActivity(), url, "商品介绍");
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("订单详情");

        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
