/*
 * Shows one score task from a ScoreTaskBean passed in the Intent and lets the user submit an
 * invite code for it. onCreate reads the bean and sets up the title bar and views only when it is
 * present. The send button trims the input, rejects an empty code and otherwise calls
 * ShopController.useInviteCode. A progress dialog covers the request. Success broadcasts
 * SynTaskEvent and closes the screen, while failure shows the error text and keeps the screen open
 * for another try.
 */
package callara.client.android.petstar.ui.find.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.event.SynTaskEvent;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;

public class ShopTaskDetailInvitecodeActivity extends PetstarActivity{
    /**
     * Extra key shared by launch and onCreate; the bean is read back with getSerializableExtra.
     */
    private static final String SCROTASK_BEAN = "ScoreTaskBean";

    private ScoreTaskBean mScoreTaskBean;
    private TitleBar mTitleBar;
    private SimpleDraweeView mIconView;
    private TextView mScoreNumView;
    private TextView mNameView;
    private ImageView mInvitecodeImageView;
    private EditText mInvitecodeEditView;
    private TextView mInvitecodeSendView;
    private TextView mCompleteGradeView;
    private MaterialDialog mMaterialDialog;

    public static void launch(final Activity activity, ScoreTaskBean scoreTaskBean){
        if(null != activity){
            Intent intent = new Intent(activity, ShopTaskDetailInvitecodeActivity.class);
            intent.putExtra(SCROTASK_BEAN, scoreTaskBean);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_task_detail_invitecode);
        mScoreTaskBean = (ScoreTaskBean) getIntent().getSerializableExtra(SCROTASK_BEAN);

        // A missing bean leaves every view unbound and the title unset, so the screen shows just
        // its layout.
        if(null != mScoreTaskBean){
            initTitleBar();
            initView();
        }

    }

    private void initView() {
        mIconView = findViewById(R.id.icon);
        mScoreNumView = findViewById(R.id.score_num);
        mNameView = findViewById(R.id.name);
        mCompleteGradeView = findViewById(R.id.complete_grade);
        mInvitecodeImageView = findViewById(R.id.invitecode_image);
        mInvitecodeEditView = findViewById(R.id.invitecode_edit);
        mInvitecodeSendView = findViewById(R.id.invitecode_send);

        mIconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS150PicUrl(mScoreTaskBean.icon)));
        // Zero and positive counts get a plus sign, so 5 becomes "+5". Negative values already
        // carry their minus, so -3 stays "-3".
        mScoreNumView.setText(mScoreTaskBean.coinCount >= 0 ? "+"+ mScoreTaskBean.coinCount : mScoreTaskBean.coinCount+"");
        // The remaining count is limit minus finishCount: finishCount 1 and limit 3 give 1/3 with
        // 2 left.
        mCompleteGradeView.setText("完成情况：" + mScoreTaskBean.finishCount + "/" + mScoreTaskBean.limit + " (还有" + (mScoreTaskBean.limit - mScoreTaskBean.finishCount) + "次待完成)");
        mNameView.setText(mScoreTaskBean.taskName);

        // The account is read once while building the view and is captured by the click listener
        // for every submission.
        final Account account = getLoginAccount();
        mInvitecodeSendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String inviteCode = mInvitecodeEditView.getText().toString().trim();

                // Trimming first means a code of only spaces counts as empty and is never sent.
                if(TextUtils.isEmpty(inviteCode)){
                    ToastUtils.show(ShopTaskDetailInvitecodeActivity.this, "请输入邀请码");
                }else{
                    ShopController.getInstance().useInviteCode(account, inviteCode, new Listener<Boolean>() {
                        @Override
                        public void onStart(Controller controller) {
                            super.onStart(controller);
                            // The dialog is built on the first request and kept in the field, and
                            // later starts do not build another.
                            if(null == mMaterialDialog){
                                mMaterialDialog = new MaterialDialog.Builder(getContext()).progress(true, 0).show();
                            }
                        }

                        @Override
                        public void onComplete(Controller controller, Boolean result, Object... others) {
                            super.onComplete(controller, result, others);
                            if(null != mMaterialDialog){
                                mMaterialDialog.dismiss();
                            }
                            EventBusUtil.getInstance().getCommonEventBus().post(new SynTaskEvent());
                            finish();
                        }

                        @Override
                        public void onFail(Controller controller, ClientException error) {
                            super.onFail(controller, error);
                            if(null != mMaterialDialog){
                                mMaterialDialog.dismiss();
                            }
                            ToastUtils.show(ShopTaskDetailInvitecodeActivity.this, error.getDetail());
                        }
                    });
                }
            }
        });

    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("任务详情");
        // The back arrow on the left just finishes the activity.
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
