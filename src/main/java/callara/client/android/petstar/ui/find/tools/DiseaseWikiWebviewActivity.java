/*
 * Shows an encyclopedia page in the inherited web view and adds a share icon to the title bar. The
 * icon opens a share sheet, and each sheet item posts the page title plus a share link to one
 * channel. launch puts the url and title into the extras "webview_url" and "name", and onCreate
 * reads the title back. The share callbacks read mUrl, which comes from the parent class.
 */
package callara.client.android.petstar.ui.find.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareActivity;

public class DiseaseWikiWebviewActivity extends PublicWebViewActivity {
	private String mTitle;
	
	public static void launch(Activity activity, String url, String title) {
		if(activity != null) {
			Intent intent = new Intent(activity, DiseaseWikiWebviewActivity.class);
			intent.putExtra("webview_url", url);
			intent.putExtra("name", title);
			activity.startActivity(intent);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mTitle is only read inside the share callbacks, which run on a click after onCreate has
		// returned, so reading it after super.onCreate is early enough.
		mTitle = getIntent().getStringExtra("name");
	}

	@Override
	protected void initTitleBar() {
		super.initTitleBar();
		mTitleBar.setRightView(R.drawable.titlebar_share_icon);
		mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				share();
			}
		});
	}

	private void share() {
		ActionShareView actionShareView = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager())
				.setCancelableOnTouchOutside(true)
				.show();
		actionShareView.setActionShareListener(new ActionShareView.ActionShareListener() {
			@Override
			public void onItemClick(int id) {
				super.onItemClick(id);
				// Sheet item ids 0 to 4 map in order to shareToWeibo, shareToQQ, shareToQZone,
				// shareToWechat and shareToWechatMoments. Any other id shares nothing. Each branch
				// passes its own SHARE_FROM constant to WebUrlConfig.getShareUrl, so the link
				// differs per channel.
				if(id == 0) {
					shareToWeibo("我分享了示例网的百科词条“" + mTitle + "” "
							+ WebUrlConfig.getShareUrl(mUrl, WebUrlConfig.SHARE_FROM_WEIBO) + " @示例官方微博", "");
				} else if(id == 1) {
					shareToQQ("我分享了示例网的百科词条", mTitle, ShareActivity.LOGO_IMAGE_PATH,
							WebUrlConfig.getShareUrl(mUrl, WebUrlConfig.SHARE_FROM_QQ), true);
				} else if(id == 2) {
					shareToQZone("我分享了示例网的百科词条", mTitle + "（来自示例）", ShareActivity.LOGO_IMAGE_PATH,
							WebUrlConfig.getShareUrl(mUrl, WebUrlConfig.SHARE_FROM_QZONE), true);
				} else if(id == 3) {
					shareToWechat("我分享了示例网的百科词条", mTitle,
							ShareActivity.LOGO_IMAGE_PATH, WebUrlConfig.getShareUrl(mUrl, WebUrlConfig.SHARE_FROM_WECHAT),
							4);
				} else if(id == 4) {
					shareToWechatMoments("我分享了示例网的百科词条“" + mTitle + "”", "",
							ShareActivity.LOGO_IMAGE_PATH, WebUrlConfig.getShareUrl(mUrl, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS),
							4);
				}
			}
		});
	}
}
