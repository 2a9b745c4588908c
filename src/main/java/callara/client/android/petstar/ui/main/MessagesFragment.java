/*
 * Shows the logged-in account's chat list in a pull-to-refresh list that mixes user conversations
 * with system entries for comments, likes and notices. reLoadMessageData asks MessagingController
 * for the chats, and mMessagingListener swaps the result into mChatRecordListBean, which the
 * adapter, the click handlers and the delete dialog all read by position. Reloads come from
 * onResume, pull-to-refresh, ChatRecordChangeEvent on the message bus, and each delete. The title
 * bar tracks the MessagePushController login and connection state through the connect and login
 * events. The message bus is registered in onActivityCreated and released in onDestroy, and the
 * adapter must exist before the first load result arrives.
 */
package callara.client.android.petstar.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.shehabic.droppy.DroppyClickCallbackInterface;
import com.shehabic.droppy.DroppyMenuItem;
import com.shehabic.droppy.DroppyMenuPopup;
import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.controller.MessagingController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.library.events.message.ChatRecordChangeEvent;
import callara.client.android.library.events.message.ConnectMessageServiceEvent;
import callara.client.android.library.events.message.LoginMessageServiceEvent;
import callara.client.android.library.store.db.model.ChatModel;
import callara.client.android.library.store.db.model.MessageModel;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.message.ChoiceAttentionUserActivity;
import callara.client.android.petstar.ui.message.InviteFriendActivity;
import callara.client.android.petstar.ui.message.NoticesActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.message.UserShareLikesActivity;
import callara.client.android.petstar.ui.message.UserShareReviewsActivity;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.BadgeUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.NetworkUtils;
import callara.client.android.utils.android.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for the messages tab; its rows are all built from mChatRecordListBean, whose chaterId
 * sign selects between user-chat behaviour and system-entry behaviour.
 */
public class MessagesFragment extends ClientFragment {

    /**
     * Kept from onCreateView so the adapter can inflate row layouts later without looking up an
     * inflater.
     */
    private LayoutInflater mLayoutInflater;

    private TitleBar mTitleBar;

    private PullToRefreshView mPullToRefreshView;
    private ListView mRecordsListView;

    /**
     * Final so the adapter and every listener share one instance; loads clear and refill it in
     * place rather than replacing it.
     */
    private final List<ChatModel> mChatRecordListBean = new ArrayList<>();

    /**
     * Created in onActivityCreated; the load listener calls notifyDataSetChanged on it after each
     * successful load.
     */
    private RecordListAdapter mRecordsListAdapter;

