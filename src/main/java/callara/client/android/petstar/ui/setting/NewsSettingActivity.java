/*
 * Shows two news switches for the logged-in account, read from bits 6 and 7 of element 3 of the
 * notice-setting bytes, and uploads them when the screen finishes. The first switch gates the
 * second: turning it off forces the second off and hides the layout that holds it, while turning
 * it on only shows that layout again.
 */
package callara.client.android.petstar.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.kyleduo.switchbutton.SwitchButton;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.UserController;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.ClientActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.Helper;
import callara.client.android.utils.java.BitUtils;

public class NewsSettingActivity extends ClientActivity {

    /**
     * Does nothing for a null context.
     */
    public static void launch(Activity context){
        if(context != null){
            Intent intent = new Intent(context,NewsSettingActivity.class);
            context.startActivity(intent);
        }
    }

    private TitleBar mTitleBar;
    private SwitchButton mReceiveNewsCheckBox;
    private SwitchButton mPushNewsCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_setting);
        initTitleBar();
        mReceiveNewsCheckBox = (SwitchButton) findViewById(R.id.receive_news_cb);
        mPushNewsCheckBox = (SwitchButton) findViewById(R.id.push_news_cb);
        // The switches are filled before the listener is attached, so refreshData hides the layout
        // itself instead of relying on the listener.
        refreshData();

        mReceiveNewsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning receive off clears push before hiding it, so save writes bit 7 as 0.
                // Turning receive back on does not restore the earlier push state.
                if (!isChecked){
                    mPushNewsCheckBox.setChecked(false);
                    findViewById(R.id.new_layout).setVisibility(View.GONE);
                }else{
                    findViewById(R.id.new_layout).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void refreshData(){
        Account account = AccountManager.getInstance().getLoginAccount();
        int oldSetting = account.getNoticeSetting();
        byte [] oldByte = Helper.int2Bytes(oldSetting);
        mReceiveNewsCheckBox.setChecked(BitUtils.checkBitValue(oldByte[3],6));
        mPushNewsCheckBox.setChecked(BitUtils.checkBitValue(oldByte[3],7));
        // A stored state with receive off but push on is shown, and later saved, with push off.
        if (!mReceiveNewsCheckBox.isChecked()){
            mPushNewsCheckBox.setChecked(false);
            findViewById(R.id.new_layout).setVisibility(View.GONE);
        }
    }

    private void initTitleBar(){
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("资讯设置");
        mTitleBar.setRightViewIsGone();

        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        // Saving from finish covers the title bar back view and any other path that calls finish.
        super.finish();
        save();
    }

    private void save(){
        Account account = AccountManager.getInstance().getLoginAccount();
        int oldSetting = account.getNoticeSetting();
        // Only bits 6 and 7 are changed; bits 0–5, written by MessageNoticeSettingActivity, are
        // sent back as read.
        byte[] oldByte = Helper.int2Bytes(oldSetting);

        if(mReceiveNewsCheckBox.isChecked()){
            oldByte[3] = BitUtils.setBitValue(oldByte[3],6,(byte)1);
        }else {
            oldByte[3] = BitUtils.setBitValue(oldByte[3],6,(byte)0);
        }

        if(mPushNewsCheckBox.isChecked()){
            oldByte[3] = BitUtils.setBitValue(oldByte[3],7,(byte)1);
        }else {
            oldByte[3] = BitUtils.setBitValue(oldByte[3],7,(byte)0);
        }

        // Sent with a null callback, so the upload result is not observed here.
        UserController.getInstance().updateNoticeSetting(getLoginAccount(),Helper.bytes2Int(oldByte),null);
    }
}
