/*
 * Edits the user's delivery address: recipient name, mobile number, street address, postal code
 * and a province/city area. onCreate binds the views, wires the city picker and the title bar, and
 * fills the form from any address passed in the launching intent, keeping a snapshot of those
 * values. The save button validates the fields and sends them through UserController; on success
 * the entered values go back to the caller as the activity result and the screen closes. Leaving
 * by the back arrow or the back key compares the form with the snapshot and asks for confirmation
 * only when something changed.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.DeliveryAddressBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.ChoiceCityWindow;
import callara.client.android.petstar.ui.publicview.MobileTextWatcher;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.ValidationUtils;

public class EditReceiveAddressActivity extends PetstarActivity {

    /**
     * Address read from the "address" intent extra; null when started by launchCompleteTask, and
     * then the form starts empty.
     */
    private DeliveryAddressBean mDeliveryAddressBean;
    private TitleBar mTitleBar;
    private EditText mNameEditView;
    private EditText mPhoneEditView;
    private EditText mAddrEditView;
    private EditText mZipCodeEditView;
    private TextView mCityView;
    /**
     * Created on the first tap on the city field and reused by later taps.
     */
    private ChoiceCityWindow mChoiceCityWindow;
    /**
     * Province and city picked most recently; null until the first pick, and handed back to the
     * picker each time it opens.
     */
    private ClientLocation mCurrentLocation = null;
    /**
     * The mInit fields hold the values loaded from the passed address and are the baseline for
     * isChange; they stay null when no address was passed.
     */
    private String mInitArea;
    private String mInitMobile;
    private String mInitName;
    private String mInitPost;
    private String mInitAddress;
    /**
     * Created once in onStart of the first save request and reused by later requests.
     */
    private MaterialDialog mMaterialDialog;

    public static void launch(Activity activity, DeliveryAddressBean bean) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, EditReceiveAddressActivity.class).putExtra("address", bean));
        }
    }

    public static void launchForResult(Activity activity, int requestCode,DeliveryAddressBean bean) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, EditReceiveAddressActivity.class) .putExtra("address", bean), requestCode);
        }
    }

    /**
     * Sends no address, so the form opens empty; the "completeTask" flag is sent back with the
     * result on success.
     */
    public static void launchCompleteTask(Activity activity, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, EditReceiveAddressActivity.class).putExtra("completeTask", true), requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_receive_address);
        mDeliveryAddressBean = (DeliveryAddressBean) getIntent().getSerializableExtra("address");
        mNameEditView = (EditText) findViewById(R.id.name_edit);
        mPhoneEditView = (EditText) findViewById(R.id.mobile_edit);
        mAddrEditView = (EditText) findViewById(R.id.address_edit);
        mZipCodeEditView = (EditText) findViewById(R.id.zipcode_edit);
        mCityView = (TextView) findViewById(R.id.city_edit);
        mCityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyBoardUtils.hideSoftInput(getActivity());
                if (mChoiceCityWindow == null) {
                    mChoiceCityWindow = new ChoiceCityWindow(EditReceiveAddressActivity.this);
                }
                // The listener is set again on every tap; each pick replaces both the shown area
                // text and mCurrentLocation with a new ClientLocation.
                mChoiceCityWindow.setOnChoiceCityListener(new ChoiceCityWindow.OnChoiceCityListener() {
                    @Override
                    public void onChoice(int provinceId, int provincePosition, String provinceName, int cityId, int cityPosition, String cityName) {
                        // This "province city" text is what save sends as the area.
                        mCityView.setText(provinceName+" "+cityName);
                        mCurrentLocation = new ClientLocation();
                        mCurrentLocation.provinceName = provinceName;
                        mCurrentLocation.provinceId = provinceId;
                        mCurrentLocation.provincePosition = provincePosition;
                        mCurrentLocation.cityName = cityName;
                        mCurrentLocation.cityId = cityId;
                        mCurrentLocation.cityPosition = cityPosition;
                    }
                });

                // mTitleBar is assigned later in onCreate by initTitleBar, but a tap can only come
                // after onCreate returns, so the anchor is set by then.
                mChoiceCityWindow.show(mTitleBar, mCurrentLocation);
            }
        });
        mPhoneEditView.addTextChangedListener(new MobileTextWatcher(mPhoneEditView));
        initTitleBar();
        refreshAddress();
    }

    /**
     * Does nothing when no address was passed, leaving the fields empty and the mInit baseline
     * null.
     */
    private void refreshAddress(){
        if(mDeliveryAddressBean != null){
            mNameEditView.setText(mDeliveryAddressBean.name);
            // Puts the cursor after the prefilled name.
            mNameEditView.setSelection(mNameEditView.getText().length());
            mPhoneEditView.setText(mDeliveryAddressBean.mobile);
            mAddrEditView.setText(mDeliveryAddressBean.address);
            mZipCodeEditView.setText(mDeliveryAddressBean.post);
            mCityView.setText(mDeliveryAddressBean.area);

            mInitName = mDeliveryAddressBean.name;
            mInitMobile = mDeliveryAddressBean.mobile;
            mInitAddress = mDeliveryAddressBean.address;
            mInitPost = mDeliveryAddressBean.post;
            mInitArea = mDeliveryAddressBean.area;
        }
    }

    public void finish() {
        super.finish();
        // Runs on every way out, so the keyboard is hidden however the screen closes.
        KeyBoardUtils.hideSoftInput(getActivity());
    }

    private void save() {
        final String name = mNameEditView.getText().toString().trim();
        // Spaces are removed, so "138 0013 8000" becomes the 11-character "13800138000"; isChange
        // strips spaces the same way so the two comparisons agree.
        final String mobile = mPhoneEditView.getText().toString().trim().replaceAll(" ", "");
        final String address = mAddrEditView.getText().toString().trim();
        final String zipCode = mZipCodeEditView.getText().toString().trim();
        final String area = mCityView.getText().toString().trim();

        // Only the first empty field, checked in the order name, mobile, address, postal code,
        // area, is reported, and nothing is sent.
        if (ValidationUtils.isEmptyOrNull(name)) {
            ToastUtils.show(getContext(), "请完善收货人信息");
            return;
        }else if(ValidationUtils.isEmptyOrNull(mobile)){
            ToastUtils.show(getContext(), "请完善手机号码信息");
            return;
        }else if(ValidationUtils.isEmptyOrNull(address)){
            ToastUtils.show(getContext(), "请完善街道门票信息");
            return;
        }else if(ValidationUtils.isEmptyOrNull(zipCode)){
            ToastUtils.show(getContext(), "请完善邮政编码");
            return;
        }else if(ValidationUtils.isEmptyOrNull(area)){
            ToastUtils.show(getContext(), "请完善地区信息");
            return;
        }

        // The mobile must be exactly 11 characters and begin with "1"; "13800138000" passes, while
        // "2380013800" fails on length before the prefix is checked.
        if (mobile.length() != 11) {
            ToastUtils.show(getActivity(), "手机号码位数不对");
            return;
        } else if (!mobile.startsWith("1")) {
            ToastUtils.show(getActivity(), "手机号码不可用");
            return;
        }
        // Only the length is checked, so any 6 characters pass.
        if(zipCode.length() != 6){
            ToastUtils.show(getContext(), "请输入正确的邮政编码");
            return;
        }
        UserController.getInstance().updateDeliveryAddress(getLoginAccount (), name, mobile, area, address, zipCode, new Listener<Boolean>() {
            @Override
            public void onStart(Controller controller) {
                if(mMaterialDialog == null) {
                    mMaterialDialog = new MaterialDialog.Builder(getContext()).progress(true, 0).show();
                }
            }

            @Override
            public void onComplete(Controller controller, Boolean aBoolean, Object... args) {
                if(mMaterialDialog != null) {
                    mMaterialDialog.dismiss();
                }
                // The result is built from the validated local values, not from anything in the
                // reply.
                DeliveryAddressBean info = new DeliveryAddressBean();
                info.address = address;
                info.area = area;
                info.mobile = mobile;
                info.name = name;
                info.post = zipCode;
                Intent intent = new Intent();
                intent.putExtra("data",info);
                // Echoes the flag set by launchCompleteTask so the caller can tell this result
                // apart.
                if (getIntent().getBooleanExtra("completeTask", false)) {
                    intent.putExtra("completeTask", true);
                }
                setResult(Activity.RESULT_OK,intent);
                finish();
            }

            @Override
            public void onFail(Controller controller, ClientException clientException) {
                if(mMaterialDialog != null) {
                    mMaterialDialog.dismiss();
                }
                // The screen stays open with the entered values, so the user can retry.
                ToastUtils.show(EditReceiveAddressActivity.this, clientException.getDetail());
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("我的收货地址");
        mTitleBar.setRightView("保存");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With unsaved changes the confirmation dialog decides; otherwise the screen
                // closes at once.
                if(isChange()){
                    showDialog();
                }else {
                    finish();
                }
            }
        });
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private boolean isChange(){
        String name = mNameEditView.getText().toString().trim();
        String mobile = mPhoneEditView.getText().toString().trim().replaceAll(" ", "");
        String address = mAddrEditView.getText().toString().trim();
        String zipCode = mZipCodeEditView.getText().toString().trim();
        String area = mCityView.getText().toString().trim();

        // A completely empty form never counts as a change, even when an address was loaded.
        if(TextUtils.isEmpty(name) && TextUtils.isEmpty(mobile) && TextUtils.isEmpty(address) && TextUtils.isEmpty(zipCode) && TextUtils.isEmpty(area)){
            return false;
        }
        // With no address passed the baseline is null and equals(null) is false, so a new form
        // with only the name "A" typed returns true.
        if(name.equals(mInitName) && mobile.equals(mInitMobile) && address.equals(mInitAddress) && zipCode.equals(mInitPost) && area.equals(mInitArea)){
            return false;
        }
        return true;
    }

    private void showDialog(){
        new MaterialDialog.Builder(getActivity())
                .title("确认要放弃此次编辑？")
                .positiveText("确认")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // Cancelling only closes the dialog and keeps the edits.
                        super.onNegative(dialog);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        finish();
                    }
                })
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With changes the back key is consumed here and the dialog decides; otherwise finish
            // is called and the key still goes to the superclass.
            if(isChange()){
                showDialog();
                return true;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
