/*
 * Shows the signed-in account's profile (avatar, nickname, uid, level, gender, signature and city)
 * and opens an editor screen for each row. Values are read from getLoginAccount() in
 * refreshAccountInfo, and the city row is resolved into a ClientLocation by refreshCityView. Rows
 * for avatar upload and delivery address run an async Controller. That Controller is stored in
 * mLastController and paired with a progress dialog in mMaterialDialog, and dismissing the dialog
 * cancels the request. The activity registers on the common event bus in onCreate and unregisters
 * in onDestroy, so an AccountInfoChangeEvent posted while the screen exists re-reads the account.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.CityBean;
import callara.client.android.library.bean.DeliveryAddressBean;
import callara.client.android.library.bean.ProvinceBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.UploadController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AccountInfoChangeEvent;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.publicview.LevelView;
import callara.client.android.petstar.ui.qrcode.QRcodeActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.ScreenUtils;

/**
 * 个人信息
 * 
 *
 */
public class AccountInfoActivity extends PetstarActivity {

    /**
     * Request code passed to EditLocationActivity; onActivityResult only accepts a city result
     * that comes back with this code.
     */
    private static final int REQUEST_CODE_CHOICE_CITY = 0x3001;

    private TitleBar mTitleBar;

    private View mIconLayout;
    private SimpleDraweeView mIconImageView;
    private View mNickNameLayout;
    private TextView mNickNameView;
    private TextView mUidView;
    private LevelView mLevelView;
    private View mGenderLayout;
    private TextView mGenderView;
    private View mLocationLayout;

    private View mSignLayout;
    private TextView mSignView;
    private View mReceiveAddressLayout;
    private View mQrCodeLayout;

    private TextView mLocationView;

    /**
     * The request currently in flight, either the delivery-address load or the avatar upload; the
     * dialog dismiss listeners cancel it and reset it to null.
     */
    private Controller mLastController;
    /**
     * Progress dialog for the request in mLastController, shared by both request flows.
     */
    private MaterialDialog mMaterialDialog;

    /**
     * Province and city currently shown, built from the account's city id or taken from the
     * EditLocationActivity result; it is also passed back to that editor as the preselected value.
     */
    private ClientLocation mCurrentLocation;


