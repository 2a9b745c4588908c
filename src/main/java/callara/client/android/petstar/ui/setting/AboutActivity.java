/*
 * Shows the About screen: a fixed version label plus rows that open the user agreement and the
 * website in PublicWebViewActivity, replay the guide screens, start the phone dialer, or open an
 * email composer. Each row's click listener is wired up in onCreate after the layout and title bar
 * are set.
 */
package callara.client.android.petstar.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.petstar.ui.guide.GuideActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.utils.android.IntentUtils;

public class AboutActivity extends PetstarActivity {
    /**
     * The number handed to IntentUtils.dialPhone when the phone row is tapped.
     */
    private static final String PHONE_NUM = "01234567890";
    /**
     * The recipient handed to IntentUtils.sendEmail when the email row is tapped.
     */
    private static final String EMAIL = "support@petapp.example";

    private TitleBar mTitleBar;

    private RoundLetterView mBreedTextView;

    /**
     * A null activity is ignored, so callers need no check of their own.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AboutActivity.class));
        }
    }

    /**
     * The right-hand title view is hidden because this screen has no action. Back just finishes.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("关于有宠");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        initTitleBar();

        mBreedTextView = (RoundLetterView) findViewById(R.id.type);
        // The version label is a literal string set on the RoundLetterView, so it must be edited
        // by hand when the app version changes.
        mBreedTextView.setTitleText("V 1.0.0");

        findViewById(R.id.agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the agreement page inside the app's own web view, titled "有宠用户服务协议".
                PublicWebViewActivity.launch(getActivity(),
                                             "http://www.petapp.example/app/info/agreement.html",
                                             "有宠用户服务协议");
            }
        });

        findViewById(R.id.welcome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-opens the guide screens from the About page. This activity stays on the back
                // stack.
                GuideActivity.launch(getActivity());
            }
        });

        findViewById(R.id.phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Intent built by IntentUtils is started directly. No check is made that an
                // app can handle it.
                Intent intent = IntentUtils.dialPhone(PHONE_NUM);
                startActivity(intent);
            }
        });

        findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subject and body are passed as empty strings, so the composer opens with only
                // the recipient filled in.
                Intent intent = IntentUtils.sendEmail(EMAIL, "", "");
                startActivity(intent);
            }
        });

        findViewById(R.id.website).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the website in the same in-app web view used for the agreement, with its
                // own title.
                PublicWebViewActivity.launch(getActivity(),
                                             "http://www.petapp.example/wap",
                                             "有宠-最好玩的宠物社区");
            }
        });
    }
}
