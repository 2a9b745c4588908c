/*
 * Hosts a PetSpaceShareGridFragment showing one pet's shares inside a pull-to-refresh container,
 * and keeps the two in step. A pull calls the fragment's refreshData. The fragment's callbacks
 * switch the pull control off while a refresh runs, then back on, and mark it complete or failed.
 * The title bar offers a photo action only when the "isMe" extra is true.
 */
package callara.client.android.petstar.ui.pet.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;

public class PetShareListActivity extends PetstarActivity {
    private TitleBar mTitleBar;

    private PullToRefreshView mPullToRefreshView;

    private PetSpaceShareGridFragment mShareGridFragment;

    private boolean isMe;

    /**
     * The pet id must be positive or the screen closes at once; isMe decides whether the photo
     * button is shown.
     */
    public static void launch(Activity activity, long petId, boolean isMe) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, PetShareListActivity.class).putExtra("petId", petId).putExtra("isMe", isMe));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long petId = getIntent().getLongExtra("petId", -1);
        isMe = getIntent().getBooleanExtra("isMe", false);
        // A missing id (-1) or 0 ends the activity before any layout or fragment is created.
        if (petId <= 0) {
            finish();
        } else {
            setContentView(R.layout.activity_my_pet_shares);
            initTitleBar();
            mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
            mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (mShareGridFragment != null) {
                        mShareGridFragment.refreshData();
                    }
                }
            });
            // After a configuration change the restored fragment is reused instead of adding a second one.
            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.shares_framelayout);
            mShareGridFragment = restored instanceof PetSpaceShareGridFragment ? (PetSpaceShareGridFragment) restored : PetSpaceShareGridFragment.newPetSharesInstance(petId);
            // The listener is set on restored fragments as well as new ones, so callbacks always
            // reach this activity's pull view.
            mShareGridFragment.setOnRefreshListener(new PetSpaceShareGridFragment.OnRefreshListener() {
                @Override
                public void onRefreshBegin() {
                    if (null != mPullToRefreshView) {
                        // Disabling the pull control while the fragment refreshes stops a pull
                        // from starting a second refresh; both completion callbacks turn it back
                        // on.
                        mPullToRefreshView.setEnabled(false);
                    }
                    if (mShareGridFragment != null) {
                        mShareGridFragment.refreshData();
                    }
                }

                @Override
                public void onRefreshComplete(boolean isEmpty) {
                    if (null != mPullToRefreshView) {
                        mPullToRefreshView.setEnabled(true);
                        mPullToRefreshView.setRefreshComplete();
                    }
                }

                @Override
                public void onRefreshFail() {
                    if (null != mPullToRefreshView) {
                        mPullToRefreshView.setEnabled(true);
                        mPullToRefreshView.setRefreshFail();
                    }
                }
            });
            // Only a newly created fragment is added; a restored one is already attached to the
            // container.
            if (restored != mShareGridFragment) {
                getSupportFragmentManager().beginTransaction().add(R.id.shares_framelayout, mShareGridFragment).commit();
            }
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("照片与视频");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The right-hand photo button, which opens showShareActionMenu, is added only for the
        // user's own pet.
        if (isMe) {
            mTitleBar.setRightView(R.drawable.icon_photo);
            mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showShareActionMenu();
                }
            });
        }
    }
}
