/*
 * Lets the user pick a location, either by choosing a province and then a city, or by tapping the
 * GPS location shown in the list header, and returns it to the caller as a ClientLocation result.
 * onCreate reads the caller's default location, builds the header and list, and loads provinces
 * asynchronously. Before binding, the default province is moved to the top and its default city to
 * the top of that province's cities. Tapping a province opens ChoiceCityActivity, and its OK
 * result is passed on through save. The activity registers on the common event bus so location
 * updates reach the header, and it unregisters in finish.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.CityBean;
import callara.client.android.library.bean.ProvinceBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.LocationChangeEvent;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.EventBusUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EditLocationActivity extends PetstarActivity {

    /**
     * Equals 20480; onActivityResult compares against it so that only the city picker's result is
     * handled.
     */
    private static final int REQUEST_CODE_CHOICE_CITY = 1024 * 20;

    private ListView mListView;

    private TitleBar mTitleBar;

    private LayoutInflater mLayoutInflater;

    /**
     * The adapter reads mProvinceBeans directly, so the province listener only refills that list
     * and then calls notifyDataSetChanged.
     */
    private ProvincesRecyclerAdapter mProvincesRecyclerAdapter = new ProvincesRecyclerAdapter();

    /**
     * A null activity does nothing. The chosen location comes back to the caller's
     * onActivityResult under the given requestCode. A null default location turns off both the
     * reordering and the selected-region marker.
     */
    public static void launch(Activity activity, ClientLocation defaultClientLocation, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, EditLocationActivity.class)
                    .putExtra("defaultClientLocation", defaultClientLocation), requestCode);
        }
    }

    private ClientLocation mDefaultClientLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_location);
        mDefaultClientLocation = (ClientLocation) getIntent().getSerializableExtra("defaultClientLocation");
        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();
        mListView = (ListView) findViewById(R.id.cities_recycler_view);

        // The header starts in the same state as the no-location branch of initGpsLocationData:
        // the retry text, and a click that requests a new location. It stays that way until a
        // LocationChangeEvent arrives.
        View headView = mLayoutInflater.inflate(R.layout.space_edit_location_list_head, null);
        mGpsLocation = (TextView) headView.findViewById(R.id.gps_location);
        mGpsLocation.setText("重新定位");
        mGpsLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGpsLocation.setText("定位中...");
                BaseApplication.app.requestLocation();
            }
        });
        // The header is added before setAdapter because older Android versions throw when a header
        // is added after the adapter has been set.
        mListView.addHeaderView(headView);
        mListView.setAdapter(mProvincesRecyclerAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // parent.getAdapter() is the list's header-wrapping adapter, so positions count
                // the header. The header row yields a null item, which the check below skips.
                ProvinceBean provinceBean = (ProvinceBean) parent.getAdapter().getItem(position);
                if (provinceBean != null) {
                    ChoiceCityActivity.launch(getActivity(), mDefaultClientLocation, provinceBean, REQUEST_CODE_CHOICE_CITY);
                }
            }
        });
        Account account = getLoginAccount();
        BusinessControllers.getInstance().getAllProvinces(account, new Listener<LinkedList<ProvinceBean>>() {
            @Override
            public void onComplete(Controller controller, LinkedList<ProvinceBean> result, Object... otherResults) {
                // Move the currently selected province and city to the top of their lists
                if (mDefaultClientLocation != null) {
                    ProvinceBean selectProvinceBean = null;
                    CityBean selectCityBean = null;
                    // Reorders the result list in place. Example: if the default is province A and
                    // city B, A is removed from the list and B from A's citys, then B is put first
                    // in A's cities and A first in the list. If A matches but no city matches,
                    // only A moves.
                    Iterator<ProvinceBean> provinceBeanIterator = result.iterator();
                    while (provinceBeanIterator.hasNext()) {
                        ProvinceBean province = provinceBeanIterator.next();
                        if (mDefaultClientLocation.provinceName.equals(province.provinceName)) {
                            provinceBeanIterator.remove();
                            selectProvinceBean = province;
                            Iterator<CityBean> cityBeanIterator = selectProvinceBean.citys.iterator();
                            while (cityBeanIterator.hasNext()) {
                                CityBean city = cityBeanIterator.next();
                                if (mDefaultClientLocation.cityName.equals(city.name)) {
                                    cityBeanIterator.remove();
                                    selectCityBean = city;
                                    break;
                                }
                            }
                            // Stops at the first province whose name matches, so any later
                            // duplicates keep their place.
                            break;
                        }
                    }
                    if (selectProvinceBean != null) {
                        if (selectCityBean != null) {
                            selectProvinceBean.citys.addFirst(selectCityBean);
                        }
                        result.addFirst(selectProvinceBean);
                    }
                }
                // Replaces the adapter's contents rather than swapping the list, because the
                // adapter holds no list of its own.
                mProvinceBeans.clear();
                mProvinceBeans.addAll(result);
                mProvincesRecyclerAdapter.notifyDataSetChanged();
            }
        });

        // A sticky registration delivers the last LocationChangeEvent posted before this point
        // right away. The header therefore shows an already known location without waiting for a
        // new fix.
        EventBusUtil.getInstance().getCommonEventBus().registerSticky(this);

    }

    /**
     * Unregistering is tied to finish, which the back button, save and the title bar all go
     * through.
     */
    @Override
    public void finish() {
        super.finish();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    private final List<ProvinceBean> mProvinceBeans = new ArrayList<ProvinceBean>();

    private TextView mGpsLocation;

    private ClientLocation mClientLocation;

    /**
     * A null event keeps the previous mClientLocation. If there is still no location, the header
     * falls back to the retry state. Otherwise it shows the province and city joined by a space,
     * and a tap returns that location at once without opening the city picker.
     */
    private void initGpsLocationData(LocationChangeEvent locationChangeEvent) {
        if (locationChangeEvent != null) {
            mClientLocation = locationChangeEvent.clientLocation;
        }
        if (mClientLocation == null) {
            mGpsLocation.setText("重新定位");
            mGpsLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mGpsLocation.setText("定位中...");
                    BaseApplication.app.requestLocation();
                }
            });
        } else {
            mGpsLocation.setText(mClientLocation.provinceName + " " + mClientLocation.cityName);
            mGpsLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save(mClientLocation);
                }
            });
        }
    }

    /**
     * The bus finds this callback by its name and runs it on the main thread, so the header
     * TextView can be updated here.
     */
    public void onEventMainThread(LocationChangeEvent event) {
        initGpsLocationData(event);
    }

    /**
     * Keeps a row's two TextViews in the row's tag so that recycled rows skip findViewById.
     */
    private class CityViewHolder {
        public TextView name;
        public TextView point;

        public CityViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.name);
            point = (TextView) view.findViewById(R.id.point);
        }
    }

    private class ProvincesRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mProvinceBeans.size();
        }

        @Override
        public ProvinceBean getItem(int position) {
            return mProvinceBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item id is 0. Clicks are resolved by position, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CityViewHolder viewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.space_edit_location_list_item, null);
                viewHolder = new CityViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CityViewHolder) convertView.getTag();
            }
            ProvinceBean provinceBean = getItem(position);
            // Only the row whose province matches the default shows the province and city together
            // with the selected marker. After the reordering, that row is normally first.
            if (mDefaultClientLocation == null) {
                viewHolder.name.setText(provinceBean.provinceName);
                viewHolder.point.setText("");
            } else {
                if (mDefaultClientLocation.provinceName.equals(provinceBean.provinceName)) {
                    viewHolder.name.setText(mDefaultClientLocation.provinceName + " " + mDefaultClientLocation.cityName);
                    viewHolder.point.setText("已选地区");
                } else {
                    viewHolder.name.setText(provinceBean.provinceName);
                    viewHolder.point.setText("");
                }
            }
            return convertView;
        }
    }

    /**
     * This is the single exit that returns a location, used by both the GPS header and the city
     * picker. The result is stored under "clientLocation" with RESULT_OK, and finish also
     * unregisters from the bus.
     */
    private void save(ClientLocation clientLocation) {
        Intent data = new Intent();
        data.putExtra("clientLocation", clientLocation);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("省份");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled city pick leaves this screen open so the user can choose another province.
        if (requestCode == REQUEST_CODE_CHOICE_CITY && resultCode == Activity.RESULT_OK) {
            ClientLocation clientLocation = (ClientLocation) data.getSerializableExtra("clientLocation");
            save(clientLocation);
        }
    }
}
