/*
 * Runs the order-confirmation screen for exchanging a shop item for coins. The caller passes the
 * item id, stock, icon, name, per-unit coin cost and per-account limit as intent extras, and
 * onCreate reads them, wires the views and fetches the user's saved delivery address. A quantity
 * stepper changes mCount, and reloadDate redraws the total cost after each change. The address
 * comes from that fetch or from the edit-address screen's result, and refreshAddress renders it.
 * Confirming shows a cost dialog, then submitOrder sends the order, opens the completion screen,
 * closes ShopMainActivity and finishes this one.
 */
package callara.client.android.petstar.ui.find.shop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.DeliveryAddressBean;
import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.me.EditReceiveAddressActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.ActivitiesHelper;

public class ShopConfirmOrderActivity extends PetstarActivity {

    /**
     * Intent extra keys shared by launch and onCreate; ICON and NAME are public, so other classes
     * can read or write the same extras.
     */
    private static final String ID = "id";
    private static final String REPERTORY_COUNT = "repertoryCount";
    private static final String COINCOUNT = "coinCount";
    private static final String ACCOUNT_EXCHANGE_LIMIT = "accountExchangeLimit";
    public static final String ICON = "icon";
    public static final String NAME = "name";

    private TitleBar mTitleBar;

    private RelativeLayout mClickAddressView;

    private TextView mAddressView;

    private TextView mNameView;

    private TextView mNameNoAddressView;

    private ImageView mAddressIconView;

    private SimpleDraweeView mIconView;

    private TextView mShopNameView;

    private TextView mScoreView;

    private TextView mCountView;

    private TextView mDescribeView;

    private ImageView mDownView;

    private ImageView mAddView;

    private RelativeLayout mClickAddView;

    private RelativeLayout mClickDownView;

    private ImageView mIconPointView;

    private TextView mComfrimButtonView;

    private int mId;

    private int mRepertoryCount;

    private int mCoinCount;

    private int mAccountExchangeLimit;

    private String mIcon;

    private String mName;

    /**
     * Quantity being ordered; it starts at 1 and the stepper never lowers it below 1.
     */
    private int mCount = 1;

    private String mAddress;

    /**
     * Stays null until the address fetch returns a non-empty area and address, or until the edit
     * screen returns a result; submitOrder refuses to send while it is null.
     */
    private DeliveryAddressBean mDeliveryAddressBean;

    /**
     * One progress dialog shared by the address load and the submit; each onStart dismisses any
     * showing instance before replacing it.
     */
    private MaterialDialog mMaterialDialog;

    private static final int REQUEST_CODE_EDIT_ADDRESS = 1309;

