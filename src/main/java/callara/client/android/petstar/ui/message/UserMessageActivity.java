/*
 * Shows a one-to-one chat with the user passed in the launching intent, loading stored messages
 * page by page and sending text, image and voice messages through MessagingController. onCreate
 * reads the user, builds the views, registers on the message event bus and requests the first
 * page. Results arrive in mSearchMessagingListener, and pull-to-refresh asks for further pages
 * from an offset equal to the adapter's message count. The list adapter is the shared state: load
 * results, bus events and deletions all change it, and the empty image is shown or hidden to
 * match. finish unregisters from the bus and releases the bar and adapter.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.MessagingController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.entity.ImageMessage;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.library.events.message.ReceiveMessageEvent;
import callara.client.android.library.events.message.SaveMessageEvent;
import callara.client.android.library.events.message.SendMessageEvent;
import callara.client.android.library.store.db.model.MessageModel;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.message.adapter.MessagesListAdapter;
import callara.client.android.petstar.ui.message.bar.AudioRecordView;
import callara.client.android.petstar.ui.message.bar.MessageBar;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.petstar.ui.setting.NewsSettingActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.Helper;
import callara.client.android.utils.android.ScreenUtils;

import java.util.List;

public class UserMessageActivity extends ChatActivity {
    /**
     * Rows asked for per load. It is also compared with the number returned to decide whether
     * pulling for more stays enabled.
     */
    private static final int MESSAGE_LIST_SIZE = 20;
    private PullToRefreshView mPullToRefreshView;
    private TitleBar mTitleBar;
    private ListView mMessagesListView;
    /**
     * Set from the intent in onCreate and replaced by the sender carried in each matching
     * ReceiveMessageEvent, so the title and adapter follow that newer copy.
     */
    private UserBean mTargetUser;
    private MessagesListAdapter mMessagesListAdapter;
    private MessageBar mMessageBar;
    private AudioRecordView mAudioRecordView;
    private ImageView mEmptyView;
    private View mAudioRecordViewMasking;


    /**
     * The user travels as a Serializable extra under the key "user", which onCreate reads back
     * with the same key and casts to UserBean.
     */
    public static void launch(Activity activity,UserBean user) {
        activity.startActivity(new Intent(activity, UserMessageActivity.class).putExtra("user", user));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_message);
        // A missing user ends the activity before any view lookup or bus registration, which is
        // why finish and the image callbacks null-check the bar and adapter.
        mTargetUser = (UserBean) getIntent().getSerializableExtra("user");
        if (mTargetUser == null) {
            finish();
            return;
        }
        // Order matters: initView looks up the message bar and list that initMessageBar and the
        // lines below use, and both init methods read mTargetUser set above.
        initView();
        initTitleBar();
        initMessageBar();
        EventBusUtil.getInstance().getMessageEventBus().register(this);
        mPullToRefreshView= (PullToRefreshView)findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Older pages load through pull-to-refresh, from the number of messages already
                // shown, so messages sent or received meanwhile don't shift the page.
                reLoadMessageData(mMessagesListAdapter.getMessageCount(),MESSAGE_LIST_SIZE);
            }
        });
        mMessagesListView.setDividerHeight(0);
        mMessagesListView.setSelector(new ColorDrawable(0));
        mMessagesListView.setDrawingCacheEnabled(false);
        // downTime lives in this listener instance and spans one press, from down to up or cancel.
        mMessagesListView.setOnTouchListener(new View.OnTouchListener() {
            private long downTime;
            /**
             * 点击ListView隐藏输入法键盘及其他布局
             */
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downTime = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Only a press shorter than 300 ms hides the bar, so scrolls and long presses
                    // leave it open. Returning false lets the list still scroll and fire item
                    // clicks.
                    if ((System.currentTimeMillis() - downTime) < 300) {
                        mMessageBar.hideAll();
                    }
                }
                return false;
            }
        });
        // The adapter must exist before the first load below, because both the refresh listener
        // and the load result use it.
        mMessagesListAdapter = new MessagesListAdapter(getActivity(), mTargetUser);
        mMessagesListView.setAdapter(mMessagesListAdapter);
        // Offset 0 requests the newest page; the result handler scrolls to the end only for this
        // offset.
        reLoadMessageData(0,MESSAGE_LIST_SIZE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Voice playback is stopped whenever the activity leaves the screen.
        mMessagesListAdapter.stopPlayVoice();
    }

    @Override
    public void onTouchVoiceRecorder() {
        // Playback stops as soon as the recorder is touched, before a new recording starts.
        mMessagesListAdapter.stopPlayVoice();
    }


    private void initMessageBar() {
        // Target uids 10005 through 10025 inclusive get no input bar, so nothing can be typed or
        // recorded to them.
        if (mTargetUser.uid >= 10005 && mTargetUser.uid <= 10025) {
            mMessageBar.setVisibility(View.GONE);
        } else {
            mMessageBar.setVisibility(View.VISIBLE);
            mMessageBar.requestInputFocus();
            // The bar gets the record view, its masking view and a 160 dp size converted to
            // pixels, and this activity as both bar and add-panel listener.
            mMessageBar.setAudioRecordView(mAudioRecordView, mAudioRecordViewMasking, ScreenUtils.dp2px(getContext(), 160));
            mMessageBar.setMessageBarListener(this);
            mMessageBar.setAddPanelListener(this);
        }


    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setTitleView(mTargetUser.nickName);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only uid 10005 gets a settings icon that opens NewsSettingActivity, and opening its chat
        // posts a MobclickAgentEvent on the common bus. Every other uid gets an icon that opens
        // that user's space.
        if(mTargetUser.uid==10005){
            EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "message_information"));
            mTitleBar.setRightView(R.drawable.icon_setting);
            mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewsSettingActivity.launch(getActivity());
                }
            });
        }else {
            mTitleBar.setRightView(R.drawable.icon_person_info);
            mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OtherSpaceActivity.launch(getActivity(), mTargetUser.uid, null);
                }
            });
        }
    }

    private void initView() {
        mEmptyView = (ImageView) findViewById(R.id.empty_view);
        mMessageBar = (MessageBar) findViewById(R.id.message_bar);
        mMessagesListView = (ListView) findViewById(R.id.listview);
        mAudioRecordView = (AudioRecordView) findViewById(R.id.audioRecordView);
        mAudioRecordViewMasking = findViewById(R.id.audioRecordView_masking);

        mMessagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object object = parent.getAdapter().getItem(position);
                if (object instanceof MessageModel) {
                    MessageModel messageModel = (MessageModel) object;
                    // Only rows of type 2 react to a tap: their image message is resolved and its
                    // source URI opens in ShowImagesActivity. A null image message is ignored.
                    if (messageModel.type == 2) {
                        ImageMessage imageMessage = messageModel.getImageMessage(getContext());
                        if (imageMessage != null) {
                            ShowImagesActivity.launch(getActivity(), imageMessage.srcImageUri.toString());
                        }
                    }
                }
            }
        });

        mMessagesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                Object object = parent.getAdapter().getItem(position);
                if (object instanceof MessageModel) {
                    final MessageModel messageModel = (MessageModel) object;
                    // Type 1 rows get two options, copy and delete, where index 0 copies msg to
                    // the clipboard and index 1 deletes. Every other type gets only delete at
                    // index 0.
                    if (messageModel.type == 1) {
                        new MaterialDialog.Builder(getContext()).items("复制", "删除").itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                if (which == 0) {
                                    Helper.setPrimaryClip(getContext(), messageModel.msg);
                                } else if (which == 1) {
                                    // The row is removed from the adapter only in the controller's
                                    // completion callback, and the empty image appears when that
                                    // leaves the adapter empty.
                                    MessagingController.getInstance().deleteMessageById(getLoginAccount(), messageModel._id, new Listener<Boolean>() {
                                        @Override
                                        public void onComplete(Controller controller, Boolean result, Object... args) {
                                            mMessagesListAdapter.deleteMessage(messageModel);
                                            if(mMessagesListAdapter.isEmpty()){
                                                mEmptyView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                }
                            }
                        }).show();
                    } else {
                        new MaterialDialog.Builder(getContext()).items("删除").itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                if (which == 0) {
                                    MessagingController.getInstance().deleteMessageById(getLoginAccount(), messageModel._id, new Listener<Boolean>() {
                                        @Override
                                        public void onComplete(Controller controller, Boolean result, Object... args) {
                                            mMessagesListAdapter.deleteMessage(messageModel);
                                            if(mMessagesListAdapter.isEmpty()){
                                                mEmptyView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                }
                            }
                        }).show();
                    }
                }
                // Returning true consumes the long press, so the item click handler does not also
                // fire for it.
                return true;
            }
        });


    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen marks this conversation read and redraws the rows, so read
        // state shown in the list is refreshed.
        MessagingController.getInstance().setReaded(getLoginAccount(), mTargetUser.uid, 1);
        mMessagesListAdapter.notifyDataSetChanged();
    }


    private boolean onBackKeyDown() {
        // The bar gets the back key first; when it returns true the activity stays open. This
        // method returns true in both cases, so the default back handling never runs.
        if (!mMessageBar.onBackKeyDown()) {
            finish();
            return true;
        }
        return true;
    }


    @Override
    public void finish() {
        super.finish();
        // Any exception from unregistering is swallowed so the releases below still run; onCreate
        // can finish before it registers.
        try{
            EventBusUtil.getInstance().getMessageEventBus().unregister(this);
        }catch (Exception e){}

        if (mMessageBar != null) {
            mMessageBar.release();
        }
        if (mMessagesListAdapter != null) {
            mMessagesListAdapter.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return onBackKeyDown();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onChoiceImage(Uri photoUri) {
        // The bar may be null when onCreate ended early, hence the guard on both image callbacks.
        if (mMessageBar != null) {
            mMessageBar.onChoiceImage(photoUri);
        }
    }

    @Override
    protected void onChoiceImages(List<Uri> photoUris) {
        if (mMessageBar != null) {
            mMessageBar.onChoiceImages(photoUris);
        }
    }

    @Override
    public void onChoosePictures(Uri... uris) {
        // Each non-null URI is sent as its own image message. A null array, an empty array or null
        // entries send nothing for those.
        if (uris != null) {
            for (Uri uri : uris) {
                if (uri != null) {
                    MessagingController.getInstance().sendImageMessageToUser(getLoginAccount(), mTargetUser, uri);
                }
            }
        }
    }

    @Override
    public void onInputMessage(CharSequence msg) {
        MessagingController.getInstance().sendTextMessageToUser(getLoginAccount(), mTargetUser, msg.toString());
    }

    @Override
    public void onInputVoice(Uri uri, long recordTime) {
        // A record time below 1 sends nothing and shows a toast instead; for example 0 shows the
        // toast. The toast goes through runOnUiThread, so it appears on the UI thread whatever
        // thread calls this.
        if (recordTime >= 1) {
            MessagingController.getInstance().sendVoiceMessageToUser(getLoginAccount(), mTargetUser, uri, recordTime);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.show(getApplicationContext(), "语音最短不能少于1秒");
                }
            });
        }

    }

    /**
     * pageNo is passed as given; the refresh listener passes the current message count, so it acts
     * as a row offset rather than a page index.
     */
    private void reLoadMessageData(int pageNo,int pageSize) {
        /* 请求信息列表数据 */
        MessagingController.getInstance().getMessagesForUser(getLoginAccount(), mTargetUser, pageNo, pageSize, mSearchMessagingListener);
    }

    /**
     * Shared by every load, the first one and each pull-to-refresh, so it tells them apart by the
     * offset it reads back.
     */
    private Listener<List<MessageModel>> mSearchMessagingListener = new Listener<List<MessageModel>>() {
        @Override
        public void onComplete(Controller controller, List<MessageModel> list, Object... args) {
            // The page offset and size are read back from the controller's params at indexes 1 and
            // 2. A late response is therefore judged by what it actually requested.
            int pageNo = (int) controller.getParams()[1];
            int pageSize = (int)controller.getParams()[2];
            // An empty result at offset 0 means no stored history, so the empty image is shown. An
            // empty result at a later offset falls to the else branch and only disables pulling.
            if (pageNo == 0 && (list == null || list.isEmpty())) {
                mEmptyView.setVisibility(View.VISIBLE);
                mPullToRefreshView.setRefreshComplete(false, false);
            } else {
                mEmptyView.setVisibility(View.GONE);
                if (pageNo == 0) {
                    /* 滚动到最新的一条消息 */
                    mMessagesListAdapter.addOldMessages(list);
                    setListviewAutoMoveToEnd();
                } else {
                    mMessagesListAdapter.addOldMessages(list);
                    // After a later page, the selection moves to position list.size()-1; for a
                    // page of 20 that is position 19.
                    mMessagesListView.setSelection(list.size()-1);
                }
                // A short page means history is exhausted, so pulling is disabled. For example, 20
                // requested and 13 returned stops paging.
                if(pageSize>list.size()){
                    mPullToRefreshView.setEnabled(false);
                }else {
                    mPullToRefreshView.setEnabled(true);
                }
                mPullToRefreshView.setRefreshComplete(false, false);
            }

        }

        @Override
        public void onFail(Controller controller, ClientException exception) {
            // The refresh spinner is stopped on failure too, otherwise it would keep spinning.
            // The rows shown are unchanged, so the same page can be retried.
            mPullToRefreshView.setRefreshComplete(false, false);
        }
    };



    /**
     * Public and callable with no adapter set; the check skips scrolling then.
     */
    public void setListviewAutoMoveToEnd() {
        if (mMessagesListView.getAdapter() != null) {
            // The last row is placed 1000 pixels above the list's top edge, so the view lands on
            // the end of the newest row even when that row is tall.
            mMessagesListView.setSelectionFromTop(mMessagesListAdapter.getCount() - 1, -1000);
        }
    }






    /**
     * Bus handlers below react only to messages whose targetType is 1 and whose targetId equals
     * the shown user's uid; anything else is ignored. A saved message is appended, scrolled to and
     * hides the empty image.
     */
    public void onEventMainThread(SaveMessageEvent event) {
        if (event.messageModel != null && event.messageModel.targetType == 1 && event.messageModel.targetId == mTargetUser.uid) {
            mMessagesListAdapter.addNewMessage(event.messageModel);
            setListviewAutoMoveToEnd();
            mEmptyView.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(SendMessageEvent event) {
        if (event.messageModel != null && event.messageModel.targetType == 1 && event.messageModel.targetId == mTargetUser.uid) {
            // A send event passes its message to the adapter's setNewMessage without scrolling or
            // touching the empty image.
            mMessagesListAdapter.setNewMessage(event.messageModel);
        }
    }

    public void onEventMainThread(ReceiveMessageEvent event) {
        if (event.messageModel != null && event.messageModel.targetType == 1 && event.messageModel.targetId == mTargetUser.uid) {
            // The received message's user replaces mTargetUser before the adapter and title are
            // updated, so both use the sender's latest data.
            mTargetUser = event.messageModel.getUser();
            mMessagesListAdapter.addNewMessage(event.messageModel);
            mMessagesListAdapter.setUserbean(mTargetUser);
            mTitleBar.setTitleView(mTargetUser.nickName);
            setListviewAutoMoveToEnd();
            mEmptyView.setVisibility(View.GONE);
            // Only this one message is marked read by its id, since the chat is on screen when it
            // arrives.
            MessagingController.getInstance().setReaded(getLoginAccount(), event.messageModel._id);
        }
    }




}