    public static MessagesFragment newInstance() {
        return new MessagesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_messages, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        // A pull starts a normal reload; mMessagingListener ends the pull animation on both
        // success and failure.
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reLoadMessageData();
            }
        });


        mRecordsListView = (ListView) view.findViewById(R.id.listview);
        mRecordsListView.setDrawingCacheEnabled(false);
        // A cache color hint of 0 turns off the solid-colour scroll cache, so the list background
        // stays visible while scrolling.
        mRecordsListView.setCacheColorHint(0);
        mRecordsListView.setSelector(R.color.transparent);
        mRecordsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The list has no header views, so the click position indexes straight into
                // mChatRecordListBean.
                ChatModel chatModel = mChatRecordListBean.get(position);

                // Positive ids are real chat partners, and only chaterType 1 opens a chat screen.
                // Non-positive ids are the system entries, where -999, -1000 and -1001 each open
                // their own screen and any other value does nothing.
                if (chatModel.chaterId > 0) {
                    if (chatModel.chaterType == 1) {
                        UserBean user = chatModel.getChater();
                        UserMessageActivity.launch(getActivity(), user);
                    }
                } else {
                    if(chatModel.chaterId == -999) { //评论
                    	
                    	// 友盟统计：消息-评论
                    	EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "message_comment"));

                        UserShareReviewsActivity.launch(getActivity());
                    } else if(chatModel.chaterId == -1000) { //点赞
                    	
                    	// 友盟统计：消息-点赞
                    	EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "message_like"));

                        UserShareLikesActivity.launch(getActivity());
                    } else if(chatModel.chaterId == -1001) { //通知
                    	
                        // 友盟统计：消息-通知
                        EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "message_inform"));
                    	
                        NoticesActivity.launch(getActivity());
                    }
                }
            }
        });
        mRecordsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The item is read when the dialog is opened, so a reload before the choice is made
                // still deletes the record that was pressed.
                final ChatModel chatModel = mChatRecordListBean.get(position);
                new MaterialDialog.Builder(getContext())
                        .items("删除")
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // The dialog lists a single item, so index 0 is the only delete
                                // choice.
                                if (which == 0) { //删除
                                    // Deletes by the record's _id; the list reloads when the call
                                    // completes, whatever isSuccess says, so the rows match the
                                    // store again.
                                    MessagingController.getInstance().delChatRecord(getLoginAccount(), chatModel._id, new Listener<Boolean>() {
                                        @Override
                                        public void onComplete(Controller controller, Boolean isSuccess, Object... args) {
                                            reLoadMessageData();
                                        }
                                    });

                                }
                            }
                        })
                        .show();
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            }
        });

        // Must run before the status call below, because refreshConnectStatusInfo writes into
        // mTitleBar.
        initTitleBar(view);

        // Calls the handler directly with a new event so the title shows the current connection
        // state at once instead of waiting for a bus event.
        onEventMainThread(new ConnectMessageServiceEvent());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Paired with the unregister in onDestroy; events in between are delivered to the
        // onEventMainThread handlers on the main thread.
        EventBusUtil.getInstance().getMessageEventBus().register(this);

        // The adapter is attached here, before onResume starts the first load, so
        // mMessagingListener always finds it set.
        mRecordsListAdapter = new RecordListAdapter();
        mRecordsListView.setAdapter(mRecordsListAdapter);
    }


    private void initTitleBar(View view) {
        mTitleBar = (TitleBar) view.findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsGone();
        mTitleBar.setRightViewIsGone();
        mTitleBar.setTitleView("消息");
        mTitleBar.setRightView(R.drawable.message_add_friend_icon);
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// 友盟统计：消息-新增
            	EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "message_plus"));
                // The popup is anchored to the same right-hand view that was just clicked.
                showPopWindow(mTitleBar.getRightView());
            }
        });
    }

    private void showPopWindow(TextView rightView) {
        DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(getActivity(), rightView);
        // The popup is not wired to open on anchor clicks; it is shown explicitly at the end of
        // this method.
        droppyBuilder.triggerOnAnchorClick(false);
        // The click callback below maps id 0 to the private-chat item and id 1 to the add-friend
        // item.
        droppyBuilder.addMenuItem(new DroppyMenuItem("发起私聊", R.drawable.message_pop_chat_icon, "#ffffff", 14))
                .addSeparator(ScreenUtils.dp2px(getContext(),10), 0, ScreenUtils.dp2px(getContext(),10), 0)
                .addMenuItem(new DroppyMenuItem("添加好友", R.drawable.message_pop_add_friend_icon, "#ffffff", 14));

        droppyBuilder.setOnClick(new DroppyClickCallbackInterface() {
            @Override
            public void call(View v, int id) {
                if (id == 0) {
                	// 友盟统计：发起私聊-新加
                	EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "message_launch"));
                	
                    ChoiceAttentionUserActivity.launch(getActivity());
                } else if (id == 1) {
                	// 友盟统计：消息-添加好友-新加
                	EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "message_addfriend"));

                	
                	InviteFriendActivity.launch(getActivity());
                }
            }
        });

        DroppyMenuPopup droppyMenu = droppyBuilder.build();

        // Shown with offsets of 12dp and 15dp from the anchor, converted to pixels for the current
        // screen density.
        droppyMenu.show(ScreenUtils.dp2px(getContext(), 12), ScreenUtils.dp2px(getContext(), 15));
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the fragment comes back to the front, so unread counts change after
        // the user returns from a chat screen.
        reLoadMessageData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
    }

    //聊天记录有改变
    public void onEventMainThread(ChatRecordChangeEvent event) {
        reLoadMessageData();
    }

    //消息服务连接
    public void onEventMainThread(ConnectMessageServiceEvent event) {
        refreshConnectStatusInfo();
    }

    //登陆消息服务
    public void onEventMainThread(LoginMessageServiceEvent event) {
        refreshConnectStatusInfo();
    }

    /**
     * The plain "消息" title without a spinner appears only when the push service is both logged in
     * and connected. Otherwise the spinner stays on, and the title reads "connecting" when the
     * network is available and "not connected" when it is not.
     */
    public void refreshConnectStatusInfo() {
        boolean isLogin = MessagePushController.getInstance().isLogin();
        boolean isConnect = MessagePushController.getInstance().isConnect();
        if (!isLogin || !isConnect) {
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                mTitleBar.setTitleView("消息(连接中)");
                mTitleBar.setProgressWheelVisible(true);
            } else {
                mTitleBar.setTitleView("消息(未连接)");
                mTitleBar.setProgressWheelVisible(true);

            }
        } else {
            mTitleBar.setTitleView("消息");
            mTitleBar.setProgressWheelVisible(false);
        }
    }

    /**
     * Asynchronous; the chats for the current login account arrive in mMessagingListener.
     */
    public void reLoadMessageData() {
        MessagingController.getInstance().getChats(getLoginAccount(), mMessagingListener);
    }

    /**
     * On success the whole list is replaced with the result and the pull indicator finishes. On
     * failure the old rows are kept and the indicator shows the failure.
     */
    private Listener<List<ChatModel>> mMessagingListener = new Listener<List<ChatModel>>() {
        @Override
        public void onComplete(Controller controller, List<ChatModel> result, Object... args) {
            mChatRecordListBean.clear();
            mChatRecordListBean.addAll(result);
            mRecordsListAdapter.notifyDataSetChanged();
            mPullToRefreshView.setRefreshComplete();
        }

        @Override
        public void onFail(Controller controller, ClientException e) {
            mPullToRefreshView.setRefreshFail();
        }
    };

    /**
     * Reads mChatRecordListBean directly, so it always reflects the latest load once notified.
     */
    private class RecordListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mChatRecordListBean.size();
        }

        @Override
        public ChatModel getItem(int position) {
            return mChatRecordListBean.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click handlers work from the position instead.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two layouts, one for user chats and one for system entries. ListView recycles a
            // convertView only into a row of the same type, so the tag cast in getView matches the
            // layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            final ChatModel chatModel = mChatRecordListBean.get(position);
            // Uses the same split as the click handler: chaterId above 0 gives type 0 (user),
            // anything else gives type 1 (system).
            return chatModel.chaterId > 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            ViewHolder holder = null;
            // A fresh row inflates the layout for its type and stores its holder in the tag;
            // recycled rows reuse the stored holder.
            if (convertView == null) {
                if (viewType == 0) {
                    convertView = mLayoutInflater.inflate(R.layout.fragment_messages_list_item, null);
                    holder = new UserViewHolder(convertView);
                } else if (viewType == 1) {
                    convertView = mLayoutInflater.inflate(R.layout.fragment_messages_system_list_item, null);
                    holder = new SystemViewHolder(convertView);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            

            final ChatModel chatModel = mChatRecordListBean.get(position);
            // Both row types show the unread count as a badge on the icon container, placed with
            // the margin_11 and margin_8 offsets.
            BadgeUtils.setCount(holder.rootIconView, chatModel.unReadCount, getResources().getDimensionPixelOffset(R.dimen.margin_11), getResources().getDimensionPixelOffset(R.dimen.margin_8));

            if (holder instanceof UserViewHolder) {
                UserViewHolder nViewHolder = (UserViewHolder) holder;
                final MessageModel messageModel = chatModel.getMessage();
                // Loads the avatar through the size-specific picture URL built from chaterIcon.
                nViewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(chatModel.chaterIcon)));

                // The listener is set again on every bind so that it captures this row's chatModel
                // and not the one from the recycled view.
                nViewHolder.icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (chatModel.chaterType == 1) {
                            OtherSpaceActivity.launch(getActivity(), chatModel.chaterId, null);
                        }
                    }
                });

                nViewHolder.name.setText(chatModel.chaterName);

                // Preview of the last message by message type
                if (messageModel.type == 1) {
                    // Type 1 shows the message text itself. Types 2 to 6 show a bracketed
                    // placeholder: image, voice, video, location, news.
                    nViewHolder.lastmsg.setText(messageModel.msg);
                } else if (messageModel.type == 2) {
                    nViewHolder.lastmsg.setText("[图片]");
                } else if (messageModel.type == 3) {
                    nViewHolder.lastmsg.setText("[语音]");
                } else if (messageModel.type == 4) {
                    nViewHolder.lastmsg.setText("[视频]");
                } else if (messageModel.type == 5) {
                    nViewHolder.lastmsg.setText("[位置]");
                } else if (messageModel.type == 6) {
                    nViewHolder.lastmsg.setText("[资讯]");
                }

            } else if (holder instanceof SystemViewHolder) {
                SystemViewHolder nViewHolder = (SystemViewHolder) holder;

                // System rows get a fixed label and icon picked by the same special ids that the
                // click handler uses.
                if (chatModel.chaterId == -999) {
                    holder.name.setText("评论");
                    nViewHolder.icon.setImageResource(R.drawable.message_chat_list_comment_icon);
                } else if (chatModel.chaterId == -1000) {
                    holder.name.setText("赞");
                    nViewHolder.icon.setImageResource(R.drawable.message_chat_list_like_icon);
                } else if (chatModel.chaterId == -1001) {
                    holder.name.setText("通知");
                    nViewHolder.icon.setImageResource(R.drawable.message_chat_list_notice_icon);
                }
            }

            return convertView;
        }

        /**
         * Adds the avatar and last-message preview that only the user-chat layout has.
         */
        private class UserViewHolder extends ViewHolder {
            SimpleDraweeView icon;
            TextView lastmsg;

            public UserViewHolder(View view) {
                super(view);
                icon = (SimpleDraweeView) view.findViewById(R.id.icon);
                lastmsg = (TextView) view.findViewById(R.id.lastmsg);
            }
        }

        /**
         * The system layout uses a plain ImageView because its icons are local drawables and need
         * no URI loading.
         */
        private class SystemViewHolder extends ViewHolder {
            ImageView icon;

            public SystemViewHolder(View view) {
                super(view);
                icon = (ImageView) view.findViewById(R.id.icon);
            }
        }

        /**
         * Holds the views both layouts share, so each layout must contain icon_root_view and name
         * for the badge and label code in getView.
         */
        private class ViewHolder {
            RelativeLayout rootIconView;
            TextView name;

            public ViewHolder(View view) {
                rootIconView = (RelativeLayout) view.findViewById(R.id.icon_root_view);
                name = (TextView) view.findViewById(R.id.name);
            }
        }
    }

}
