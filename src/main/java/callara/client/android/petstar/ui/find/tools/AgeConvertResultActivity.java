/*
 * Shows the result of an age conversion passed in extras by the launching screen. It displays the
 * pet's age label, the size label for dogs, and the returned human age in years and months. The
 * same values are joined into a share text that a share sheet sends to one of five social targets
 * chosen by item position. The screen closes itself at once when the result or the kind is
 * missing.
 */
package callara.client.android.petstar.ui.find.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.AgeConvertBean;
import callara.client.android.petstar.R;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareActivity;
import callara.client.android.uilibrary.title.TitleBar;

public class AgeConvertResultActivity extends ShareActivity {
    private TitleBar mTitleBar;
    private TextView mBodySizeTextView;
    private TextView mMonthsTextView;
    private TextView mAgeTextView;

    private AgeConvertBean mAgeConvertBean;
    private String mWeight;
    private int mPetType;
    private String mShareContent;
    private String mPetBrithMonth;

    /**
     * Cat entry point. No weight extra is set, so mWeight stays null, which works because only the
     * dog branch reads it. The extra keys must match the reads in onCreate.
     */
    public static void launch(Activity activity, int petType, String petBrithMonth, AgeConvertBean result) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AgeConvertResultActivity.class).putExtra("petType", petType).putExtra("petBrithMonth", petBrithMonth).putExtra("result", result));
        }
    }

    /**
     * Dog entry point, which adds the size label under "weight".
     */
    public static void launch(Activity activity, int petType, String petBrithMonth, String weight, AgeConvertBean result) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AgeConvertResultActivity.class).putExtra("petType", petType).putExtra("petBrithMonth", petBrithMonth).putExtra("weight", weight).putExtra("result", result));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAgeConvertBean = (AgeConvertBean) getIntent().getSerializableExtra("result");
        mWeight = getIntent().getStringExtra("weight");
        mPetType = getIntent().getIntExtra("petType", -1);
        mPetBrithMonth = getIntent().getStringExtra("petBrithMonth");
        // A missing "petType" extra reads as -1 and a missing result as null; either case closes
        // the screen before any layout is set.
        if (mAgeConvertBean == null || mPetType < 0) {
            finish();
            return;
        }

        // Kind 1 loads the dog layout and kind 2 the cat layout, matching the codes sent by the
        // input screen.
        if (mPetType == 1) {
            setContentView(R.layout.activity_age_convert_result_dog);
        } else if (mPetType == 2) {
            setContentView(R.layout.activity_age_convert_result_cat);
        }

        initTitleBar();

        mBodySizeTextView = (TextView) findViewById(R.id.body_size);
        mMonthsTextView = (TextView) findViewById(R.id.months);
        mAgeTextView = (TextView) findViewById(R.id.age);
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });

        refreshData();
    }

    private void refreshData() {
        mMonthsTextView.setText(mPetBrithMonth);
        // humanAge is a month count. For example, 30 gives 2 years and 6 months, shown with both
        // parts, while 24 gives 2 years with the month part left off.
        int month = mAgeConvertBean.humanAge % 12;
        int age = mAgeConvertBean.humanAge / 12;
        if (month > 0) {
            mAgeTextView.setText(age + "岁" + month + "个月");
        } else {
            mAgeTextView.setText(age + "岁");
        }
        if (mPetType == 1) {
            mBodySizeTextView.setText(mWeight);
            // The share text copies the age view's text, so it must be built after the setText
            // calls above.
            mShareContent = "我的狗狗" + mPetBrithMonth + ",相当于人类年龄的" + mAgeTextView.getText().toString();
        } else if (mPetType == 2) {
            mShareContent = "我的猫咪" + mPetBrithMonth + ",相当于人类年龄的" + mAgeTextView.getText().toString();
        }
    }

    private void share() {
        ActionShareView shareView = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager()).setCancelableOnTouchOutside(true).show();
        shareView.setActionShareListener(new ActionShareView.ActionShareListener() {
            @Override
            public void onItemClick(int position) {
                super.onItemClick(position);
                // Item positions 0 to 4 pick Weibo, QQ, QZone, WeChat and WeChat Moments, each
                // with its own share link from WebUrlConfig; any other position does nothing.
                if (position == 0) {
                    shareToWeibo(mShareContent + " " + WebUrlConfig.getShareUrl(WebUrlConfig.SHARE_FROM_WEIBO), "");
                } else if (position == 1) {
                    shareToQQ("宠的年龄转换很有意思哇~", mShareContent, LOGO_IMAGE_PATH, WebUrlConfig.getShareUrl(WebUrlConfig.SHARE_FROM_QQ), true);
                } else if (position == 2) {
                    shareToQZone("", mShareContent + "（来自有宠）", LOGO_IMAGE_PATH, WebUrlConfig.getShareUrl(WebUrlConfig.SHARE_FROM_QZONE), true);
                } else if (position == 3) {
                    shareToWechat("有宠的宠物年龄转换很有意思！", mShareContent, LOGO_IMAGE_PATH, WebUrlConfig.getShareUrl(WebUrlConfig.SHARE_FROM_WECHAT), 4);
                } else if (position == 4) {
                    shareToWechatMoments(mShareContent, "", LOGO_IMAGE_PATH, WebUrlConfig.getShareUrl(WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4);
                }
            }
        });
    }

    /**
     * Sets the title, hides the right view, and makes the back view close the screen.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("计算结果");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
