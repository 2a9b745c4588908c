/*
 * Shows an expert's profile fields and may fill the same views up to three times: from a bean
 * passed in the intent, from the cached detail and from the server reply. Every source goes
 * through showExpert, so whichever arrives last stays on screen. A missing or non-positive uid
 * closes the screen before any layout is set.
 */
package callara.client.android.petstar.ui.find.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.ExpertBean;
import callara.client.android.library.controller.FindHelpController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;

/**
 * Profile page of an expert: avatar, name, title, speciality, introduction and company. A bean
 * passed in shows at once; the profile is then loaded by uid (cache first, then the server).
 */
public class ExpertSpaceActivity extends PetstarActivity {

    private SimpleDraweeView mIconView;
    private TextView mNameView;
    private TextView mTitleView;
    private TextView mSpecialtyView;
    private TextView mIntroductionView;
    private TextView mCompanyNameView;
    private TextView mCompanyIntroductionView;

    /**
     * Only the uid is passed, so the page starts blank until the cached or server detail arrives.
     */
    public static void launch(Activity activity, long uid) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ExpertSpaceActivity.class).putExtra("uid", uid));
        }
    }

    /**
     * Does nothing for a null activity or expert; the bean goes along as a Serializable extra so
     * onCreate can show it before any request returns.
     */
    public static void launch(Activity activity, ExpertBean expert) {
        if (activity != null && expert != null) {
            activity.startActivity(new Intent(activity, ExpertSpaceActivity.class).putExtra("uid", expert.uid).putExtra("expert", expert));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 is the default when the extra is missing, so a missing uid and a zero or negative one
        // both finish here.
        long uid = getIntent().getLongExtra("uid", -1);
        if (uid <= 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_expert_space);
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView("专家详情");
        titleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mIconView = (SimpleDraweeView) findViewById(R.id.icon);
        mNameView = (TextView) findViewById(R.id.name);
        mTitleView = (TextView) findViewById(R.id.title);
        mSpecialtyView = (TextView) findViewById(R.id.specialty);
        mIntroductionView = (TextView) findViewById(R.id.introduce);
        mCompanyNameView = (TextView) findViewById(R.id.company_name);
        mCompanyIntroductionView = (TextView) findViewById(R.id.company_introduce);

        // The passed-in bean is shown at once so the page is not empty while the detail loads.
        ExpertBean expert = (ExpertBean) getIntent().getSerializableExtra("expert");
        if (expert != null) {
            showExpert(expert);
        }
        FindHelpController.getInstance().getExpertDetail(getLoginAccount(), uid, new Listener<ExpertBean>() {
            @Override
            public void onCacheComplete(Controller controller, ExpertBean result, Object... otherResults) {
                showExpert(result);
            }

            @Override
            public void onComplete(Controller controller, ExpertBean result, Object... otherResults) {
                showExpert(result);
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                // On failure the screen keeps whatever it showed last, from the passed-in bean or
                // the cache, and only a toast appears.
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    /**
     * Overwrites every field, so a null field from a newer source blanks the older value; the
     * avatar address comes from ImageDisplayer.getS150PicUrl and is parsed to a Uri for the drawee
     * view.
     */
    private void showExpert(ExpertBean expert) {
        mIconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(expert.icon)));
        mNameView.setText(expert.name);
        mTitleView.setText(expert.title);
        mSpecialtyView.setText(expert.specialty);
        mIntroductionView.setText(expert.introduction);
        mCompanyNameView.setText(expert.companyName);
        mCompanyIntroductionView.setText(expert.companyIntroduction);
    }
}
