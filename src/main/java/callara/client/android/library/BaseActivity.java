package callara.client.android.library;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.utils.WeakHandler;
import callara.client.android.utils.android.ActivitiesHelper;

/**
 * Root of the app's activities; the activity counterpart of BaseFragment. Each one is listed in
 * ActivitiesHelper while it lives.
 */
public abstract class BaseActivity extends FragmentActivity {
    public WeakHandler mHandler;

    public Activity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitiesHelper.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivitiesHelper.getInstance().removeActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    public void runOnUiThread(Runnable runnable, long delay) {
        if (runnable != null) {
            if (mHandler == null) {
                mHandler = new WeakHandler();
            }
            try {
                mHandler.postDelayed(runnable, delay);
            } catch (Exception e) {
            }
        }
    }

    public Account getLoginAccount() {
        return AccountManager.getInstance().getLoginAccount();
    }
}
