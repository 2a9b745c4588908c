/*
 * Lets the user pick a pet race, or a leading unrestricted entry, and returns the choice to the
 * caller as the activity result. Races come from PetController.getPetRaces. Both the cached and
 * the network callbacks rebuild mPetRaceBeans with a synthetic entry of id 0 at position 0,
 * followed by the returned races, and BreedsRecyclerAdapter renders that list. Tapping position 0
 * returns that entry at once as a PetBreedBean. Tapping another race opens
 * PetBreedChoiceThreeActivity, and onActivityResult forwards its RESULT_OK data unchanged as this
 * activity's result.
 */
package callara.client.android.petstar.ui.find.square;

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

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.bean.PetRaceBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetPetRacesBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.pet.me.PetBreedChoiceThreeActivity;
import callara.client.android.uilibrary.ClientActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

public class NearPetFilterChoiceRaceActivity extends ClientActivity {
    /**
     * Request code for the breed screen; onActivityResult forwards only results carrying it.
     */
    private static final int REQUEST_CODE_CHOICE_FILTER_BREED = 0x9011;

    private LayoutInflater mLayoutInflater;

    private TitleBar mTitleBar;
    private ListView mRecyclerView;

    /**
     * After a load, index 0 holds the synthetic entry, which the click handler and getView pick
     * out by position alone.
     */
    private final List<PetRaceBean> mPetRaceBeans = new ArrayList<>();
    private final BreedsRecyclerAdapter mBreedsRecyclerAdapter = new BreedsRecyclerAdapter();

    private Controller mLastController;

    /**
     * A null activity does nothing; the caller's requestCode is what its own onActivityResult will
     * later receive.
     */
    public static void launch(Activity activity, int requestCode) {
        if (activity != null) {
            Intent intent = new Intent(activity, NearPetFilterChoiceRaceActivity.class);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wiki_choice_pet_race);

        initTitleBar();

        mLayoutInflater = LayoutInflater.from(this);

        mRecyclerView = (ListView) findViewById(R.id.breed_recycler_view);

        Drawable divider = getResources().getDrawable(R.drawable.divider);
        mRecyclerView.setDivider(divider);
        mRecyclerView.setAdapter(mBreedsRecyclerAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match mPetRaceBeans because no header is added, so position 0 is the
                // synthetic entry.
                PetRaceBean petRaceBean = (PetRaceBean) parent.getAdapter().getItem(position);
                if(position == 0) {
                    // 选择全部品种
                    PetBreedBean petBreedBean = new PetBreedBean();
                    // The synthetic race's id 0 and name are wrapped in a PetBreedBean and
                    // returned under the "result" extra.
                    petBreedBean.id = petRaceBean.id;
                    petBreedBean.name = petRaceBean.name;
                    Intent intent = new Intent();
                    intent.putExtra("result", petBreedBean);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    // 跳转到品种选择
                    PetBreedChoiceThreeActivity.launch(getActivity(), REQUEST_CODE_CHOICE_FILTER_BREED, petRaceBean.id, petRaceBean.name, true);
                }
            }
        });

        initData();
    }

    @Override
    public void finish() {
        super.finish();
        // Cancelling in finish covers each path that closes the screen here: the title-bar back
        // button, the direct selection and the forwarded breed result.
        if(mLastController != null) {
            mLastController.cancelController();
        }
    }

    private void initData() {
        mLastController = PetController.getInstance().getPetRaces(getLoginAccount(), new Listener<GetPetRacesBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetPetRacesBean result, Object... otherResults) {
                super.onCacheComplete(controller, result, otherResults);
                if (getContext() == null) {
                    return;
                }
                // Each callback rebuilds the list from scratch, so the network answer replaces
                // cached rows instead of appending to them.
                mPetRaceBeans.clear();
                // The synthetic entry is inserted first so that position 0 always means no
                // restriction.
                PetRaceBean all = new PetRaceBean();
                all.id = 0;
                all.name = "不限";
                mPetRaceBeans.add(all);
                if (result.races != null) {
                    if (!result.races.isEmpty()) {
                        mPetRaceBeans.addAll(result.races);
                    }
                }
                mBreedsRecyclerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onComplete(Controller controller, GetPetRacesBean result, Object... otherResults) {
                if (getContext() == null) {
                    return;
                }
                // Same rebuild as the cached path; an empty races list leaves only the synthetic
                // entry.
                mPetRaceBeans.clear();
                PetRaceBean all = new PetRaceBean();
                all.id = 0;
                all.name = "不限";
                mPetRaceBeans.add(all);
                // A null result would throw, since result itself is not checked.
                if (result.races != null) {
                    mPetRaceBeans.addAll(result.races);
                }
                mBreedsRecyclerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                if (getContext() == null) {
                    return;
                }
                // A failure only shows a toast; any rows already filled from cache stay on screen.
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("宠物种族");
        mTitleBar.setRightViewIsGone();

        // Back calls finish without setResult, so the caller receives no OK result.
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
        // Only a successful breed selection is forwarded; a cancelled breed screen leaves this
        // list open for another choice.
        if (requestCode == REQUEST_CODE_CHOICE_FILTER_BREED && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    private class BreedViewHolder {
        public SimpleDraweeView icon;
        public TextView name;

        public BreedViewHolder(View view) {
            icon =  (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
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
            BreedViewHolder viewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.wiki_choice_pet_race_list_item, null);

                viewHolder = new BreedViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (BreedViewHolder) convertView.getTag();
            }
            PetRaceBean petRaceBean = mPetRaceBeans.get(position);
            // Position 0 shows a bundled drawable through a Fresco controller built with the
            // view's old controller for reuse; other rows load the race icon at the S150 size.
            if(position == 0) {
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.all_breed_icon).build();
                DraweeController draweeController = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest)
                        .setOldController(viewHolder.icon.getController()).build();
                viewHolder.icon.setController(draweeController);
            } else {
                viewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(petRaceBean.icon)));
            }
            viewHolder.name.setText(petRaceBean.name);

            return convertView;
        }
    }
}
