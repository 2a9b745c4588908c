/*
 * Hosts the four main tabs in one container. onCreate finds or creates one fragment per tag, wires
 * each bottom-bar view to selectTab, and selects the tab asked for in the intent. selectTab shows
 * one fragment and hides the rest, keeping mFragments, mTabViews and mCurrentTab aligned by index,
 * so these arrays and TAB_TAGS must share one order. The messages badge is refreshed on resume and
 * on each chat record event from the message bus, which is joined in onCreate and left in
 * onDestroy.
 */
package callara.client.android.petstar.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.baoyz.actionsheet.ActionSheet;

import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.controller.MessagingController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.library.events.message.ChatRecordChangeEvent;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.uilibrary.utils.BadgeUtils;
import callara.client.android.utils.EventBusUtil;

/**
 * The main screen: four tabs (share feed, find, messages, me) switched by the bottom bar. The tab
 * fragments are added once and shown or hidden, so each keeps its state while another is in front.
 * The messages tab shows the unread total.
 */
public class MainActivity extends PetstarActivity {

    /**
     * Intent extra naming the tab to select; read both in onCreate and in onNewIntent.
     */
    private static final String EXTRA_TAB = "tab";
    /**
     * These indexes address TAB_TAGS, TAB_EVENTS, mFragments and mTabViews alike; index 1
     * (explore) has no constant.
     */
    private static final int TAB_HOME = 0;
    private static final int TAB_MESSAGE = 2;
    private static final int TAB_ME = 3;
    private static final String[] TAB_TAGS = {"home", "explore", "message", "me"};
    /**
     * Analytics event names posted when a tab view is tapped, in TAB_TAGS order.
     */
    private static final String[] TAB_EVENTS = {"maintab_home", "maintab_explore", "maintab_message", "maintab_me"};

    private final Fragment[] mFragments = new Fragment[TAB_TAGS.length];
    private View[] mTabViews;
    /**
     * Read by onKeyDown so the back key is offered to the feed only while the home tab is in
     * front.
     */
    private int mCurrentTab = TAB_HOME;

    /**
     * Brings the main screen back (closing the screens above it), or opens it.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            // CLEAR_TOP with SINGLE_TOP reuses a running instance, which then receives
            // onNewIntent; with no EXTRA_TAB it keeps its current tab.
            activity.startActivity(new Intent(activity, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }

    /**
     * Brings the main screen back (closing the screens above it) on the home tab.
     */
    public static void launchToHome(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, MainActivity.class).putExtra(EXTRA_TAB, TAB_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < TAB_TAGS.length; i++) {
            // On a fresh start each lookup returns null.
            mFragments[i] = fm.findFragmentByTag(TAB_TAGS[i]);
        }
        // After a restore the fragment manager has brought the tabs back; otherwise they are made here.
        if (mFragments[TAB_HOME] == null) {
            mFragments[0] = ShareFragment.newInstance();
            mFragments[1] = FindFragment.newInstance();
            mFragments[2] = MessagesFragment.newInstance();
            mFragments[3] = MeFragment.newInstance(false);
            FragmentTransaction ft = fm.beginTransaction();
            for (int i = 0; i < TAB_TAGS.length; i++) {
                // All four share one container; selectTab then hides all but one, so the order of
                // the adds does not decide what shows.
                ft.add(R.id.main_container, mFragments[i], TAB_TAGS[i]);
            }
            ft.commit();
        }

        mTabViews = new View[]{findViewById(R.id.tab_home), findViewById(R.id.tab_explore),
                findViewById(R.id.tab_message), findViewById(R.id.tab_me)};
        for (int i = 0; i < mTabViews.length; i++) {
            // Copied to a final local so each anonymous listener keeps its own loop index.
            final int index = i;
            mTabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), TAB_EVENTS[index]));
                    selectTab(index);
                }
            });
        }
        // An out-of-range extra falls back to home inside selectTab.
        selectTab(getIntent().getIntExtra(EXTRA_TAB, TAB_HOME));

        // The launcher stops the socket before its relogin; a logged-in account needs it back.
        if (!getLoginAccount().isVistor()) {
            MessagePushController.getInstance().restartConnect("进入主界面");
        }
        // Registered only after mTabViews exists, since each event calls refreshUnreadCount, which
        // writes to those views.
        EventBusUtil.getInstance().getMessageEventBus().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUnreadCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
    }

    public void onEventMainThread(ChatRecordChangeEvent event) {
        refreshUnreadCount();
    }

    private void refreshUnreadCount() {
        // Asks the messaging controller for the unread total of the logged-in account and shows it
        // as a badge on the messages tab view.
        MessagingController.getInstance().getUnReadedCount(getLoginAccount(), new Listener<Long>() {
            @Override
            public void onComplete(Controller controller, Long count, Object... others) {
                BadgeUtils.setCount(mTabViews[TAB_MESSAGE], count);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls see these extras rather than the ones from creation.
        setIntent(intent);
        if (intent.hasExtra(EXTRA_TAB)) {
            selectTab(intent.getIntExtra(EXTRA_TAB, TAB_HOME));
        }
    }

    private void selectTab(int index) {
        // Any index outside 0..3, e.g. 5 or -1, selects the home tab.
        if (index < 0 || index >= mFragments.length) {
            index = TAB_HOME;
        }
        // Hidden fragments are not paused, so a video in the feed is stopped by hand.
        if (index != TAB_HOME) {
            ((ShareFragment) mFragments[TAB_HOME]).stopAllPlayVideo();
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mFragments.length; i++) {
            if (i == index) {
                ft.show(mFragments[i]);
            } else {
                ft.hide(mFragments[i]);
            }
            mTabViews[i].setSelected(i == index);
        }
        // commitAllowingStateLoss does not throw if state was already saved, as when onNewIntent
        // arrives while the activity is stopped; the change can then be lost on restore.
        ft.commitAllowingStateLoss();
        mCurrentTab = index;
        // The me tab reloads user and pet info every time it is selected, including reselection of
        // the same tab.
        if (index == TAB_ME) {
            ((MeFragment) mFragments[TAB_ME]).refreshUserAndPetInfo();
        }
    }

    /**
     * The publish menu of the feed's camera button: photo, video or album. Shares published from
     * here switch the feed to its "latest" page. Publishing needs a pet.
     */
    public void showHover() {
        // Without a pet only a dialog offering to add one appears, and the publish menu is not
        // opened.
        if (!getLoginAccount().hasPet()) {
            new MaterialDialog.Builder(this)
                    .title("提示")
                    .content("需要添加宠物才能发布分享")
                    .positiveText("添加宠物")
                    .negativeText("取消")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            AddPetActivity.launch(getActivity(), false);
                        }
                    })
                    .show();
            return;
        }
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "视频", "相册")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // Indexes follow the setOtherButtonTitles order: 0 photo, 1 video, 2
                        // album; each posts its analytics event before starting the capture or
                        // picker.
                        if (index == 0) {
                            EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "picvideo_pic"));
                            launchCameraToShareForResult(true);
                        } else if (index == 1) {
                            EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "picvideo_video"));
                            launchRecorderToShare(true);
                        } else if (index == 2) {
                            EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "picvideo_album"));
                            launchPickerToShareForResult(true);
                        }
                    }
                })
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the feed consumes back on the home tab, the activity stays; otherwise the default
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && mCurrentTab == TAB_HOME
                && ((ShareFragment) mFragments[TAB_HOME]).onBackKeyDown()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
