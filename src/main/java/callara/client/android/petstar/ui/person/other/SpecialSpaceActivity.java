/*
 * Shows the profile of a special account identified by a uid extra: launch sends admin uids to a
 * separate screen, onCreate binds the views and asks UserController for the account's info, and
 * initData copies that info into the views each time a cached or fresh result arrives. The
 * send-message row opens a chat screen, built from the loaded info when it is available or from
 * the uid alone otherwise.
 */
package callara.client.android.petstar.ui.person.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.SysUserInfoBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.AndroidUtils;

public class SpecialSpaceActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private SimpleDraweeView mIconView;
    private TextView mNameView;
    private TextView mIntroduceView;
    private TextView mContentView;
    private LinearLayout mSendMsgView;

    private long mUid;
    private SysUserInfoBean mSysUserInfoBean;

    /**
     * A null activity is ignored; admin uids go to AdminSpaceActivity and never reach this class,
     * and every other uid travels as the "uid" long extra that onCreate reads.
     */
    public static void launch(Activity activity, long uid) {
        if (activity != null) {
            if (UserController.getInstance().isSpecialUserAdmin(uid)) {
                AdminSpaceActivity.launch(activity, uid);
            } else {
                activity.startActivity(new Intent(activity, SpecialSpaceActivity.class).putExtra("uid", uid));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields -1, which closes the screen before any layout is set; uid 0 is
        // still accepted.
        mUid = getIntent().getLongExtra("uid", -1);
        if (mUid < 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_special_space);
        initTitleBar();
        mIconView = (SimpleDraweeView) findViewById(R.id.icon);
        mNameView = (TextView) findViewById(R.id.name);
        mIntroduceView = (TextView) findViewById(R.id.introduce);
        mContentView = (TextView) findViewById(R.id.content);

        // The views must be bound before this call because either callback may invoke initData,
        // which writes to them. A cached result can fill the views first and the network result
        // then overwrites them; a null result from either callback leaves mSysUserInfoBean and the
        // views as they were.
        UserController.getInstance().getSysUserInfo(getLoginAccount(), mUid, new Listener<SysUserInfoBean>() {
            @Override
            public void onComplete(Controller controller, SysUserInfoBean result, Object... otherResults) {
                super.onComplete(controller, result, otherResults);
                if (result != null) {
                    mSysUserInfoBean = result;
                    initData();
                }
            }

            @Override
            public void onCacheComplete(Controller controller, SysUserInfoBean result, Object... otherResults) {
                super.onCacheComplete(controller, result, otherResults);
                if (result != null) {
                    mSysUserInfoBean = result;
                    initData();
                }
            }
        });

        mSendMsgView = (LinearLayout) findViewById(R.id.send_msg_layout);
        // Accounts flagged as not chat-capable lose the row, so its click listener below cannot
        // fire for them.
        if (UserController.getInstance().isSpecialUserNotChat(mUid)){
            mSendMsgView.setVisibility(View.GONE);
        }
        mSendMsgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSysUserInfoBean != null) {
                    UserBean userBean = mSysUserInfoBean.makeUserBean();
                    UserMessageActivity.launch(getActivity(), userBean);
                } else {
                    UserBean userBean = new UserBean();
                    userBean.uid = mUid;
                    userBean.nickName = "";
                    UserMessageActivity.launch(getActivity(), userBean);
                }
            }
        });
    }

    /**
     * Runs only with a non-null mSysUserInfoBean, because both callers check the result first; the
     * icon is requested at the 150-size URL.
     */
    private void initData() {
        mIconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(mSysUserInfoBean.icon)));
        mNameView.setText(mSysUserInfoBean.name);
        mIntroduceView.setText(mSysUserInfoBean.job);
        mContentView.setText(mSysUserInfoBean.content);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("详情");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap in quick succession is ignored, so the back button does not call
                // finish twice.
                if(!AndroidUtils.isFastDoubleClick()){
                    finish();
                }
            }
        });
    }

}
