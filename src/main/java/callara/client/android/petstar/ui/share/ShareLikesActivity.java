/*
 * Hosts UsersListFragment for the users who liked one share, under a back-only title bar; the
 * fragment is created from the share id on first launch, found again after the activity is
 * recreated, and told to load in onStart.
 */
package callara.client.android.petstar.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.library.bean.ShareBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.UsersListFragment;
import callara.client.android.uilibrary.title.TitleBar;

/**
 * The users who liked one share.
 */
public class ShareLikesActivity extends PetstarActivity {

    private UsersListFragment mUsersListFragment;

    public static void launch(Activity activity, ShareBean share) {
        // Only the share id is passed on; a null share opens nothing.
        if (activity != null && share != null) {
            activity.startActivity(new Intent(activity, ShareLikesActivity.class).putExtra("shareId", share.id));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long shareId = getIntent().getLongExtra("shareId", -1);
        // A missing or non-positive id closes the screen before any view is set.
        if (shareId <= 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_share_likes);

        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView("赞过的人");
        titleBar.setRightViewIsGone();
        titleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // After recreation the fragment manager already holds the fragment, so looking it up first
        // avoids adding a second copy.
        mUsersListFragment = (UsersListFragment) getSupportFragmentManager().findFragmentById(R.id.share_likes_layout);
        if (mUsersListFragment == null) {
            mUsersListFragment = UsersListFragment.newLikeShareUsersInstance(shareId);
            getSupportFragmentManager().beginTransaction().add(R.id.share_likes_layout, mUsersListFragment).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment's views exist from here on; its first load runs only once.
        if (mUsersListFragment != null) {
            mUsersListFragment.initData();
        }
    }
}
