/*
 * Shows the message-notification switches for the logged-in account, fills them from that account
 * when created, and saves them in two ways. Sound and vibrate are saved locally through Account on
 * each change. The master, harass, like, comment, message and system switches map to bits 0–5 of
 * element 3 of the notice-setting bytes, and these are uploaded through UserController when the
 * screen finishes. The master switch gates the other seven: turning it off remembers their states
 * in fields, clears and disables them and unregisters push; turning it on restores them and
 * registers push.
 */
package callara.client.android.petstar.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.kyleduo.switchbutton.SwitchButton;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.UserController;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.Helper;
import callara.client.android.utils.java.BitUtils;

public class MessageNoticeSettingActivity extends PetstarActivity {

    /**
     * Does nothing when context is null; otherwise starts this screen from the given activity.
     */
    public static void launch(Activity context){
        if(context != null){
            Intent intent = new Intent(context,MessageNoticeSettingActivity.class);
            context.startActivity(intent);
        }
    }

    private TitleBar mTitleBar;

    private SwitchButton mAllCheckBox;
    private SwitchButton mSoundCheckBox;
    private SwitchButton  mVibrateCheckBox;
    private SwitchButton  mHarassCheckBox;
    private SwitchButton  mNewMessageCheckBox;
    private SwitchButton  mNewCommentCheckBox;
    private SwitchButton  mNewLikeCheckBox;
    private SwitchButton  mSystemCheckBox;

