/*
 * Lets the logged-in user pick one of three video play modes with check boxes, and saves the
 * choice on the account when the screen closes. onCreate turns the account's stored play setting
 * into a box index and passes all three boxes with that index to CheckBoxUtils.makeCheckBoxGroup.
 * finish turns the checked box back into a setting value and calls updateToLoginAccount. The back
 * key and the title bar's back button both call finish, so leaving by either stores the selection.
 */
package callara.client.android.petstar.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.CheckBoxUtils;

public class VideoPlaySettingActivity extends PetstarActivity {

    /**
     * Does nothing when from is null; otherwise starts this screen without a request code, so
     * nothing is returned to the caller.
     */
    public static void launch(Activity from) {
        if (from != null) {
            from.startActivity(new Intent(from, VideoPlaySettingActivity.class));
        }
    }

    private TitleBar mTitleBar;
    private View mWifiPlayView;
    private View mAutoPlayView;
    private View mNotAutoPlayView;
    private CheckBox mWifiPlayCheckBox;
    private CheckBox mAutoPlayCheckBox;
    private CheckBox mNotAutoPlayCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_video_play);

        mWifiPlayView = findViewById(R.id.wifi_play_layout);
        mAutoPlayView = findViewById(R.id.auto_play_layout);
        mNotAutoPlayView = findViewById(R.id.not_auto_play_layout);
        mWifiPlayCheckBox = (CheckBox) findViewById(R.id.wifi_play);
        mAutoPlayCheckBox = (CheckBox) findViewById(R.id.auto_play);
        mNotAutoPlayCheckBox = (CheckBox) findViewById(R.id.not_auto_play);

        // Tapping a row only ever checks its box and never clears it, so tapping a row that is
        // already selected changes nothing.
        mWifiPlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mWifiPlayCheckBox.isChecked()){
                    mWifiPlayCheckBox.setChecked(true);
                }
            }
        });
        mAutoPlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mAutoPlayCheckBox.isChecked()){
                    mAutoPlayCheckBox.setChecked(true);
                }
            }
        });
        mNotAutoPlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mNotAutoPlayCheckBox.isChecked()){
                    mNotAutoPlayCheckBox.setChecked(true);
                }
            }
        });
        // Index into the box array built below: setting 0 selects index 2 (not auto play), setting
        // 1 selects index 1 (auto play), and any other value, such as the -1 that finish writes
        // for Wi-Fi, keeps index 0 (Wi-Fi play).
        int checkPosition = 0;
        if (getLoginAccount().getVoicePlaySetting() == 0) {
            checkPosition = 2;
        } else if(getLoginAccount().getVoicePlaySetting() == 1) {
            checkPosition = 1;
        }
        CheckBoxUtils.makeCheckBoxGroup(new CheckBox[]{mWifiPlayCheckBox, mAutoPlayCheckBox, mNotAutoPlayCheckBox}, checkPosition);
        initTitleBar();
    }

    /**
     * Back is consumed here and routed to finish so the selection is saved; other keys fall
     * through to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void finish() {
        // Reverse of the mapping in onCreate: Wi-Fi play stores -1, auto play 1 and not auto play
        // 0. The first checked box in this order wins, and if no box is checked the account is
        // left unchanged.
        super.finish();
        if(mWifiPlayCheckBox.isChecked()){
            Account account = AccountManager.getInstance().getLoginAccount();
            account.setVoicePlaySetting(-1);
            account.updateToLoginAccount();
        }else if(mAutoPlayCheckBox.isChecked()){
            Account account = AccountManager.getInstance().getLoginAccount();
            account.setVoicePlaySetting(1);
            account.updateToLoginAccount();
        }else if(mNotAutoPlayCheckBox.isChecked()){
            Account account = AccountManager.getInstance().getLoginAccount();
            account.setVoicePlaySetting(0);
            account.updateToLoginAccount();
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("视频播放设置");
        mTitleBar.setRightViewIsGone();
        // The title bar back button also goes through finish, so it saves the selection just like
        // the hardware back key.
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
