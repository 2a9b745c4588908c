/*
 * Shows the logged-in account's pets in a MyPetListFragment under a title bar that only has a back
 * button. The fragment gets the account's user bean and pet list on every resume, and again
 * whenever an AccountPetInfoChangeEvent arrives on the common event bus. The activity joins that
 * bus in onCreate and leaves it in finish.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.library.account.Account;
import callara.client.android.library.events.AccountPetInfoChangeEvent;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.pet.me.MyPetListFragment;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.EventBusUtil;

public class MyPetListActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private MyPetListFragment mPetListFragment;

    /**
     * Does nothing when the caller is null.
     */
    public static void launch(Activity activity) {
        if(activity != null) {
            activity.startActivity(new Intent(activity, MyPetListActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_pets);

        initTitleBar();

        // The fragment is created and added on first creation; after a configuration change the
        // restored one is reused.
        if (getSupportFragmentManager().findFragmentById(R.id.pets_framelayout) instanceof MyPetListFragment) {
            mPetListFragment = (MyPetListFragment) getSupportFragmentManager().findFragmentById(R.id.pets_framelayout);
        } else {
            mPetListFragment = MyPetListFragment.newMyPetsInstance();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.pets_framelayout, mPetListFragment)
                    .commit();
        }

        // Any failure to register is swallowed, so the screen still opens. It then updates its
        // pets only on resume, not on change events.
        try{
            EventBusUtil.getInstance().getCommonEventBus().register(this);
        }catch (Exception e){ }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The login account is read again on each resume, so pet edits made in other screens show
        // up on return.
        if(mPetListFragment != null) {
            Account account = getLoginAccount();
            mPetListFragment.setData(account.makeUserBean(), account.getPets());
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("我的宠物");
        mTitleBar.setRightViewIsGone();

        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back through finish also unregisters the activity from the event bus.
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();

        // Unregistering happens in finish; ClientActivity.onDestroy unregisters an activity
        // destroyed without finish.
        try{
            EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        }catch (Exception e){ }
    }

    /**
     * Runs the same refresh as onResume, with a freshly read account, when the common bus delivers
     * a pet-info change event.
     */
    public void onEventMainThread(AccountPetInfoChangeEvent event) {
        if(mPetListFragment != null) {
            Account account = getLoginAccount();
            mPetListFragment.setData(account.makeUserBean(), account.getPets());
        }
    }
}
