/*
 * Shows a three-column grid of popular breeds for the race id and name passed in the launching
 * Intent, and hands the chosen breed back to the caller. initData asks PetController for the hot
 * breeds. Its cache and network callbacks both refill mPetBreedBeans, which the adapter reads
 * directly. Tapping a cell finishes with RESULT_OK and the PetBreedBean under the "result" extra.
 * The "all breeds" text opens PetBreedChoiceThreeActivity instead, and an OK result from it is
 * passed straight back to this screen's caller.
 */
package callara.client.android.petstar.ui.pet.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetHotPetBreedsBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class PetBreedChoiceTwoActivity extends PetstarActivity {
    /**
     * Marks the result coming back from the full breed list so that onActivityResult can tell it
     * apart from other results.
     */
    private static final int REQUEST_CODE_CHOICE_THREE = 0x8002;

    private TitleBar mTitleBar;
    private TextView mOtherBreedView;
    private LoadingView mLoadingView;
    private GridView mRecyclerView;

    private int mRaceId;
    private String mRaceName;

    /**
     * The adapter's only data source; load callbacks clear and refill it on the main listener
     * path, and getCount, getItem and getView index into it directly.
     */
    private final List<PetBreedBean> mPetBreedBeans = new ArrayList<PetBreedBean>();
    private final BreedsRecyclerAdapter mBreedsRecyclerAdapter = new BreedsRecyclerAdapter();

    private Controller mLastController;

    private LayoutInflater mLayoutInflater;

    /**
     * Does nothing for a null activity; the picked breed reaches the caller's onActivityResult
     * under the requestCode given here, with the extras "raceId" and "raceName".
     */
    public static void launch(Activity activity, int requestCode, int raceId, String raceName) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, PetBreedChoiceTwoActivity.class).putExtra("raceId", raceId).putExtra("raceName", raceName), requestCode);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRaceName = getIntent().getStringExtra("raceName");
        // A missing extra yields -1, so the screen closes before any view is set up; a race id of
        // 0 is still accepted.
        mRaceId = getIntent().getIntExtra("raceId", -1);
        if (mRaceId < 0) {
            finish();
        } else {
            setContentView(R.layout.activity_pet_breed_choice_two);
            initTitleBar();
            mLayoutInflater = LayoutInflater.from(this);
            mOtherBreedView = (TextView) findViewById(R.id.other_breed);
            mOtherBreedView.setText("全部"+mRaceName+"品种");
            mOtherBreedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen breed comes back through onActivityResult under
                    // REQUEST_CODE_CHOICE_THREE rather than through the grid's click handler.
                    PetBreedChoiceThreeActivity.launch(getActivity(), REQUEST_CODE_CHOICE_THREE, mRaceId, mRaceName, true);
                }
            });
            mLoadingView = (LoadingView) findViewById(R.id.loadingView);
            mRecyclerView = (GridView) findViewById(R.id.breed_recycler_view);
            mRecyclerView.setNumColumns(3);
            mRecyclerView.setAdapter(mBreedsRecyclerAdapter);
            mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Items are looked up by position, because getItemId returns 0 for every cell.
                    PetBreedBean petBreedBean = (PetBreedBean) parent.getAdapter().getItem(position);
                    if (petBreedBean != null) {
                        Intent intent = new Intent();
                        intent.putExtra("result", petBreedBean);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });
            initData();
        }
    }

    /**
     * Also runs again when the failure view's retry is clicked, so the same request and listener
     * logic serves both the first load and any retries.
     */
    private void initData() {
        PetController.getInstance().getHotPetRaces(getLoginAccount(), mRaceId, new Listener<GetHotPetBreedsBean>() {
            @Override
            public void onStart(Controller controller) {

            }

            @Override
            public void onCacheComplete(Controller controller, GetHotPetBreedsBean result, Object... otherResults) {
                // The list is emptied and the grid invalidated before refilling, so a null breeds
                // field leaves an empty grid rather than stale entries.
                mPetBreedBeans.clear();
                mBreedsRecyclerAdapter.notifyDataSetInvalidated();
                if (result.breeds != null) {
                    mPetBreedBeans.addAll(result.breeds);
                    mBreedsRecyclerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                // With nothing cached, the loading state stays up until onComplete or onFail
                // replaces it.
                mLoadingView.setLoading("正在载入中,请稍候...");
            }

            @Override
            public void onComplete(Controller controller, GetHotPetBreedsBean result, Object... otherResults) {
                mPetBreedBeans.clear();
                mBreedsRecyclerAdapter.notifyDataSetInvalidated();
                if (result.breeds != null) {
                    mPetBreedBeans.addAll(result.breeds);
                    mBreedsRecyclerAdapter.notifyDataSetChanged();
                }
                // The outcome depends on the list after refilling: any breeds hide the loader,
                // none shows the "no hot breeds" message.
                if (!mPetBreedBeans.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("还没有热门品种噢");
                }
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                // The full-screen failure view with retry appears only when nothing is displayed;
                // if cached breeds are already shown, a toast reports the error and the grid stays
                // as it is.
                if (mPetBreedBeans.isEmpty()) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
                        @Override
                        public void onClickFailView() {
                            initData();
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("热门品种");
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
        if (requestCode == REQUEST_CODE_CHOICE_THREE) {
            if (resultCode == RESULT_OK) {
                // The third screen's Intent is forwarded unchanged, so the caller gets the same
                // extras as for a pick made here; a cancelled result leaves this screen open.
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    private class BreedViewHolder {
        public SimpleDraweeView icon;
        public TextView name;

        public BreedViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
        }
    }

    private class BreedsRecyclerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPetBreedBeans.size();
        }

        @Override
        public PetBreedBean getItem(int position) {
            return mPetBreedBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; selection relies on position alone.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BreedViewHolder holder = null;
            if (convertView == null) {
                // Views are inflated without a parent and reused through the tag holder, so the
                // findViewById lookups run once per recycled view.
                convertView = mLayoutInflater.inflate(R.layout.pet_breed_choice_two_list_item, null);
                holder = new BreedViewHolder(convertView);
                // Setting this once on creation keeps every icon square for as long as the view is
                // recycled.
                holder.icon.setAspectRatio(1f);
                convertView.setTag(holder);
            } else {
                holder = (BreedViewHolder) convertView.getTag();
            }
            PetBreedBean petBreedBean = mPetBreedBeans.get(position);
            // Each icon is loaded from the URL built by ImageDisplayer.getS100PicUrl from the
            // breed's icon value.
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(petBreedBean.icon)));
            holder.name.setText(petBreedBean.name);
            return convertView;
        }
    }
}
