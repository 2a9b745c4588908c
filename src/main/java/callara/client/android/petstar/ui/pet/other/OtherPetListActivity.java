/*
 * Shows another user's pets, picked by uid, in a pull-to-refresh list. launch passes the uid and
 * nick name as extras. onCreate finishes at once when the uid is missing or not positive;
 * otherwise it sets the title from the nick name, attaches or reuses an OtherPetListFragment, and
 * wires the pull-to-refresh view to it. refreshData fetches the user info through UserController
 * and hands the user and pets to the fragment. Pulling is disabled during the first load and
 * re-enabled by the final success or failure callback.
 */
package callara.client.android.petstar.ui.pet.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

/**
 * 他人宠物列表界面
 */
public class OtherPetListActivity extends PetstarActivity {

    /**
     * Does nothing when activity is null. The extra keys "uid" and "nickName" must match the keys
     * onCreate reads.
     */
    public static void launch(Activity activity, long uid, String nickName) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, OtherPetListActivity.class)
                    .putExtra("uid", uid)
                    .putExtra("nickName", nickName));
        }
    }

    /**
     * Id of the user whose pets are shown. It is read with a default of 0, so an absent extra
     * leads to finish().
     */
    private long mUid;
    private String mNickName;
    /**
     * Latest result from refreshData; both the cached and the final callback replace it.
     */
    private UserInfoBean mUserInfoBean;
    private OtherPetListFragment mPetListFragment;
    private TitleBar mTitleBar;
    private PullToRefreshView mPullToRefreshView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUid = getIntent().getLongExtra("uid", 0);
        mNickName = getIntent().getStringExtra("nickName");

        // A uid of 0 (no extra) or below closes the screen before any layout is set, so none of
        // the view fields are assigned.
        if (mUid <= 0) {
            finish();
        } else {
            setContentView(R.layout.activity_other_pets);

            initTitleBar();

            // Passed false, so the list gets no header or footer views.
            // After a configuration change the restored fragment is reused instead of adding a second one.
            if (getSupportFragmentManager().findFragmentById(R.id.pets_framelayout) instanceof OtherPetListFragment) {
                mPetListFragment = (OtherPetListFragment) getSupportFragmentManager().findFragmentById(R.id.pets_framelayout);
            } else {
                mPetListFragment = OtherPetListFragment.newUserPetsInstance(false);
                getSupportFragmentManager().beginTransaction().add(R.id.pets_framelayout, mPetListFragment).commit();
            }

            mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
            mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshData();
                }
            });

            // Gives the refresh view the fragment's ListView as the view whose scroll position it
            // checks. It gets null while no fragment is set.
            mPullToRefreshView.setListenerScrollerTargetCallBack(new PullToRefreshView.ListenerScrollerTargetCallBack() {
                @Override
                public View getScrollerTarget() {
                    return mPetListFragment != null ? mPetListFragment.getScrollTargerView() : null;
                }
            });
            // The first load runs through this runnable. It disables pulling so a second request
            // cannot start during the initial one; the final callback of refreshData enables it
            // again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPullToRefreshView.setEnabled(false);
                    refreshData();
                }
            }, 500);
        }
    }

    private void refreshData() {
        // Requests the info for mUid as seen by the logged-in account. The listener can receive a
        // cached result and a server result, and both replace the fragment's data.
        UserController.getInstance().getUserInfo(getLoginAccount(), mUid, new Listener<UserInfoBean>(){
            @Override
            public void onCacheComplete(Controller controller, UserInfoBean result, Object... others) {
                mUserInfoBean = result;
                mPetListFragment.setData(mUserInfoBean.user, mUserInfoBean.pets);
            }

            @Override
            public void onComplete(Controller controller, UserInfoBean result, Object... others) {
                mUserInfoBean = result;
                mPetListFragment.setData(mUserInfoBean.user, mUserInfoBean.pets);
                mPullToRefreshView.setEnabled(true);
                mPullToRefreshView.setRefreshComplete();
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                if(error instanceof HttpException){
                    ToastUtils.show(getApplicationContext(), error.getDetail());
                }else{
                    ToastUtils.show(getApplicationContext(), "加载失败");
                }
                mPullToRefreshView.setEnabled(true);
                mPullToRefreshView.setRefreshFail();
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        // For example, the nick name "Mimi" gives the title "Mimi的宠物们"; a null or empty nick name
        // falls back to the generic list title.
        mTitleBar.setTitleView(TextUtils.isEmpty(mNickName) ? "宠物列表" : mNickName + "的宠物们");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
