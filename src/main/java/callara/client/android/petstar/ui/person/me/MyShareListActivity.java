/*
 * Hosts a MySpaceShareGridFragment that shows the user's photos and videos, inside a
 * pull-to-refresh view, under a title bar with a publish button. A pull asks the fragment to
 * refresh, and the pull view takes its scroll target from the fragment. The fragment reports the
 * start, end or failure of a refresh through its OnRefreshListener, which turns the pull view off
 * while loading and back on afterwards. Publishing requires the account to have a pet; without
 * one, a dialog offers to add one.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.uilibrary.title.TitleBar;

public class MyShareListActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private PullToRefreshView mPullToRefreshView;

    private MySpaceShareGridFragment mShareGridFragment;

    public static void launch(Activity activity) {
        if(activity != null) {
            activity.startActivity(new Intent(activity, MyShareListActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_shares);

        initTitleBar();

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull before the fragment exists is ignored.
                if(mShareGridFragment != null) {
                    mShareGridFragment.refreshData();
                }
            }
        });
        mPullToRefreshView.setListenerScrollerTargetCallBack(new PullToRefreshView.ListenerScrollerTargetCallBack() {
            @Override
            public View getScrollerTarget() {
                // Without a fragment there is no scroll target, so null is returned.
                return mShareGridFragment != null ? mShareGridFragment.getScrollTargerView() : null;
            }
        });

        // After a configuration change the restored fragment is reused instead of adding a second one.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.shares_framelayout);
        mShareGridFragment = restored instanceof MySpaceShareGridFragment ? (MySpaceShareGridFragment) restored : MySpaceShareGridFragment.newInstance();
        // The listener is set whether the fragment is new or restored, so either one reports its
        // refreshes to this activity's pull view.
        mShareGridFragment.setOnRefreshListener(new MySpaceShareGridFragment.OnRefreshListener() {
            @Override
            public void onRefreshBegin() {
                if(mPullToRefreshView != null) {
                    // Pulling is turned off while the fragment refreshes, and onRefreshComplete or
                    // onRefreshFail turn it back on.
                    mPullToRefreshView.setEnabled(false);
                }

                if(mShareGridFragment != null) {
                    mShareGridFragment.refreshData();
                }
            }

            @Override
            public void onRefreshComplete(boolean isEmpty) {
                if(mPullToRefreshView != null) {
                    mPullToRefreshView.setEnabled(true);
                    mPullToRefreshView.setRefreshComplete();
                }
            }

            @Override
            public void onRefreshFail() {
                if(mPullToRefreshView != null) {
                    mPullToRefreshView.setEnabled(true);
                    mPullToRefreshView.setRefreshFail();
                }
            }
        });

        // The two differ only when a new instance was created, for example when restored is null
        // on first launch, so only a new fragment is added.
        if (restored != mShareGridFragment) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.shares_framelayout, mShareGridFragment)
                    .commit();
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("照片与视频");
        mTitleBar.setRightView(R.drawable.icon_photo);

        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Publishing a share requires at least one pet
                if(!(getLoginAccount().hasPet())) {
                    new MaterialDialog.Builder(MyShareListActivity.this)
                            .title("提示")
                            .content("需要添加宠物才能发布分享")
                            .positiveText("添加宠物")
                            .negativeText("取消")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    // Opens the add-pet screen from the dialog's positive button;
                                    // cancelling just closes the dialog.
                                    AddPetActivity.launch(getActivity(), false);
                                }
                            })
                            .show();
                } else {
                    showShareActionMenu();
                }
            }
        });
    }
}
