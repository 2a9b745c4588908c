/*
 * Shows another user's signature and location inside a host screen, and offers a QR-code entry.
 * Data arrives through setData, which may run before or after onViewCreated; both paths call
 * refreshInfo, which fills the views only once both the views and the user exist. The location
 * label first shows the city name and is then replaced by "province city" once a background lookup
 * resolves both, and that lookup result is kept for later refreshes. The host learns of loading
 * through OnRefreshListener: onRefreshBegin once the activity is created and onRefreshComplete
 * each time data is set.
 */
package callara.client.android.petstar.ui.person.other;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import callara.client.android.library.bean.CityBean;
import callara.client.android.library.bean.ProvinceBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.qrcode.QRcodeActivity;
import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.executor.AsyncQueueExecutor;

public class UserInfoFragment extends ClientFragment {

    private LayoutInflater mLayoutInflater;

    private UserInfoBean mUserInfoBean;
    private ClientLocation mCurrentLocation;

    private OnRefreshListener mOnRefreshListener;

    private TextView mLocationView;
    private TextView mSignView;
    public static UserInfoFragment newInstance() {
        UserInfoFragment userInfoFragment = new UserInfoFragment();
        return userInfoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is kept in a field, and the layout is inflated with no parent container.
        mLayoutInflater = inflater;
        return mLayoutInflater.inflate(R.layout.fragment_user_info, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLocationView = (TextView) view.findViewById(R.id.location);
        mSignView = (TextView) view.findViewById(R.id.sign);
        View qrCodeView = view.findViewById(R.id.qrcode_layout);
        qrCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "others_QRcode"));
                // mUserInfoBean may still be null here if setData has not run yet.
                QRcodeActivity.launch(getActivity(), mUserInfoBean);
            }
        });
        // Covers the case where setData ran before the views existed; if no data has been set yet,
        // this does nothing.
        refreshInfo();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener must be set before the activity is created, or this begin signal is missed.
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefreshBegin();
        }
    }

    /**
     * May arrive before or after the views are bound; refreshInfo only touches the views when they
     * are bound and a user is present. onRefreshComplete(false) reports that this was not a load-more.
     */
    public void setData(UserInfoBean userInfoBean) {
        mUserInfoBean = userInfoBean;
        refreshInfo();
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefreshComplete(false);
        }
    }

    private void refreshInfo() {
        // mSignView serves as the sign that the views are bound, since it and mLocationView are
        // assigned together in onViewCreated.
        if (mSignView != null && mUserInfoBean != null && mUserInfoBean.user != null) {
            mSignView.setText(mUserInfoBean.user.signText);
            mLocationView.setText(mUserInfoBean.user.cityName);
            // On completion the label is set to the city name again; the returned ProvinceBean is
            // not read.
            BusinessControllers.getInstance().getProvinceByCityId(getLoginAccount(), mUserInfoBean.user.cityId, new Listener<ProvinceBean>() {
                @Override
                public void onComplete(Controller controller, ProvinceBean result, Object... otherResults) {
                    mLocationView.setText(mUserInfoBean.user.cityName);
                }
            });

            refreshCityView();
        }
    }

    // Resolves province and city off the UI thread, then shows "province city"
    private void refreshCityView() {
        // Only the first successful lookup runs in the background; after that, the cached location
        // is shown directly and no new lookup is made.
        if (mCurrentLocation == null) {
            AsyncQueueExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on the executor's thread, so the synchronous lookups do not block the
                    // UI; if the city id matches no city, nothing further happens and the label
                    // keeps the plain city name.
                    CityBean currentCityBean = BusinessControllers.getInstance().getCityByIdSync(mUserInfoBean.user.cityId);
                    if (currentCityBean != null) {
                        ProvinceBean provinceBean = BusinessControllers.getInstance().getProvinceByCityIdSync(currentCityBean.cityID);
                        ClientLocation clientLocation = new ClientLocation();
                        // The province fields are filled only when the lookup finds a province,
                        // while the city fields come from the city found above.
                        if (provinceBean != null) {
                            clientLocation.provinceName = provinceBean.provinceName;
                            clientLocation.provinceId = provinceBean.provinceID;
                            clientLocation.provincePosition = BusinessControllers.getInstance().getProvincePositionByNameSync(clientLocation.provinceName);
                        }
                        if (currentCityBean != null) {
                            clientLocation.cityName = currentCityBean.name;
                            clientLocation.cityId = currentCityBean.cityID;
                            clientLocation.cityPosition = BusinessControllers.getInstance().getCityPositionByNameSync(clientLocation.cityName);
                        }
                        mCurrentLocation = clientLocation;
                        if (mCurrentLocation != null) {
                            // View updates must happen on the UI thread, so the label is set
                            // through runOnUiThread, joining the province and city names with one
                            // space.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLocationView.setText(mCurrentLocation.provinceName + " " + mCurrentLocation.cityName);
                                }
                            });
                        }
                    }
                }
            });
        } else {
            mLocationView.setText(mCurrentLocation.provinceName + " " + mCurrentLocation.cityName);
        }
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    /**
     * The flag in onRefreshComplete tells whether the finished load was a load-more; this fragment
     * always passes false.
     */
    public interface OnRefreshListener {
        void onRefreshBegin();

        void onRefreshComplete(boolean loadmore);
    }

}
