/*
 * Lists the pet races fetched through PetController so the user can pick one and open
 * DiseaseWikiActivity with that race's name and id. initData fills mPetRaceBeans, first from cache
 * when one exists and then from the network. BreedsRecyclerAdapter reads that list directly, and
 * each result replaces it whole and notifies the adapter. The LoadingView state follows the same
 * callbacks, and finish cancels the request.
 */
package callara.client.android.petstar.ui.find.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.PetRaceBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetPetRacesBean;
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

public class DiseaseWikiChoiceRaceActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private LoadingView mLoadingView;
    private LayoutInflater mLayoutInflater;

    private ListView mRecyclerView;
    /**
     * Backing list of the adapter. It is changed only in request callbacks, each followed by
     * notifyDataSetChanged so the ListView's count stays in step.
     */
    private final List<PetRaceBean> mPetRaceBeans = new ArrayList<PetRaceBean>();
    private final BreedsRecyclerAdapter mBreedsRecyclerAdapter = new BreedsRecyclerAdapter();

    private Controller mLastController;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, DiseaseWikiChoiceRaceActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wiki_choice_pet_race);

        initTitleBar();
        mLayoutInflater = LayoutInflater.from(this);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);


        mRecyclerView = (ListView) findViewById(R.id.breed_recycler_view);
        Drawable drawable = getResources().getDrawable(R.drawable.divider);
        mRecyclerView.setDivider(drawable);
        // The adapter is attached while the list is still empty, so no rows show until a callback
        // fills it.
        mRecyclerView.setAdapter(mBreedsRecyclerAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PetRaceBean petRaceBean = (PetRaceBean) parent.getAdapter().getItem(position);
                if (petRaceBean != null) {
                    // Passes the race name for the title and its id, which DiseaseWikiActivity
                    // needs to be non-negative or it closes at once.
                    DiseaseWikiActivity.launch(getActivity(), petRaceBean.name, petRaceBean.id);
                }
            }
        });

        initData();
    }

    @Override
    public void finish() {
        // Cancelling after closing stops the request from feeding a finished screen; the callbacks
        // also check getContext.
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    private void initData() {
        // A cached result may arrive first and the network result then replaces it; each callback
        // rebuilds mPetRaceBeans from scratch.
        mLastController = PetController.getInstance().getPetRaces(getLoginAccount(), new Listener<GetPetRacesBean>() {

            @Override
            public void onCacheComplete(Controller controller, GetPetRacesBean result, Object... otherResults) {
                // Cached races fill the list but leave the loading view as it is; onComplete later
                // decides between hiding it and showing the no-data view.
                super.onCacheComplete(controller, result, otherResults);
                if (getContext() != null) {
                    mPetRaceBeans.clear();
                    if (result.races != null && !result.races.isEmpty()) {
                        mPetRaceBeans.addAll(result.races);
                    }
                    mBreedsRecyclerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                // With no cache, the waiting message stays until onComplete or onFail replaces it.
                mLoadingView.setLoading("正在载入中,请稍候...");
            }

            @Override
            public void onComplete(Controller controller, GetPetRacesBean result, Object... otherResults) {
                if (getContext() != null) {
                    mPetRaceBeans.clear();
                    // A null list clears the items and leads to the no-data view.
                    if (result.races != null) {
                        mPetRaceBeans.addAll(result.races);
                    }
                    mBreedsRecyclerAdapter.notifyDataSetChanged();
                    if (!mPetRaceBeans.isEmpty()) {
                        mLoadingView.setLoading(false);
                    } else {
                        mLoadingView.setNoDataVisible("没有查找到相关品种");
                    }
                }
            }

            @Override
            public void onFail(Controller controller, ClientException exception) {
                if (getContext() != null) {
                    // With nothing listed yet, the failure view offers a retry that reruns
                    // initData and replaces mLastController. Otherwise the cached list stays and
                    // only a toast shows the error.
                    if (mPetRaceBeans.isEmpty()) {
                        mLoadingView.setLoadFailVisible(exception.getDetail());
                        mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
                            @Override
                            public void onClickFailView() {
                                initData();
                            }
                        });
                    } else {
                        ToastUtils.show(getContext(), exception.getDetail());
                    }
                }
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("种族疾病");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private class BreedViewHolder {
        public SimpleDraweeView icon;
        public TextView name;
        public BreedViewHolder(View itemView) {
            icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }

    private class BreedsRecyclerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPetRaceBeans.size();
        }

        @Override
        public PetRaceBean getItem(int position) {
            return mPetRaceBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BreedViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.wiki_choice_pet_race_list_item, null);
                holder = new BreedViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (BreedViewHolder) convertView.getTag();
            }
            PetRaceBean petRaceBean = mPetRaceBeans.get(position);
            // The icon is loaded from the URL that ImageDisplayer.getS150PicUrl builds from the
            // race's icon value, parsed by UriUtils.
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(petRaceBean.icon)));
            // Appends the same suffix that DiseaseWikiActivity adds to the race name in its title,
            // so the row text matches the screen it opens.
            holder.name.setText(petRaceBean.name + "疾病");
            return convertView;
        }
    }
}
