/*
 * Lists the cities of one province and returns the tapped city to the caller as a ClientLocation
 * under the "clientLocation" extra with RESULT_OK. The province comes in through the intent as a
 * ProvinceBean. An optional default location marks the matching city row with an "already
 * selected" label. The list adapter reads mCityBeans, which onCreate fills once from the
 * province's cities.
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

import callara.client.android.library.bean.CityBean;
import callara.client.android.library.bean.ProvinceBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择城市
 * 
 *
 */
public class ChoiceCityActivity extends PetstarActivity {

    private TitleBar mTitleBar;

    private ProvinceBean mProvince;
    private final CitiessRecyclerAdapter mCitiesRecyclerAdapter = new CitiessRecyclerAdapter();
    /**
     * Backing list for the adapter; filled once in onCreate and not changed afterwards.
     */
    private final List<CityBean> mCityBeans = new ArrayList<CityBean>();
    private ListView mRecyclerView;
    /**
     * Location the caller passed as already chosen; may be null, in which case no row is marked.
     */
    private ClientLocation mDefaultClientLocation;
    private LayoutInflater mLayoutInflater;

    /**
     * The caller gets the result in onActivityResult under requestCode; a null activity opens
     * nothing.
     */
    public static void launch(Activity activity, ClientLocation clientLocation, ProvinceBean province, int requestCode) {
        if (activity != null) {
            Intent intent = new Intent(activity, ChoiceCityActivity.class);
            intent.putExtra("province", province);
            intent.putExtra("defaultClientLocation", clientLocation);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_city);

        mDefaultClientLocation = (ClientLocation) getIntent().getSerializableExtra("defaultClientLocation");

        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();

        // The "province" extra is required: a missing province fails with a NullPointerException
        // when its city list is read.
        mProvince = (ProvinceBean) getIntent().getSerializableExtra("province");
        // Clearing before copying keeps the list from holding the cities twice if onCreate runs
        // again on the same instance.
        mCityBeans.clear();
        mCityBeans.addAll(mProvince.citys);
        mRecyclerView = (ListView) findViewById(R.id.cities_recycler_view);
        mRecyclerView.setAdapter(mCitiesRecyclerAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter, so position maps straight into mCityBeans.
                CityBean city = (CityBean) parent.getAdapter().getItem(position);
                if (city != null) {
                    // Only ids and names are set on the result; the province and city position
                    // fields stay at their defaults.
                    ClientLocation clientLocation = new ClientLocation();
                    clientLocation.provinceId = mProvince.provinceID;
                    clientLocation.provinceName = mProvince.provinceName;
                    clientLocation.cityId = city.cityID;
                    clientLocation.cityName = city.name;

                    Intent intent = new Intent();
                    intent.putExtra("clientLocation", clientLocation);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("城市");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Holds a row's views so a recycled row does not repeat its findViewById calls.
     */
    private class CityViewHolder {

        public TextView name;
        public TextView point;

        public CityViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.name);
            point = (TextView) view.findViewById(R.id.point);
        }
    }

    private class CitiessRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCityBeans.size();
        }

        @Override
        public CityBean getItem(int position) {
            return mCityBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id passed to the item click listener tells nothing;
            // the click handler uses position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CityViewHolder holder;
            if (convertView == null) {
                // A row is inflated only when there is no view to reuse; otherwise the holder
                // stored in the view's tag is reused.
                convertView = mLayoutInflater.inflate(R.layout.space_edit_location_list_item, null);
                holder = new CityViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (CityViewHolder) convertView.getTag();
            }
            final CityBean city = getItem(position);

            if (mDefaultClientLocation == null) {
                holder.name.setText(city.name);
            }
            else {
                // The match is by city name, not id, and expects the default location's cityName
                // to be non-null. For example, if the default is "Hangzhou", that row shows the
                // "already selected" label and every other row has its label cleared.
                if (mDefaultClientLocation.cityName.equals(city.name)) {
                    holder.name.setText(mDefaultClientLocation.cityName);
                    holder.point.setText("已选地区");
                }
                else {
                    holder.name.setText(city.name);
                    holder.point.setText("");
                }
            }
            return convertView;
        }
    }

}
