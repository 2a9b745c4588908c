/*
 * Shows the item the user just exchanged and lets them share it. onCreate reads the icon and name
 * extras and fills the title bar and views. The share button opens a share sheet, and the position
 * of the chosen item drives downloadPicAndShare and then share. Both the title bar back button and
 * the back key go to the shop main screen rather than the previous screen, and the right button
 * jumps to the account screen with 2.
 */
package callara.client.android.petstar.ui.find.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.R;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.ActivitiesHelper;

import java.io.File;

public class ShopOrderCompleteActivity extends ShareActivity {
    final String title = "刚刚在有宠兑换到一个宝贝，好激动~";
    private TitleBar mTitleBar;

    private String mIcon, mName;

    /**
     * Icon and name travel as the extras that onCreate reads back; nothing starts when activity is
     * null.
     */
    public static void launch(Activity activity, String icon, String name) {
        if (activity != null) {
            Intent intent = new Intent(activity, ShopOrderCompleteActivity.class);
            intent.putExtra("icon", icon);
            intent.putExtra("name", name);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_order_complete);
        Intent intent = getIntent();
        mName = intent.getStringExtra("name");
        mIcon = intent.getStringExtra("icon");
        initTitleBar();
        initView();
    }

    private void downloadPicAndShare(final int position) {
        // Positions 0, 3 and 4 need a local image file, so the icon is downloaded first and share
        // runs from the download's onComplete with the file path. Positions 1 and 2 run share at
        // once with a null path.
        if (position == 0 || position == 4 || position == 3) {
            BusinessControllers.getInstance().downloadPic(getLoginAccount(), mIcon, new Listener<File>() {
                @Override
                public void onComplete(Controller controller, File result, Object... otherResults) {
                    super.onComplete(controller, result, otherResults);
                    share(position, result.getPath());
                }
            });
        } else {
            share(position, null);
        }
    }

    private void initView() {
        SimpleDraweeView mIconView = (SimpleDraweeView) findViewById(R.id.shop_icon);
        TextView mNameView = (TextView) findViewById(R.id.shop_name);


        // The icon string is turned into a sized picture URL by ImageDisplayer.getS200PicUrl and
        // parsed into a Uri for the Fresco view.
        mIconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(mIcon)));
        // The name is parsed as HTML, so any markup in it is rendered rather than shown literally.
        mNameView.setText(Html.fromHtml(mName));

        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareView();
            }
        });
    }

    // Positions: 0 Weibo, 1 QQ, 2 QZone, 3 WeChat, 4 WeChat Moments
    private void share(int position, String picturePath) {
        // Any position outside 0 to 4 matches no branch and shares nothing.
        if (position == 0) {
            shareToWeibo("刚刚在有宠兑换到一个宝贝，好激动~ " + WebUrlConfig.getShareUrl(WebUrlConfig.SHARE_FROM_WEIBO) + " @有宠官方微博", picturePath);
        } else if (position == 1) {
            // QQ and QZone get the remote icon URL instead of picturePath, which is null for them.
            shareToQQ("我在有宠网兑换了一个宝贝", mName, mIcon, WebUrlConfig.getShareUrl(WebUrlConfig.SHARE_FROM_QQ), false);
        } else if (position == 2) {
            shareToQZone("",
                    "我刚刚在有宠兑换到一个宝贝（来自有宠）", mIcon, WebUrlConfig.getShareUrl(WebUrlConfig.SHARE_FROM_QZONE), false);
        } else if (position == 3) {
            shareToWechat("刚刚在有宠兑换到一个宝贝，好激动~", mName, picturePath, WebUrlConfig.getShareUrl(WebUrlConfig.SHARE_FROM_WECHAT), 4);
        } else if (position == 4) {
            shareToWechatMoments("刚刚在有宠兑换到一个宝贝，好激动~", "", picturePath, WebUrlConfig.getShareUrl(WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4);
        }
    }

    private void showShareView() {
        ActionShareView shareView = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager())
                .setCancelableOnTouchOutside(true)
                .show();
        shareView.setActionShareListener(new ActionShareView.ActionShareListener() {
            @Override
            public void onItemClick(int position) {
                super.onItemClick(position);
                downloadPicAndShare(position);
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("兑换成功");
        mTitleBar.setRightView("查看兑换");
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing right after the launch takes this completion screen off the back
                // stack.
                ShopAccountActivity.launch(getActivity(), 2);
                finish();
            }
        });
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks ActivitiesHelper to close the ShopAccountActivity target, then reopens the
                // shop main screen before finishing.
                ActivitiesHelper.getInstance().closeTarget(ShopAccountActivity.class);
                ShopMainActivity.launch(getActivity());
                finish();
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key acts like the title bar back button except that it does not close the
        // account screen; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ShopMainActivity.launch(getActivity());
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
