/*
 * Shows a list of pet races and lets the user pick one as the first of two choice steps. Races
 * come from PetController.getPetRaces, filled first from cache and then from the server. Tapping a
 * row opens PetBreedChoiceTwoActivity for a result, passing the race id and name. When that step
 * returns RESULT_OK, this screen hands the same Intent back to whoever started it through launch,
 * then closes. Closing the screen through finish cancels any pending race request.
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
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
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

/**
 * 宠物品种选择（第一项）
 */
public class PetBreedChoiceOneActivity extends PetstarActivity{

    /**
     * Marks the second-step result in onActivityResult; results under any other request code are
     * only passed to super.
     */
    private static final int REQUEST_CODE_CHOICE_TWO = 0x00008001;

    private TitleBar mTitleBar;
    private ListView mRecyclerView;
    private LayoutInflater mLayoutInflater;

    /**
     * The adapter reads this list directly instead of keeping its own copy, so every change to it
     * must be followed by notifyDataSetChanged.
     */
    private final List<PetRaceBean> mPetRaceBeans = new ArrayList<PetRaceBean>();
    private final BreedsRecyclerAdapter mBreedsRecyclerAdapter = new BreedsRecyclerAdapter();

    /**
     * Kept so that finish can cancel the race request if it is still running.
     */
    private Controller mLastController;
    private MaterialDialog mMaterialDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_breed_choice_one);
        initTitleBar();
        mLayoutInflater = LayoutInflater.from(this);
        mRecyclerView = (ListView) findViewById(R.id.breed_recycler_view);
        mRecyclerView.setDividerHeight(0);
        mRecyclerView.setAdapter(mBreedsRecyclerAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Resolves the tapped row through the adapter's getItem, which returns the
                // PetRaceBean at that position in mPetRaceBeans.
                PetRaceBean petRaceBean = (PetRaceBean) parent.getAdapter().getItem(position);
                PetBreedChoiceTwoActivity.launch(getActivity(), REQUEST_CODE_CHOICE_TWO, petRaceBean.id, petRaceBean.name);
            }
        });
        initData();
    }

    @Override
    public void finish() {
        super.finish();
        // Every way out that goes through finish cancels the request: the title bar back button,
        // and a successful second step.
        if (mLastController != null){
            mLastController.cancelController();
        }
    }

    /**
     * The list may be filled twice: first from cache, then from the server response. Each pass
     * clears the list before adding, so entries never pile up. A null races field leaves the list
     * empty.
     */
    private void initData(){
        mLastController = PetController.getInstance()
                .getPetRaces(getLoginAccount(), new Listener<GetPetRacesBean>() {
                    @Override
                    public void onCacheComplete(Controller controller, GetPetRacesBean result, Object... otherResults) {
                        super.onCacheComplete(controller, result, otherResults);
                        // Each callback checks getContext() before it touches the list or shows a
                        // toast.
                        if (getContext() != null){
                            mPetRaceBeans.clear();
                            if (result.races != null){
                                mPetRaceBeans.addAll(result.races);
                            }
                            mBreedsRecyclerAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onComplete(Controller controller, GetPetRacesBean result, Object... otherResults) {
                        if (getContext() != null){
                            mPetRaceBeans.clear();
                            if (result.races != null){
                                mPetRaceBeans.addAll(result.races);
                            }
                            mBreedsRecyclerAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFail(Controller controller, ClientException error) {
                        if (getContext() != null){
                            // The list is left as it was, so entries already loaded from cache
                            // stay visible after the server request fails.
                            ToastUtils.show(getContext(), error.getDetail());
                        }
                    }
                });
    }

    /**
     * 初始化导航栏
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("宠物种类");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving this way sets no result, so the caller gets RESULT_CANCELED by default.
                finish();
            }
        });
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
            // Every row reports id 0; the click handler looks rows up by position, so ids are
            // never used.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BreedViewHolder holder;
            // A new row is inflated and its holder stored in the view's tag. A recycled row reuses
            // that holder, so findViewById runs only once per row view.
            if (convertView == null){
                convertView = mLayoutInflater.inflate(R.layout.pet_breed_choice_one_list_item, null);
                holder = new BreedViewHolder(convertView);
                convertView.setTag(holder);
            }else {
                holder = (BreedViewHolder) convertView.getTag();
            }
            PetRaceBean petRaceBean = mPetRaceBeans.get(position);
            // Turns the race icon into its 150-size picture URL with ImageDisplayer.getS150PicUrl,
            // then parses it into a Uri for the SimpleDraweeView.
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(petRaceBean.icon)));
            holder.name.setText(petRaceBean.name);
            return convertView;
        }
    }

    private class BreedViewHolder{
        public SimpleDraweeView icon;
        public TextView name;
        public BreedViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
        }
    }

    public static void launch(Activity activity, int requestCode) {
        // A null activity makes this a silent no-op, and no screen is started.
        if(activity != null){
            Intent intent = new Intent(activity, PetBreedChoiceOneActivity.class);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOICE_TWO){
            // Only a successful second step closes this screen. A cancelled one returns to the
            // list, so the user can pick another race.
            if (resultCode == RESULT_OK){
                // Forwards the second step's data Intent unchanged, so the caller of launch gets
                // the breed chosen there.
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }
}
