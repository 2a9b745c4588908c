/*
 * Shows one breed's wiki page. launch puts the breed id and entry name into the intent. onCreate
 * sets the title from the name and asks FindController for the breed's introduction. The returned
 * URL is stored in the inherited mUrl and loaded into the inherited web view. The pending request
 * is kept so finish can cancel it.
 */
package callara.client.android.petstar.ui.find.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import callara.client.android.library.bean.PetIntroduceBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

/**
 * Wiki page of one breed: the page address is asked for by breed id, then shown and shared like a
 * disease wiki entry (the "name" extra is the entry title).
 */
public class BreedWikiWebviewActivity extends DiseaseWikiWebviewActivity {
	/**
	 * The pending introduction request, kept only so finish can cancel it when the screen closes.
	 */
	private Controller mLastController;

	public static void launch(Activity activity, int breedId, String name) {
		if(activity != null) {
			activity.startActivity(new Intent(activity, BreedWikiWebviewActivity.class)
					.putExtra("breedId", breedId)
					.putExtra("name", name));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitleBar.setTitleView(getIntent().getStringExtra("name"));
		// A missing breedId extra reads as 0, and that 0 is still passed to the request.
		mLastController = FindController.getInstance().getPetIntroduce(getLoginAccount(), getIntent().getIntExtra("breedId", 0),
				new Listener<PetIntroduceBean>() {
					@Override
					public void onComplete(Controller controller, PetIntroduceBean result, Object... otherResults) {
						// The address is kept in mUrl as well as loaded, so the inherited code
						// works with the breed page rather than an empty address.
						mUrl = result.introduceUrl;
						mWebview.loadUrl(mUrl);
					}

					@Override
					public void onFail(Controller controller, ClientException exception) {
						ToastUtils.show(getContext(), exception.getDetail());
					}
				});
	}

	@Override
	public void finish() {
		super.finish();
		if(mLastController != null) {
			mLastController.cancelController();
		}
	}
}
