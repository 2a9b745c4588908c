/*
 * Lists the login account's pets followed by one trailing "add" row. The adapter reports one more
 * row than there are pets, using view type 1 for that last position and 0 for pets. The click
 * listener applies the same position test to open either the add-pet screen or a pet's space.
 * setData refills the shared list in place and notifies the adapter; both the adapter and the
 * click handler read that list.
 */
package callara.client.android.petstar.ui.pet.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class MyPetListFragment extends ClientFragment {

    /**
     * The adapter and the list are final, so setData changes the list in place and the adapter
     * never needs replacing.
     */
    private final PetsRecyclerAdapter mPetsRecyclerAdapter = new PetsRecyclerAdapter();

    private final List<PetBean> mPetBeans = new ArrayList<>();

    private UserBean mUserBean;

    private LayoutInflater mLayoutInflater;
    private ListView mRecyclerView;

    public static MyPetListFragment newMyPetsInstance() {
        MyPetListFragment petListFragment = new MyPetListFragment();
        return petListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is kept for building the adapter's rows.
        mLayoutInflater = inflater;
        return mLayoutInflater.inflate(R.layout.fragment_pet_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (ListView) view.findViewById(R.id.pets_recycler_view);
        mRecyclerView.setDividerHeight(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Attached here, after onViewCreated has found the list view.
        mRecyclerView.setAdapter(mPetsRecyclerAdapter);

        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row after the last pet is the add row. With 3 pets, positions 0 to 2 open a
                // pet space and position 3 opens AddPetActivity.
                if (position == mPetBeans.size()) {
                    AddPetActivity.launch(getActivity(), false);
                } else {
                    PetBean petBean = mPetBeans.get(position);
                    MyPetSpaceActivity.launch(getActivity(), petBean.id, petBean.name);
                }
            }
        });
    }

    public void setData(UserBean userBean, List<PetBean> petBeans) {
        mUserBean = userBean;
        // Clears and refills the list, then notifies the adapter so every row is rebuilt.
        mPetBeans.clear();
        mPetBeans.addAll(getLoginAccount().getPets());
        mPetsRecyclerAdapter.notifyDataSetChanged();
    }

    private class PetsRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra row for the add entry, so an empty pet list still shows one row.
            return mPetBeans.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Neither value is read by this fragment's click handling, which takes pets from
            // mPetBeans by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two types make the ListView hand back recycled views of the same type only, so the
            // tag cast below always matches the row's layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == mPetBeans.size()) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);

            ViewHolder viewHolder = null;
            // A new view gets its holder stored as its tag, and a recycled one reuses that holder.
            if (convertView == null) {
                if (viewType == 1) {
                    convertView = mLayoutInflater.inflate(R.layout.pet_add_list_item, null);
                    viewHolder = new AddPetViewHolder(convertView);
                    convertView.setTag(viewHolder);
                } else if(viewType == 0){
                    convertView = mLayoutInflater.inflate(R.layout.pet_list_item, null);
                    viewHolder = new PetViewHolder(convertView);
                    convertView.setTag(viewHolder);
                }
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Only pet rows need binding; the add row is used as inflated.
            if (viewHolder instanceof PetViewHolder) {
                PetViewHolder petViewHolder = (PetViewHolder)viewHolder;
                PetBean petBean = mPetBeans.get(position);
                petViewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(petBean.icon)));
                petViewHolder.name.setText(petBean.name);
                // Puts a boy or girl icon to the right of the name, based on isBoy.
                ViewUtils.setRightDrawable(petViewHolder.name, petBean.isBoy()?R.drawable.space_pet_sex_boy:R.drawable.space_pet_sex_girl);
                petViewHolder.age.setText(TimeUtils.getPetAge(petBean.birthday));
                // The breed badge is hidden when there is no breed. Otherwise the badge's
                // background and title both use the parsed breed color.
                if (petBean.breed != null) {
                    petViewHolder.type.setVisibility(View.VISIBLE);
                    petViewHolder.type.setTitleText(petBean.breed.name);
                    petViewHolder.type.setBackgroundColor(parseBreedColor(petBean.breed.color));
                    petViewHolder.type.setTitleColor(parseBreedColor(petBean.breed.color));
                } else {
                    petViewHolder.type.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

    }

    /**
     * An empty common base, so the tag can be cast to one type whatever the row type.
     */
    private class ViewHolder {
        public ViewHolder(View view) {
        }
    }

    private class AddPetViewHolder extends ViewHolder {

        public TextView add;

        public AddPetViewHolder(View view) {
            super(view);
            add = (TextView) view.findViewById(R.id.add);
        }
    }

    private class PetViewHolder extends ViewHolder {

        public SimpleDraweeView icon;
        public TextView name;
        public TextView age;
        public RoundLetterView type;

        public PetViewHolder(View view) {
            super(view);
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.nickname);
            age = (TextView) view.findViewById(R.id.age);
            type = (RoundLetterView) view.findViewById(R.id.type);

            // Limits the name text to the screen width less 140 dp.
            name.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 140));
        }
    }
}
