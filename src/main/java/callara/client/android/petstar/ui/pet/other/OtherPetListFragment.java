/*
 * Lists a user's pets in a ListView, using a private BaseAdapter over mPetBeans and a LoadingView
 * that shows either the list or a no-data text. The host pushes data through setData, which
 * replaces the list, stores the owner for item clicks and reports completion to an optional
 * OnRefreshListener. The argument given to newUserPetsInstance decides whether header and footer
 * views are added. A sticky-header animation is built only if its callback was set before the view
 * is created, and tapping a pet opens its space screen with the owner passed along.
 */
package callara.client.android.petstar.ui.pet.other;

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
import callara.client.android.uilibrary.utils.StikkyViewUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class OtherPetListFragment extends ClientFragment {
	/**
	 * Despite the name this is a ListView. getScrollTargerView also returns it for the host's
	 * pull-to-refresh.
	 */
	private ListView mRecyclerView;
    private LoadingView mLoadingView;

    private final PetsRecyclerAdapter mPetsRecyclerAdapter = new PetsRecyclerAdapter();
	/**
	 * Fragment-owned copy of the pets shown. The adapter reads from it, so it is cleared and
	 * refilled in place rather than replaced.
	 */
	private final List<PetBean> mPetBeans = new ArrayList<PetBean>();;
	/**
	 * Owner of the pets, needed for item clicks. It is null until setData runs, and clicks do
	 * nothing until then.
	 */
	private UserBean mUserBean;

    /**
     * Saved in onCreateView and reused by onViewCreated and the adapter to inflate the header,
     * footer and rows.
     */
    private LayoutInflater mLayoutInflater;

    /**
     * Stores the header and footer choice in the arguments, so it survives the fragment being
     * recreated.
     */
    public static OtherPetListFragment newUserPetsInstance(boolean addHeadAndFooter) {
		Bundle bundle = new Bundle();
        bundle.putBoolean("addHeadAndFooter", addHeadAndFooter);
		OtherPetListFragment petListFragment = new OtherPetListFragment();
		petListFragment.setArguments(bundle);
		return petListFragment;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_pet_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (ListView) view.findViewById(R.id.pets_recycler_view);
        // Header and footer are added here, before onActivityCreated sets the adapter, which older
        // ListView versions require.
        if(getArguments() != null && getArguments().getBoolean("addHeadAndFooter")){
            mRecyclerView.addHeaderView(mLayoutInflater.inflate(R.layout.other_space_share_grid_header, null));
            mRecyclerView.addFooterView(mLayoutInflater.inflate(R.layout.other_space_share_grid_footer, null));
        }
        mRecyclerView.setDividerHeight(0);
        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);
        // The sticky animation is set up only if setGetStikkyAnimationViewCallBack was called
        // before this point; a callback set later is not applied to this view.
        if(mGetStikkyAnimationViewCallBack != null){
            mStikkyViewUtils = StikkyViewUtils.stickTo(mRecyclerView)
                    .listener(mGetStikkyAnimationViewCallBack.listener())
                    .scale(mGetStikkyAnimationViewCallBack.scale())
                    .alpha(mGetStikkyAnimationViewCallBack.alpha())
                    .translation(mGetStikkyAnimationViewCallBack.translation())
                    .translationHeight(mGetStikkyAnimationViewCallBack.translationHeight());
            mStikkyViewUtils.build();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecyclerView.setAdapter(mPetsRecyclerAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // parent.getAdapter() wraps this adapter when header or footer views were added.
                // The wrapper shifts the position past the headers and returns null for header and
                // footer rows, hence the null check.
                PetBean petBean = (PetBean) parent.getAdapter().getItem(position);
                if(petBean != null && mUserBean != null){
                    OtherPetSpaceActivity.launch(getActivity(), petBean.id, mUserBean, false);
                }
            }
        });
        // Tells the listener that a load is starting once the list is ready; setData later answers
        // with onRefreshComplete(false).
        if(mOnRefreshListener != null){
            mOnRefreshListener.onRefreshBegin();
        }
    }

    private StikkyViewUtils mStikkyViewUtils;
    private StikkyViewUtils.GetStikkyAnimationViewCallBack mGetStikkyAnimationViewCallBack;

    /**
     * Rewinds the sticky animation, if one was built, and scrolls the list back to the first row.
     */
    public void resetHeaderAnim(){
        if(mStikkyViewUtils != null) {
            mStikkyViewUtils.reset();
        }
        if (mRecyclerView != null) {
            mRecyclerView.setSelection(0);
        }
    }

    public View getScrollTargerView(){
        return mRecyclerView;
    }

    public void setGetStikkyAnimationViewCallBack(StikkyViewUtils.GetStikkyAnimationViewCallBack callBack) {
        mGetStikkyAnimationViewCallBack = callBack;
    }

    /**
     * A null pets list counts as empty. For example, setData(user, null) clears the rows and shows
     * the no-data text, while a list of three pets shows three rows and hides the loading state.
     * The listener is always told there is no more data.
     */
    public void setData(UserBean user, List<PetBean> pets){
        mUserBean = user;
        mPetBeans.clear();
        if(pets != null) {
            mPetBeans.addAll(pets);
        }
        mPetsRecyclerAdapter.notifyDataSetChanged();
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefreshComplete(false);
        }
        if (!mPetBeans.isEmpty()) {
            mLoadingView.setLoading(false);
        } else {
            mLoadingView.setNoDataVisible("TA还没有添加宠物哦~");
        }
    }

	private class PetsRecyclerAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mPetBeans.size();
		}

		@Override
		public PetBean getItem(int position) {
            return mPetBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler ignores the id.
            return 0;
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new view gets a holder stored as its tag, and a reused view
            // returns its holder.
            PetViewHolder holder = null;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.pet_list_item, null);
                holder = new PetViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PetViewHolder) convertView.getTag();
            }

            if (holder instanceof PetViewHolder) {
                // Reads mPetBeans directly; position here is this adapter's own index, because any
                // header wrapper has already subtracted header rows.
                PetBean pet = mPetBeans.get(position);
                holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(pet.icon)));
                holder.name.setText(pet.name);
                // The boy drawable goes right of the name when isBoy() is true, otherwise the girl
                // drawable.
                ViewUtils.setRightDrawable(holder.name, pet.isBoy() ? R.drawable.space_pet_sex_boy : R.drawable.space_pet_sex_girl);
                holder.age.setText(TimeUtils.getPetAge(pet.birthday));
                // Rows with no breed hide the breed label so a recycled view shows nothing stale.
                if (pet.breed != null) {
                    holder.type.setVisibility(View.VISIBLE);
                    holder.type.setTitleText(pet.breed.name);
                    // The breed color is used for both the label background and its text.
                    holder.type.setBackgroundColor(parseBreedColor(pet.breed.color));
                    holder.type.setTitleColor(parseBreedColor(pet.breed.color));
                } else {
                    // INVISIBLE rather than GONE, so the row keeps the label's space and its
                    // layout stays the same.
                    holder.type.setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
		}
	}

	/**
	 * Caches the four row views found by id, so a reused row is not searched again.
	 */
	private class PetViewHolder {
        public SimpleDraweeView icon;
		public TextView name;
        public TextView age;
        public RoundLetterView type;

        public PetViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.nickname);
            age = (TextView) view.findViewById(R.id.age);
            type = (RoundLetterView) view.findViewById(R.id.type);
        }
	}

    private OnRefreshListener mOnRefreshListener;

    /**
     * Host hook for load state: onActivityCreated fires onRefreshBegin, and every setData call
     * fires onRefreshComplete.
     */
    public interface OnRefreshListener {
        public void onRefreshBegin();
        public void onRefreshComplete(boolean hasMoreData);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

}
