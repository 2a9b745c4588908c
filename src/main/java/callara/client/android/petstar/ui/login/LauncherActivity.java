/*
 * Entry screen that decides where the app starts. If the intent only brought an existing task to
 * the front, it finishes at once. Otherwise it requests location, unpacks asset resources and
 * checks the stored account. A visitor goes to StartActivity, while a logged-in account is
 * relogged in and goes to MainActivity, or to StartActivity when relogin fails with HTTP code
 * 4102. Every path may also open the guide screen, then finishes.
 */
package callara.client.android.petstar.ui.login;

import android.content.Intent;
import android.os.Bundle;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.exception.HttpException;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.guide.GuideActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ClientUtils;

public class LauncherActivity extends PetstarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
		} else {
            BaseApplication.app.requestLocation();
			Account account = getLoginAccount();
			BusinessControllers.getInstance().unZipAssetsRes(account);
			setContentView(R.layout.activity_launcher);
			checkLogin(account);
		}
	}

	private void checkLogin(Account account) {
		if (!account.isVistor()) {
			// The push connection is stopped before relogin. Any relogin failure other than code
			// 4102 still opens the main screen, after showing the error.
			MessagePushController.getInstance().stopConnect();
			UserController.getInstance().relogin(account, new Listener<Boolean>() {
				@Override
				public void onComplete(Controller controller, Boolean result, Object... otherResults) {
					MainActivity.launch(getActivity());

					checkGuideActivity();
					LauncherActivity.this.finish();
				}

				@Override
				public void onFail(Controller controller, ClientException error) {
					if (error instanceof HttpException) {
						ToastUtils.show(getActivity(), error.getDetail());

						int code = ((HttpException) error).getCode();
						if (code == 4102) {
							StartActivity.launch(getActivity());
							checkGuideActivity();
							LauncherActivity.this.finish();
							return;
						}
					}
					MainActivity.launch(getActivity());
					checkGuideActivity();
					LauncherActivity.this.finish();
				}
			});
		} else {
			StartActivity.launch(getActivity());
			checkGuideActivity();
			LauncherActivity.this.finish();
		}
	}

	private void checkGuideActivity() {
		// The first-open flag for the key "all" is cleared before the guide is launched, so a
		// later launch does not show it again. The guide is opened after the target screen, so it
		// appears on top.
		if (ClientUtils.isFirstOpenAppCurrentVersion(getContext(), "all")) {
			ClientUtils.setFirstOpenAppCurrentVersion(getContext(), "all", false);
			GuideActivity.launch(getActivity());
		}
	}
}
