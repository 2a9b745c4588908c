/*
 * Shows one pet food's icon, brand, origin and HTML description, loaded by id through
 * PetController, and can add a title-bar link to the full food list for a pet race. The three
 * intent extras set in launch decide the content, whether that link appears and which race list it
 * opens.
 */
package callara.client.android.petstar.ui.pet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;

public class PetFoodDetailActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private SimpleDraweeView mIconImageView;
    private TextView mBrandNameTextView;
    private TextView mOriginTextView;
    private TextView mContentTextView;

    private int mPetFoodId;
    private int mPetRaceId;
    private boolean isShowAll;
    private PetFoodBean mPetFoodBean;

    public static void launch(Activity activity, int petRaceId, int petFoodId, boolean isShowAll) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, PetFoodDetailActivity.class).putExtra("petFoodId", petFoodId).putExtra("petRaceId", petRaceId).putExtra("isShowAll", isShowAll));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The race id is not checked, so if the extra is absent the all-foods link passes -1 on.
        mPetRaceId = getIntent().getIntExtra("petRaceId", -1);
        isShowAll = getIntent().getBooleanExtra("isShowAll", false);
        mPetFoodId = getIntent().getIntExtra("petFoodId", -1);
        // Zero or negative food ids, including the -1 default, close the screen before any layout
        // is set.
        if (mPetFoodId <= 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_pet_food_detail);
        mIconImageView = (SimpleDraweeView) findViewById(R.id.icon);
        mBrandNameTextView = (TextView) findViewById(R.id.brand);
        mOriginTextView = (TextView) findViewById(R.id.origin);
        mContentTextView = (TextView) findViewById(R.id.content);
        // isShowAll is read above because initTitleBar uses it, and the views are bound before
        // initData because the listener may fill them as soon as a result arrives.
        initTitleBar();
        initData();
    }

    private void initData() {
        PetController.getInstance().getPetFoodDetail(getLoginAccount(), mPetFoodId, mPetFoodDetailListener);
    }

    /**
     * Cached and network results are handled the same way: the later one replaces the earlier, and
     * a null result clears mPetFoodBean while refreshFoodInfo leaves the views showing what they
     * already had.
     */
    private Listener<PetFoodBean> mPetFoodDetailListener = new Listener<PetFoodBean>() {

        @Override
        public void onCacheComplete(Controller controller, PetFoodBean result, Object... otherResults) {
            mPetFoodBean = result;
            refreshFoodInfo();
        }

        @Override
        public void onComplete(Controller controller, PetFoodBean result, Object... otherResults) {
            mPetFoodBean = result;
            refreshFoodInfo();
        }
    };

    private void refreshFoodInfo() {
        if (mPetFoodBean != null) {
            mIconImageView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(mPetFoodBean.icon)));
            mBrandNameTextView.setText(mPetFoodBean.brand);
            mOriginTextView.setText(mPetFoodBean.origin);
            // The description is parsed as HTML, so tags in content render as styled text rather
            // than appearing literally.
            mContentTextView.setText(Html.fromHtml(mPetFoodBean.content));
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("主粮品牌");
        // Without isShowAll the right view is hidden, so no list link exists.
        if (isShowAll) {
            mTitleBar.setRightView("所有宠粮");
            mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PetFoodListActivity.launch(getActivity(), mPetRaceId);
                }
            });
        } else {
            mTitleBar.setRightViewIsGone();
        }
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the screen at once; there is no fast double-click check here.
                finish();
            }
        });
    }
}
