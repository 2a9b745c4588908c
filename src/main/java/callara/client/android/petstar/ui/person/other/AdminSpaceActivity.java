/*
 * Shows a detail screen for the user id passed in the launching intent. If no usable id arrives,
 * it closes before any layout is set. The back button in the title bar finishes the screen.
 */
package callara.client.android.petstar.ui.person.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.android.AndroidUtils;

public class AdminSpaceActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private ImageView mIconView;
    private TextView mNameView;
    private TextView mIntroduceView;
    private TextView mContentView;

    private long mUid;

    /**
     * The null check makes a call without an activity do nothing. The id travels under the "uid"
     * extra, which onCreate reads back.
     */
    public static void launch(Activity activity, long uid) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AdminSpaceActivity.class).putExtra("uid", uid));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUid = getIntent().getLongExtra("uid", -1);
        // An intent without the extra yields the default -1, so the screen closes at once. The
        // return skips setContentView and the view lookups on a finishing activity.
        if (mUid < 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_admin_space);
        initTitleBar();

        mIconView = (ImageView) findViewById(R.id.icon);
        mNameView = (TextView) findViewById(R.id.name);
        mIntroduceView = (TextView) findViewById(R.id.introduce);
        mContentView = (TextView) findViewById(R.id.content);

    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("详情");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A repeated tap that AndroidUtils judges too quick is ignored, so one back press
                // cannot finish twice.
                if (!AndroidUtils.isFastDoubleClick()) {
                    finish();
                }
            }
        });
    }
}
