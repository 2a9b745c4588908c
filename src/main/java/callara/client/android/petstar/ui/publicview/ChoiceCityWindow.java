/*
 * Full-screen popup with two vertical wheels for picking a province and one of its cities. show
 * requests the province list through BusinessControllers and displays the popup without waiting;
 * the wheels, mData and the province-change listener are set up when onComplete runs. Turning the
 * province wheel rebuilds the city wheel from that province's cities. Tapping the background or
 * cancel only dismisses, while done dismisses and passes the selected ids, positions and names to
 * the listener.
 */
package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.CityBean;
import callara.client.android.library.bean.ProvinceBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.petstar.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ChoiceCityWindow {
    private Context mContext;
    private PopupWindow mPopupWindow;
    private View mContentView;
    private WheelVerticalView mProvincesWheel;
    private WheelVerticalView mCitiesWheel;
    private ArrayWheelAdapter mProvincesAdapter;
    private ArrayWheelAdapter mCitiesAdapter;

    /**
     * Holds the provinces from the last completed request, and the done button indexes it with the
     * wheel positions.
     */
    private final List<ProvinceBean> mData = new ArrayList();

    /**
     * Positions are wheel indexes, the same kind of index show reads from ClientLocation's
     * provincePosition and cityPosition.
     */
    public interface OnChoiceCityListener {
        void onChoice(int provinceId, int provincePosition, String provinceName, int cityId, int cityPosition, String cityName);
    }

    private OnChoiceCityListener mOnChoiceCityListener;

    public ChoiceCityWindow(Context context) {
        mContext = context;
        mContentView = LayoutInflater.from(mContext).inflate(R.layout.choice_city_window, null);
        // Fills the parent in both directions, so a click on the root layout acts as
        // tap-outside-to-close.
        mPopupWindow = new PopupWindow(mContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        mProvincesWheel = (WheelVerticalView) mContentView.findViewById(R.id.provinces);
        mCitiesWheel = (WheelVerticalView) mContentView.findViewById(R.id.cities);

        mContentView.findViewById(R.id.pop_root_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mContentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mContentView.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if(mOnChoiceCityListener != null && !mData.isEmpty()) {
                    // mData is empty until getAllProvinces completes, so pressing done before that
                    // reports nothing.
                    ProvinceBean province = mData.get(mProvincesWheel.getCurrentItem());
                    // The city index fits because the city wheel is always rebuilt from the
                    // currently selected province.
                    CityBean city = province.citys.get(mCitiesWheel.getCurrentItem());
                    mOnChoiceCityListener.onChoice(province.provinceID, mProvincesWheel.getCurrentItem(), province.provinceName, city.cityID, mCitiesWheel.getCurrentItem(), city.name);
                }
            }
        });
    }

    public void setOnChoiceCityListener(OnChoiceCityListener onChoiceCityListener) {
        mOnChoiceCityListener = onChoiceCityListener;
    }

    public void show(View parent, ClientLocation currentLocation) {
        Account account = AccountManager.getInstance().getLoginAccount();
        BusinessControllers.getInstance().getAllProvinces(account, new Listener<LinkedList<ProvinceBean>>(){
            @Override
            public void onComplete(Controller controller, LinkedList<ProvinceBean> result, Object... otherResults) {
                // Clearing first stops repeated shows from appending a second copy of the
                // provinces.
                mData.clear();
                mData.addAll(result);
                mProvincesAdapter = new ArrayWheelAdapter(mContext, mData.toArray(new ProvinceBean[0]));
                mProvincesWheel.setViewAdapter(mProvincesAdapter);
                // The location's positions index straight into mData and the province's cities, so
                // they must be in range for this result, or get throws IndexOutOfBoundsException.
                if(currentLocation != null) {
                    mProvincesWheel.setCurrentItem(currentLocation.provincePosition);
                    mCitiesAdapter = new ArrayWheelAdapter(mContext, mData.get(currentLocation.provincePosition).citys.toArray(new CityBean[0]));
                    mCitiesWheel.setViewAdapter(mCitiesAdapter);
                    mCitiesWheel.setCurrentItem(currentLocation.cityPosition);
                } else {
                    // Without a location, the first province is selected and the city wheel keeps
                    // whatever current item it has. An empty result makes get(0) throw.
                    mProvincesWheel.setCurrentItem(0);
                    mCitiesAdapter = new ArrayWheelAdapter(mContext, mData.get(0).citys.toArray(new CityBean[0]));
                    mCitiesWheel.setViewAdapter(mCitiesAdapter);
                }

                // A listener is added on every completion. Each one rebuilds the city wheel from
                // the newly selected province and resets it to that province's first city.
                mProvincesWheel.addChangingListener(new OnWheelChangedListener() {
                    @Override
                    public void onChanged(AbstractWheel abstractWheel, int oldValue, int newValue) {
                        mCitiesAdapter = new ArrayWheelAdapter(mContext, mData.get(newValue).citys.toArray(new CityBean[0]));
                        mCitiesWheel.setViewAdapter(mCitiesAdapter);
                        mCitiesWheel.setCurrentItem(0);
                    }
                });
            }
        });
        // This does not wait for onComplete, so the wheels get this call's adapters only once it
        // runs.
        mPopupWindow.showAsDropDown(parent);
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }
}