    /**
     * A null activity is ignored, so the screen is not opened.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, AccountInfoActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_info);

        mIconImageView = (SimpleDraweeView) findViewById(R.id.icon);
        mNickNameView = (TextView) findViewById(R.id.nickname);
        mUidView = (TextView) findViewById(R.id.uid);
        mLevelView = (LevelView) findViewById(R.id.level);
        mGenderView = (TextView) findViewById(R.id.gender);
        mLocationView = (TextView) findViewById(R.id.location);
        mSignView = (TextView) findViewById(R.id.sign);
        // Caps the signature text at the screen width less the ScreenUtils conversion of 120 dp,
        // so a long signature cannot push past the row.
        mSignView.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 120.0f));
        initTitleBar();

        mIconLayout = findViewById(R.id.icon_layout);
        mNickNameLayout = findViewById(R.id.name_layout);
        mGenderLayout = findViewById(R.id.gender_layout);
        mSignLayout = findViewById(R.id.sign_layout);
        mReceiveAddressLayout = findViewById(R.id.address_layout);
        mLocationLayout = findViewById(R.id.city_layout);
        mQrCodeLayout = findViewById(R.id.qrcode_layout);

        findViewById(R.id.level_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Account account = getLoginAccount();
                // The two activity counters are turned into strings by concatenation before they
                // are placed in the level page URL.
                String url = WebUrlConfig.getLevelUrl(account.getAvatar(), account.getNickName(), account.getActiveDay() + "", account.getTodayActive() + "");
                PublicWebViewActivity.launch(getActivity(), url, "我的等级");
            }
        });

        mIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarActionMenu();
                EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "PI_headchange"));
            }
        });
        mNickNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditNickNameActivity.launch(getActivity());
            }
        });

        mGenderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditGenderActivity.launch(getActivity());
            }
        });

        mSignLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditSignActivity.launch(getActivity());
            }
        });

        mReceiveAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "PI_Addchange"));
                // A second tap cancels any request still running before it starts a new one, so
                // only one address load is tracked at a time.
                if (mLastController != null) {
                    mLastController.cancelController();
                }
                mLastController = UserController.getInstance().getDeliveryAddress(getLoginAccount(), new Listener<DeliveryAddressBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        // Closes a dialog left from an earlier attempt before it builds a new one,
                        // so the field does not lose track of a dialog that is still showing.
                        if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
                            mMaterialDialog.dismiss();
                        }
                        mMaterialDialog = new MaterialDialog.Builder(getContext())
                                .content("加载收货地址...")
                                .progress(true, 0)
                                .dismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (mLastController != null) {
                                            mLastController.cancelController();
                                            mLastController = null;
                                        }
                                    }
                                })
                                .show();
                    }

                    @Override
                    public void onComplete(Controller controller, DeliveryAddressBean result, Object... otherResults) {
                        if (mMaterialDialog != null) {
                            mMaterialDialog.dismiss();
                        }
                        // The loaded address is handed to the editor; this screen keeps no copy of
                        // it.
                        EditReceiveAddressActivity.launch(getActivity(), result);
                    }

                    @Override
                    public void onFail(Controller controller, ClientException error) {
                        if (mMaterialDialog != null) {
                            mMaterialDialog.dismiss();
                        }
                        ToastUtils.show(AccountInfoActivity.this, "加载收货地址失败");
                    }
                });

            }
        });
        mLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditLocationActivity.launch(getActivity(), mCurrentLocation, REQUEST_CODE_CHOICE_CITY);
            }
        });

        mQrCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "PI_QRcode"));
                QRcodeActivity.launch(getActivity());
            }
        });

        mIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowImagesActivity.launch(getActivity(), getLoginAccount().getAvatar());
            }
        });

        // refreshCityView runs after refreshAccountInfo, so the "province city" text it writes
        // replaces the city-only name set there.
        refreshAccountInfo();
        refreshCityView();

        // Registration comes last, once every view field is assigned, because onEventMainThread
        // touches those views.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, for example after an editor screen closes, so no
        // soft keyboard stays on this screen.
        KeyBoardUtils.hideSoftInput(this);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("个人信息");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Re-reads every field from the login account each time; nothing is cached between calls.
     */
    private void refreshAccountInfo() {
        Account account = getLoginAccount();
        mIconImageView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(account.getAvatar())));
        mNickNameView.setText(account.getNickName());
        mUidView.setText(String.valueOf(account.getUid()));
        mLevelView.setLevel(account.getLevel());
        // Any account that is not a boy shows the female label; there is no third value.
        mGenderView.setText(account.isBoy() ? "男" : "女");
        // An empty or null signature shows the "not filled in" placeholder.
        if (TextUtils.isEmpty(account.getSignText())) {
            mSignView.setText("未填写");
        } else {
            mSignView.setText(account.getSignText());
        }
        // A city id of 0 or less leaves the location text unchanged.
        if (account.getCityId() > 0) {
            mLocationView.setText(account.getCityName());
        }

    }

    /**
     * Builds mCurrentLocation only once, from the account's city id, using synchronous lookups. If
     * the city is unknown, mCurrentLocation stays null and the label is left alone.
     */
    private void refreshCityView() {
        if (mCurrentLocation == null) {
            CityBean city = BusinessControllers.getInstance().getCityByIdSync(getLoginAccount().getCityId());
            if (city != null) {
                ProvinceBean province = BusinessControllers.getInstance().getProvinceByCityIdSync(city.cityID);
                ClientLocation location = new ClientLocation();
                // If no province is found for the city, only the city fields are set and
                // provinceName stays at its default.
                if (province != null) {
                    location.provinceName = province.provinceName;
                    location.provinceId = province.provinceID;
                    location.provincePosition = BusinessControllers.getInstance().getProvincePositionByNameSync(location.provinceName);
                }
                if (city != null) {
                    location.cityName = city.name;
                    location.cityId = city.cityID;
                    location.cityPosition = BusinessControllers.getInstance().getCityPositionByNameSync(location.cityName);
                }
                mCurrentLocation = location;
            }
        }
        if (mCurrentLocation != null) {
            // Province and city names are joined with one space.
            mLocationView.setText(mCurrentLocation.provinceName + " " + mCurrentLocation.cityName);
        }
    }

    /**
     * Event-bus callback, delivered on the main thread for each AccountInfoChangeEvent posted
     * while the activity is registered.
     */
    public void onEventMainThread(AccountInfoChangeEvent event) {
        refreshAccountInfo();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOICE_CITY && resultCode == RESULT_OK) {
            // Replaces the location with the one the editor returned, so reopening the editor
            // preselects the new choice.
            mCurrentLocation = (ClientLocation) data.getSerializableExtra("clientLocation");
            // The city change is sent with a null listener, so this screen gets no success or
            // failure callback.
            UserController.getInstance().updateCity(getLoginAccount(), mCurrentLocation.cityId, null);
        }
    }

    @Override
    protected void onChoiceImage(final Uri photoUri) {
        if (photoUri != null) {
            // The file is uploaded from the Uri's path, so the Uri must point to a local file.
            mLastController = UploadController.getInstance().uploadFile(getLoginAccount(), 1, photoUri.getPath(), new Listener<String>() {
                @Override
                public void onStart(Controller controller) {
                    mMaterialDialog = new MaterialDialog.Builder(getContext())
                            .content("正在上传...")
                            .progress(true, 0)
                            .dismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (mLastController != null) {
                                        mLastController.cancelController();
                                        mLastController = null;
                                    }
                                }
                            })
                            .show();
                }

                @Override
                public void onComplete(Controller controller, String result, Object... otherResults) {
                    if (mMaterialDialog != null) {
                        mMaterialDialog.dismiss();
                    }
                    // Saves the new avatar using both the local path and the string the upload
                    // returned; the listener is null, so the result of the save is not handled
                    // here.
                    UserController.getInstance().updateAvatar(getLoginAccount(), photoUri.getPath(), result, null);
                }

                @Override
                public void onFail(Controller controller, ClientException error) {
                    ToastUtils.show(getContext(), "上传失败");
                    if (mMaterialDialog != null) {
                        mMaterialDialog.dismiss();
                    }
                }
            });
        }
    }
}