    /**
     * Snapshot of each child switch, taken when the master switch is turned off and used to
     * restore them when it is turned back on. These fields are only written in that branch, so if
     * the screen opened with the master off they are still false, and turning the master on leaves
     * every child off.
     */
    private boolean mSoundCheckBoxIsCheck;
    private boolean  mVibrateCheckBoxIsCheck;
    private boolean  mHarassCheckBoxIsCheck;
    private boolean  mNewMessageCheckBoxIsCheck;
    private boolean  mNewCommentCheckBoxIsCheck;
    private boolean  mNewLikeCheckBoxIsCheck;
    private boolean  mSystemCheckBoxIsCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_msg_notice);
        mAllCheckBox = (SwitchButton) findViewById(R.id.all_cb);
        mSoundCheckBox = (SwitchButton) findViewById(R.id.sound_cb);
        mVibrateCheckBox = (SwitchButton) findViewById(R.id.vibrate_cb);
        mNewMessageCheckBox = (SwitchButton) findViewById(R.id.newmessage_cb);
        mNewCommentCheckBox = (SwitchButton) findViewById(R.id.newcomment_cb);
        mNewLikeCheckBox= (SwitchButton) findViewById(R.id.newlike_cb);
        mSystemCheckBox = (SwitchButton) findViewById(R.id.system_cb);
        mHarassCheckBox = (SwitchButton) findViewById(R.id.harass_cb);


        // Initial state is applied before any listener is attached, so filling the switches here
        // neither calls saveLocal nor registers or unregisters push.
        initTitleBar();
        initAccountNoticeSetting();

        mAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Runs before the children are touched, so it records sound and vibrate as they
                // are at this moment. The setChecked calls below then fire the sound and vibrate
                // listeners, which call saveLocal again with the new values.
                saveLocal();
                if (isChecked){
                    mSoundCheckBox.setEnabled(true);
                    mVibrateCheckBox.setEnabled(true);
                    mNewMessageCheckBox.setEnabled(true);
                    mNewCommentCheckBox.setEnabled(true);
                    mNewLikeCheckBox.setEnabled(true);
                    mSystemCheckBox.setEnabled(true);
                    mHarassCheckBox.setEnabled(true);

                    mSoundCheckBox.setChecked(mSoundCheckBoxIsCheck);
                    mVibrateCheckBox.setChecked(mVibrateCheckBoxIsCheck);
                    mNewMessageCheckBox.setChecked(mNewMessageCheckBoxIsCheck);
                    mNewCommentCheckBox.setChecked(mNewCommentCheckBoxIsCheck);
                    mNewLikeCheckBox.setChecked(mNewLikeCheckBoxIsCheck);
                    mSystemCheckBox.setChecked(mSystemCheckBoxIsCheck);
                    mHarassCheckBox.setChecked(mHarassCheckBoxIsCheck);
                    // The account uid is passed as the push account. On success the returned
                    // object is sent as the push token for the login account; failures are
                    // ignored.
                    XGPushManager.registerPush(getApplicationContext(), String.valueOf(getLoginAccount().getUid()),new XGIOperateCallback() {
                        @Override
                        public void onSuccess(Object o, int i) {
                            BusinessControllers.getInstance().updatePushToken(getLoginAccount(),o.toString(),null);
                        }
                        @Override
                        public void onFail(Object o, int i, String s) {
                        }
                    });
                }else{
                    // The capture must happen before the children are cleared below, otherwise the
                    // snapshot would hold only false.
                    mSoundCheckBoxIsCheck = mSoundCheckBox.isChecked();
                    mVibrateCheckBoxIsCheck = mVibrateCheckBox.isChecked();
                    mNewMessageCheckBoxIsCheck = mNewMessageCheckBox.isChecked();
                    mNewCommentCheckBoxIsCheck= mNewCommentCheckBox.isChecked();
                    mNewLikeCheckBoxIsCheck= mNewLikeCheckBox.isChecked();
                    mSystemCheckBoxIsCheck = mSystemCheckBox.isChecked();
                    mHarassCheckBoxIsCheck = mHarassCheckBox.isChecked();

                    mSoundCheckBox.setChecked(false);
                    mVibrateCheckBox.setChecked(false);
                    mNewMessageCheckBox.setChecked(false);
                    mNewCommentCheckBox.setChecked(false);
                    mNewLikeCheckBox.setChecked(false);
                    mSystemCheckBox.setChecked(false);
                    mHarassCheckBox.setChecked(false);

                    mSoundCheckBox.setEnabled(false);
                    mVibrateCheckBox.setEnabled(false);
                    mNewMessageCheckBox.setEnabled(false);
                    mNewCommentCheckBox.setEnabled(false);
                    mNewLikeCheckBox.setEnabled(false);
                    mSystemCheckBox.setEnabled(false);
                    mHarassCheckBox.setEnabled(false);
                    XGPushManager.unregisterPush(getApplicationContext());
                }
            }
        });

        // Sound and vibrate are not part of the uploaded bitmask, so each change is persisted at
        // once through saveLocal.
        mSoundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveLocal();
            }
        });

        mVibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveLocal();
            }
        });



    }

    private void initAccountNoticeSetting(){
        Account account = AccountManager.getInstance().getLoginAccount();
        // Bits 0–5 of element 3 of the array from Helper.int2Bytes hold, in order, harass, master,
        // like, comment, message and system; bits 6 and 7 belong to NewsSettingActivity.
        int oldSetting = account.getNoticeSetting();
        byte [] oldByte = Helper.int2Bytes(oldSetting);
        mHarassCheckBox.setChecked(BitUtils.checkBitValue(oldByte[3],0));
        mAllCheckBox.setChecked(BitUtils.checkBitValue(oldByte[3],1));
        mNewLikeCheckBox.setChecked(BitUtils.checkBitValue(oldByte[3],2));
        mNewCommentCheckBox.setChecked(BitUtils.checkBitValue(oldByte[3],3));
        mNewMessageCheckBox.setChecked(BitUtils.checkBitValue(oldByte[3],4));
        mSystemCheckBox.setChecked(BitUtils.checkBitValue(oldByte[3],5));
        mSoundCheckBox.setChecked(account.isShowNoticeHasSound());
        mVibrateCheckBox.setChecked(account.isShowNoticeHasVibrate());
        // When the master bit is 0, the children are shown off and disabled whatever their own
        // stored bits say, matching the off branch of the master listener.
        if (!BitUtils.checkBitValue(oldByte[3],1)){
            mSoundCheckBox.setChecked(false);
            mVibrateCheckBox.setChecked(false);
            mNewMessageCheckBox.setChecked(false);
            mNewCommentCheckBox.setChecked(false);
            mNewLikeCheckBox.setChecked(false);
            mSystemCheckBox.setChecked(false);
            mHarassCheckBox.setChecked(false);

            mSoundCheckBox.setEnabled(false);
            mVibrateCheckBox.setEnabled(false);
            mNewMessageCheckBox.setEnabled(false);
            mNewCommentCheckBox.setEnabled(false);
            mNewLikeCheckBox.setEnabled(false);
            mSystemCheckBox.setEnabled(false);
            mHarassCheckBox.setEnabled(false);
        }
    }

    private void initTitleBar(){
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("消息提醒");
        mTitleBar.setRightViewIsGone();

        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The upload runs from finish rather than on each change, so it covers any path that calls
     * finish, including the title bar back view.
     */
    @Override
    public void finish() {
        super.finish();
        upload();
    }

    /**
     * Writes only sound and vibrate into the login account and persists it with
     * updateToLoginAccount; the bitmask is left for upload.
     */
    private void saveLocal(){
        Account account = AccountManager.getInstance().getLoginAccount();
        account.setShowNoticeHasSound(mSoundCheckBox.isChecked());
        account.setShowNoticeHasVibrate(mVibrateCheckBox.isChecked());
        account.updateToLoginAccount();
    }

    private void upload(){
        Account account = AccountManager.getInstance().getLoginAccount();
        // Starts from the stored value so that every bit other than 0–5 of element 3, including
        // the news bits 6 and 7, is sent back unchanged.
        int oldSetting = account.getNoticeSetting();
        byte [] oldByte = Helper.int2Bytes(oldSetting);
        // Each switch's checked state goes into its own bit. For example, with harass, master and
        // system on and the rest off, bits 0, 1 and 5 become 1 and bits 2, 3 and 4 become 0. A
        // child that the master turned off reads as false here, so a snapshot held only in fields
        // is not uploaded.
        if(mHarassCheckBox.isChecked()){
           oldByte[3] = BitUtils.setBitValue(oldByte[3],0,(byte)1);
        }else {
            oldByte[3] = BitUtils.setBitValue(oldByte[3],0,(byte)0);
        }
        if(mAllCheckBox.isChecked()){
            oldByte[3] = BitUtils.setBitValue(oldByte[3],1,(byte)1);
        }else {
            oldByte[3] = BitUtils.setBitValue(oldByte[3],1,(byte)0);
        }
        if(mNewLikeCheckBox.isChecked()){
           oldByte[3] = BitUtils.setBitValue(oldByte[3],2,(byte)1);
        }else {
            oldByte[3] = BitUtils.setBitValue(oldByte[3],2,(byte)0);
        }
        if(mNewCommentCheckBox.isChecked()){
            oldByte[3] = BitUtils.setBitValue(oldByte[3],3,(byte)1);
        }else {
            oldByte[3] = BitUtils.setBitValue(oldByte[3],3,(byte)0);
        }
        if(mNewMessageCheckBox.isChecked()){
            oldByte[3] = BitUtils.setBitValue(oldByte[3],4,(byte)1);
        }else {
            oldByte[3] = BitUtils.setBitValue(oldByte[3],4,(byte)0);
        }
        if(mSystemCheckBox.isChecked()){
            oldByte[3] = BitUtils.setBitValue(oldByte[3],5,(byte)1);
        }else {
            oldByte[3] = BitUtils.setBitValue(oldByte[3],5,(byte)0);
        }
        // The bytes are packed back with Helper.bytes2Int and sent with a null callback, so the
        // result is not observed here.
        UserController.getInstance().updateNoticeSetting(getLoginAccount(),Helper.bytes2Int(oldByte),null);
    }
}