    /**
     * Does nothing when from is null; every value travels as an extra keyed by the constants
     * above.
     */
    public static void launch(Activity from, int id ,int repertoryCount ,String icon,String name,int coinCount,int accountExchangeLimit) {
        if (from != null) {
            Intent intent = new Intent(from, ShopConfirmOrderActivity.class);
            intent.putExtra(ID, id);
            intent.putExtra(REPERTORY_COUNT, repertoryCount);
            intent.putExtra(ICON,icon);
            intent.putExtra(NAME,name);
            intent.putExtra(COINCOUNT, coinCount);
            intent.putExtra(ACCOUNT_EXCHANGE_LIMIT,accountExchangeLimit);
            from.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop_confirm_order);

        Intent intent = getIntent();
        // A missing id reads as -1, which skips all setup below, so only the inflated layout is
        // shown.
        mId = intent.getIntExtra(ID, -1);
        mRepertoryCount = intent.getIntExtra(REPERTORY_COUNT, -1);
        mCoinCount = intent.getIntExtra(COINCOUNT, -1);
        mAccountExchangeLimit = intent.getIntExtra(ACCOUNT_EXCHANGE_LIMIT,-1);
        mName = intent.getStringExtra(NAME);
        mIcon = intent.getStringExtra(ICON);
        if (mId != -1) {
            initTitleBar();
            // initView must run before initData, because initData attaches listeners to and fills
            // the views that initView looks up.
            initView();
            initData();
            UserController.getInstance().getDeliveryAddress(getLoginAccount(), new Listener<DeliveryAddressBean>() {
                @Override
                public void onStart(Controller controller) {
                    if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
                        mMaterialDialog.dismiss();
                    }
                    // The address-loading dialog is made non-cancelable, so the user waits for
                    // onComplete or onFail to dismiss it.
                    mMaterialDialog = new MaterialDialog
                            .Builder(getContext())
                            .cancelable(false)
                            .content("加载收货地址...")
                            .progress(true, 0)
                            .show();
                }

                @Override
                public void onComplete(Controller controller, DeliveryAddressBean result, Object... otherResults) {
                    if (mMaterialDialog != null) {
                        mMaterialDialog.dismiss();
                    }
                    // A result missing its area or address is ignored, so the no-address
                    // placeholder stays and submitOrder keeps refusing.
                    if (result != null && !TextUtils.isEmpty(result.area) && !TextUtils.isEmpty(result.address)) {
                        mDeliveryAddressBean = result;
                        refreshAddress();
                    }
                }

                @Override
                public void onFail(Controller controller, ClientException error) {
                    if (mMaterialDialog != null) {
                        mMaterialDialog.dismiss();
                    }
                    ToastUtils.show(ShopConfirmOrderActivity.this, error.getDetail());
                }
            });
        }
    }

    /**
     * Shows the total as mCoinCount * mCount, e.g. 50 coins per item times 3 items gives 150. Only
     * the positive button goes on to submitOrder; the negative button just closes the dialog.
     */
    private void showDialog(){
        new MaterialDialog.Builder(this)
                .content("本次兑换将消耗" + (mCoinCount * mCount) + "个宠币，您是否确认兑换？")
                .positiveText("确定")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        submitOrder();
                    }

                }).show();

    }

    /**
     * Handle of the in-flight submit request, kept so it can be cancelled.
     */
    private Controller mLastController;

    private void submitOrder() {
        if (mDeliveryAddressBean == null) {
            ToastUtils.show(this, "请完善收货地址");
        } else {
            // Cancels any earlier submit, so at most one order request is live from this screen.
            if (mLastController != null) {
                mLastController.cancelController();
            }
            // The address is sent as area and address joined with no separator, alongside name,
            // mobile and post from the same bean.
            mLastController = ShopController.getInstance().submitOrder(getLoginAccount(), mId, mCount, mDeliveryAddressBean.name, mDeliveryAddressBean.mobile, mDeliveryAddressBean.area + mDeliveryAddressBean.address, mDeliveryAddressBean.post, new Listener<Boolean>() {
                @Override
                public void onStart(Controller controller) {
                    if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
                        mMaterialDialog.dismiss();
                    }
                    // This dialog is not set non-cancelable, and any dismissal, whether by the
                    // user or by the later onComplete or onFail, cancels mLastController and
                    // clears it.
                    mMaterialDialog = new MaterialDialog
                            .Builder(getContext())
                            .dismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (mLastController != null) {
                                        mLastController.cancelController();
                                        mLastController = null;
                                    }
                                }
                            })
                            .content("提交订单中...")
                            .progress(true, 0)
                            .show();
                }

                @Override
                public void onComplete(Controller controller, Boolean result, Object... otherResults) {
                    super.onComplete(controller, result, otherResults);
                    if (mMaterialDialog != null) {
                        mMaterialDialog.dismiss();
                    }
                    // Runs whatever the Boolean result is: it launches the completion screen with
                    // this item's icon and name, then closes ShopMainActivity and this activity.
                    ShopOrderCompleteActivity.launch(ShopConfirmOrderActivity.this, mIcon, mName);
                    ActivitiesHelper.getInstance().closeTarget(ShopMainActivity.class);
                    finish();
                }

                @Override
                public void onFail(Controller controller, ClientException error) {
                    super.onFail(controller, error);
                    if (mMaterialDialog != null) {
                        mMaterialDialog.dismiss();
                    }
                    ToastUtils.show(ShopConfirmOrderActivity.this, error.getDetail());
                }
            });
        }
    }

    private void initData() {
        mComfrimButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
        mClickAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditReceiveAddressActivity.launchForResult(ShopConfirmOrderActivity.this, REQUEST_CODE_EDIT_ADDRESS, mDeliveryAddressBean);
            }
        });
        // The item image is loaded through the S100 URL that ImageDisplayer derives from the icon
        // string.
        mIconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(mIcon)));
        mShopNameView.setText(mName);
        reloadDate();
        // When the starting count of 1 already equals the stock or a positive account limit, the
        // add image is set to add_icon and no add listener is attached, so the add button does
        // nothing for the life of the screen.
        if (mCount == mRepertoryCount || mAccountExchangeLimit > 0 && mCount == mAccountExchangeLimit) {
            mAddView.setBackgroundResource(R.drawable.add_icon);
        } else {
            mClickAddView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Raises the count only while it is below both the stock and, when positive,
                    // the account limit. For example, with stock 5 and limit 3, taps take it
                    // 1→2→3, and at 3 the check fails.
                    if (mCount < mRepertoryCount && (mAccountExchangeLimit <= 0 || mCount < mAccountExchangeLimit)) {
                        mCount++;
                        reloadDate();
                        // Reaching the cap switches the add image to add_icon; any count above 1
                        // switches the down image to down_icon_clicked.
                        if (mCount == mRepertoryCount || mAccountExchangeLimit >= 0 && mCount == mAccountExchangeLimit) {
                            mAddView.setBackgroundResource(R.drawable.add_icon);
                        }
                        if (mCount > 1) {
                            mDownView.setBackgroundResource(R.drawable.down_icon_clicked);
                        }
                    }
                }
            });
        }

        mClickDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count never drops below 1. Returning to 1 restores down_icon, and being
                // under the cap again restores add_icon_clicked.
                if (mCount > 1) {
                    mCount--;
                    reloadDate();
                    if (mCount == 1) {
                        mDownView.setBackgroundResource(R.drawable.down_icon);
                    }
                    if (mCount < mRepertoryCount && (mAccountExchangeLimit <= 0 || mCount < mAccountExchangeLimit)) {
                        mAddView.setBackgroundResource(R.drawable.add_icon_clicked);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_EDIT_ADDRESS:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    mDeliveryAddressBean = (DeliveryAddressBean) data.getSerializableExtra("data");
                    refreshAddress();
                }
                break;
        }

    }

    /**
     * If the bean is null or its area or address is empty, no view changes, so whatever was shown
     * before stays. Otherwise the placeholder is hidden and the address views are shown. A mobile
     * longer than 7 characters keeps its first 3 and last 4, e.g. "12345678901" becomes
     * "123****8901", joined to the name by two spaces; a shorter one is shown whole after one
     * space.
     */
    private void refreshAddress() {
        if (mDeliveryAddressBean != null && !TextUtils.isEmpty(mDeliveryAddressBean.area) && !TextUtils.isEmpty(mDeliveryAddressBean.address)) {
            mNameNoAddressView.setVisibility(View.INVISIBLE);
            mAddressIconView.setVisibility(View.VISIBLE);
            mNameView.setVisibility(View.VISIBLE);
            mAddressView.setVisibility(View.VISIBLE);
            mAddress = mDeliveryAddressBean.area + mDeliveryAddressBean.address;
            mAddressView.setText(mAddress);
            String mobile = mDeliveryAddressBean.mobile;
            if (mobile.length() > 7) {
                String moblieStart = mobile.substring(0, 3);
                String moblieEnd = mobile.substring(mobile.length() - 4, mobile.length());
                StringBuilder sb = new StringBuilder();
                sb.append(mDeliveryAddressBean.name).append("  ").append(moblieStart).append("****").append(moblieEnd);
                mNameView.setText(sb.toString());
            } else {
                mNameView.setText(mDeliveryAddressBean.name + " " + mDeliveryAddressBean.mobile);
            }
        }
    }

    private void initView() {
        mClickAddressView = (RelativeLayout) findViewById(R.id.rl_address);
        mAddressView = (TextView) findViewById(R.id.address);
        mNameView = (TextView) findViewById(R.id.name);
        mNameNoAddressView = (TextView) findViewById(R.id.name_no_address);
        mAddressIconView = (ImageView) findViewById(R.id.address_icon);
        mIconView = (SimpleDraweeView) findViewById(R.id.shop_icon);
        mShopNameView = (TextView) findViewById(R.id.shop_name);
        mScoreView = (TextView) findViewById(R.id.score);
        mCountView = (TextView) findViewById(R.id.count);
        mDescribeView = (TextView) findViewById(R.id.confrim_order_describe);
        mAddView = (ImageView) findViewById(R.id.add_icon);
        mDownView = (ImageView) findViewById(R.id.down_icon);
        mClickAddView = (RelativeLayout) findViewById(R.id.rl_add_icon);
        mClickDownView = (RelativeLayout) findViewById(R.id.rl_down_icon);
        mIconPointView = (ImageView) findViewById(R.id.icon_point);
        mComfrimButtonView = (TextView) findViewById(R.id.comfrim_button);
    }

    /**
     * Writes the total (mCoinCount * mCount) to the score view, the count to the count view, and
     * the total again into the description, which is passed through Html.fromHtml.
     */
    private void reloadDate() {
        StringBuilder sb = new StringBuilder();
        mScoreView.setText("" + mCoinCount * mCount);
        mCountView.setText("" + mCount);
        sb.append("一共需要").append(mCoinCount * mCount).append("个宠币，请确认收货信息无误。确认后系统会确认订单信息，您可以到“我的兑换”查看订单详情。");
        mDescribeView.setText(Html.fromHtml(sb.toString()));
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("确认订单");
        // The back arrow only finishes this screen; no order is sent.
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }

        });
    }
}
