package callara.client.android.library.controller;

import android.net.Uri;
import android.text.TextUtils;

import callara.client.android.audio.AudioRecorder;
import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.message.SaveMessageEvent;
import callara.client.android.library.events.message.SendMessageEvent;
import callara.client.android.library.exception.DBException;
import callara.client.android.library.exception.SocketException;
import callara.client.android.library.socket.bean.ReceiveUnReadMessageCountRequestBody;
import callara.client.android.library.socket.bean.SendMessageRequestBody;
import callara.client.android.library.socket.bean.SocketMessage;
import callara.client.android.library.store.db.model.ChatModel;
import callara.client.android.library.store.db.model.MessageModel;
import callara.client.android.library.store.db.model.NoticeModel;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.GsonUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.BitmapUtils;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.AsyncQueueExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Singleton for message work off the calling thread. Sends store the message locally first, then
 * upload any attachment and push it over the socket. Every send failure ends as a SendMessageEvent
 * with status -1.
 */
public class MessagingController extends BaseControllers {
    private MessagingController() {
    }

    /**
     * The holder class loads on first call, so the instance is built once, lazily, under the JVM's
     * class-initialization locking.
     */
    public static MessagingController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final MessagingController INSTANCE = new MessagingController();
    }

    /**
     * Resends a stored message. Type 1 goes straight to the socket; other types first upload an
     * attachment that must be a local "file" URI.
     */
    public void resendMessage(final Account account, final MessageModel messageModel) {
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The old row is deleted and _id cleared, so the save below starts without the
                    // removed id. The message also gets a fresh time and status 1 for the retry.
                    account.getLocalMessageStore().deleteMessageById(messageModel._id);
                    messageModel._id = 0;
                    messageModel.time = System.currentTimeMillis() + BaseApplication.sysTimeDifference;
                    messageModel.status =  1;
                    account.getLocalMessageStore().saveMessage(messageModel);
                    EventBusUtil.getInstance().getMessageEventBus().post(new SaveMessageEvent(messageModel));
                } catch (ClientException e) {
                }

                // A failed delete or save above is ignored, and the send still runs.
                if (messageModel.type == 1) {
                    SendMessageRequestBody body = new SendMessageRequestBody();
                    body.flag = messageModel.flag;
                    body.msgtype = messageModel.targetType;
                    body.targetid = messageModel.targetId;
                    body.type = messageModel.type;
                    body.content = messageModel.msg;

                    try {
                        SocketMessage socketMessage = SocketMessage.getSendRequestMessage(body);
                        MessagePushController.getInstance().sendChatMessage(socketMessage);
                    } catch (ClientException e) {
                        sendFail(account, messageModel, e);
                    }
                } else {
                    if (TextUtils.isEmpty(messageModel.attachment)) {
                        sendFail(account, messageModel, new ClientException("resendMessage fail, attachment is null"));
                    } else {
                        Uri attachmentUri = UriUtils.parseUri(messageModel.attachment);
                        int uploadType = -1;
                        // The upload type follows the message types the send methods write. Image
                        // sends use type 2 and upload with 1; voice sends use type 3 and upload
                        // with 2. Any other type keeps -1 and fails below with the not-local-file
                        // error. Keep this map in step with those methods.
                        if (messageModel.type == 2){
                            uploadType = 1;
                        } else if (messageModel.type == 3) {
                            uploadType = 2;
                        }

                        if ("file".equals(attachmentUri.getScheme())
                                && uploadType >= 0){
                            UploadController.getInstance().uploadFile(account, uploadType, attachmentUri.getPath(), new Listener<String>() {
                                @Override
                                public void onComplete(Controller controller, final String result, Object... params) {
                                    // Upload callbacks move onto AsyncExecutor before touching the
                                    // store or the socket.
                                    AsyncExecutor.getInstance().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The upload result is kept in attachmentBackUp and
                                                // saved before the socket send. So the row holds it
                                                // even when sending fails.
                                                messageModel.attachmentBackUp = result;
                                                account.getLocalMessageStore().updateMessage(messageModel);
                                                SendMessageRequestBody body = new SendMessageRequestBody();
                                                body.flag = messageModel.flag;
                                                body.msgtype = messageModel.targetType;
                                                body.targetid = messageModel.targetId;
                                                body.type = messageModel.type;
                                                body.content = messageModel.msg;
                                                body.attachment = result;


                                                SocketMessage socketMessage = SocketMessage.getSendRequestMessage(body);
                                                MessagePushController.getInstance().sendChatMessage(socketMessage);
                                            } catch (ClientException e) {
                                                sendFail(account, messageModel, e);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFail(Controller controller, ClientException exception) {
                                    sendFail(account, messageModel, exception);
                                }
                            });
                        } else {
                            sendFail(account, messageModel, new ClientException("resendMessage fail, attachment is not local file"));
                        }
                    }
                }
            }
        });
    }

    /**
     * Sets status -1, the value every failure path here writes, then posts SendMessageEvent
     * carrying the cause. A failed update is ignored, so the event is always posted. It runs on
     * AsyncQueueExecutor, so upload callbacks and worker threads can both call it.
     */
    private void sendFail(final Account account, final MessageModel messageModel, final ClientException exception) {
        AsyncQueueExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                messageModel.status = -1;
                try {
                    account.getLocalMessageStore().updateMessage(messageModel);
                } catch (Exception e1) {
                }
                EventBusUtil.getInstance().getMessageEventBus().post(new SendMessageEvent(messageModel, exception));
            }
        });
    }

    public void sendTextMessageToUser(final Account account, final UserBean user, final String message) {
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                // flag is raw device millis, while time below adds sysTimeDifference. flag is
                // copied into the request body unchanged. Two sends in the same millisecond get
                // the same flag.
                long flag = System.currentTimeMillis();
                ClientException exception = null;
                boolean fail = false;
                final MessageModel messageModel = new MessageModel();
                messageModel.flag = flag;
                messageModel.msg = message;
                messageModel.isSend = 1;
                messageModel.targetType = 1;
                messageModel.status =  0;
                messageModel.user = "ME";
                messageModel.targetId = user.uid;
                // time shifts the device clock by BaseApplication.sysTimeDifference. Every model
                // built in this class uses that same sum.
                messageModel.time = System.currentTimeMillis() + BaseApplication.sysTimeDifference;
                messageModel.type = 1;

                try {
                    // The message row, the chat row and SaveMessageEvent all come before the
                    // socket send. So the message shows locally even when the send fails.
                    account.getLocalMessageStore().saveMessage(messageModel);

                    ChatModel chat = new ChatModel();
                    chat.chaterId = user.uid;
                    chat.chaterName = user.nickName;
                    chat.chaterIcon = user.icon;
                    chat.chaterBody = GsonUtils.getInstance().parseIfNull(user);
                    chat.chaterType = messageModel.targetType;
                    chat.lastMsg = GsonUtils.getInstance().parseIfNull(messageModel);
                    chat.time = messageModel.time;
                    account.getLocalMessageStore().saveChat(chat);
                    EventBusUtil.getInstance().getMessageEventBus().post(new SaveMessageEvent(messageModel));

                    SendMessageRequestBody body = new SendMessageRequestBody();
                    body.flag = messageModel.flag;
                    body.msgtype = messageModel.type;
                    body.targetid = messageModel.targetId;
                    body.type = messageModel.type;
                    body.content = messageModel.msg;

                    SocketMessage socketMessage = SocketMessage.getSendRequestMessage(body);
                    MessagePushController.getInstance().sendChatMessage(socketMessage);
                } catch (SocketException e1) {
                    // SocketException and DBException are assigned to a ClientException variable,
                    // so both extend ClientException. They must stay above the general catch, or
                    // the compiler rejects them as already caught. All three clauses record the
                    // error the same way.
                    exception = e1;
                    fail = true;
                } catch (DBException e1) {
                    exception = e1;
                    fail = true;
                } catch (ClientException e) {
                    exception = e;
                    fail = true;
                } finally {
                    // This path handles failure inline on this thread rather than through
                    // sendFail. It writes the same -1 status and posts the same event.
                    if (fail) {
                        messageModel.status = -1;
                        try {
                            account.getLocalMessageStore().updateMessage(messageModel);
                        } catch (Exception e1) {
                        }
                        EventBusUtil.getInstance().getMessageEventBus().post(new SendMessageEvent(messageModel, exception));
                    }
                }
            }
        });
    }

    public void sendImageMessageToUser(final Account account, final UserBean user, final Uri uri) {
        // A null uri returns silently, with no row and no event.
        if (uri != null) {
            runToAsyncThread(new Runnable() {
                @Override
                public void run() {
                    long flag = System.currentTimeMillis();
                    ClientException exception = null;
                    final MessageModel messageModel = new MessageModel();
                    messageModel.flag = flag;
                    messageModel.attachment = uri.toString();
                    messageModel.user = "ME";
                    messageModel.isSend = 1;
                    messageModel.targetType = 1;
                    messageModel.status =  0;
                    messageModel.targetId = user.uid;
                    messageModel.time = System.currentTimeMillis() + BaseApplication.sysTimeDifference;
                    messageModel.type = 2;
                    boolean fail = false;

                    try {
                        int[] wh = BitmapUtils.getBitmapSize(new File(uri.getPath()));
                        JSONObject json = new JSONObject();
                        // The two values from getBitmapSize are joined by a comma. For example
                        // {640, 480} is stored as {"size":"640,480"}.
                        json.put("size", wh[0] + "," + wh[1]);
                        messageModel.msg = json.toString();
                        account.getLocalMessageStore().saveMessage(messageModel);

                        // The chat row and SaveMessageEvent go through the queue with errors
                        // ignored. They may land after the upload has started, and a failure there
                        // never marks the message failed.
                        AsyncQueueExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ChatModel chat = new ChatModel();
                                    chat.chaterId = user.uid;
                                    chat.chaterName = user.nickName;
                                    chat.chaterIcon = user.icon;
                                    chat.chaterBody = GsonUtils.getInstance().parseIfNull(user);
                                    chat.chaterType = messageModel.targetType;
                                    chat.lastMsg = GsonUtils.getInstance().parseIfNull(messageModel);
                                    chat.time = messageModel.time;
                                    account.getLocalMessageStore().saveChat(chat);
                                    EventBusUtil.getInstance().getMessageEventBus().post(new SaveMessageEvent(messageModel));
                                } catch (Exception e) {
                                }
                            }
                        });

                        if (TextUtils.isEmpty(messageModel.attachment)) {
                            exception = new ClientException("resendMessage fail, attachment is null");
                            fail = true;
                        } else {
                            Uri attachmentUri = UriUtils.parseUri(messageModel.attachment);
                            if ("file".equals(attachmentUri.getScheme())){
                                UploadController.getInstance().uploadFile(account, 1, attachmentUri.getPath(), new Listener<String>() {
                                    @Override
                                    public void onComplete(Controller controller, final String result, Object... params) {
                                        AsyncExecutor.getInstance().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    messageModel.attachmentBackUp = result;
                                                    account.getLocalMessageStore().updateMessage(messageModel);
                                                    SendMessageRequestBody body = new SendMessageRequestBody();
                                                    body.flag = messageModel.flag;
                                                    body.msgtype = messageModel.targetType;
                                                    body.targetid = messageModel.targetId;
                                                    body.type = messageModel.type;
                                                    body.content = messageModel.msg;
                                                    body.attachment = result;


                                                    SocketMessage socketMessage = SocketMessage.getSendRequestMessage(body);
                                                    MessagePushController.getInstance().sendChatMessage(socketMessage);
                                                } catch (ClientException e) {
                                                    sendFail(account, messageModel, e);
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFail(Controller controller, ClientException exception) {
                                        sendFail(account, messageModel, exception);
                                    }
                                });
                            } else {
                                exception = new ClientException("resendMessage fail, attachment is not local file");
                                fail = true;
                            }
                        }
                    } catch (DBException e1) {
                        exception = e1;
                        fail = true;
                    } catch (Exception e) {
                        exception = new ClientException(e);
                        fail = true;
                    } finally {
                        if (fail) {
                            sendFail(account, messageModel, exception);
                        }
                    }
                }
            });
        }
    }

    public void sendVoiceMessageToUser(final Account account, final UserBean user, final Uri uri, final long recordTime) {
        if (uri != null) {
            final File tmpFile = new File(uri.getPath());
            // Existence is checked on the caller's thread. A null uri or missing file returns
            // without a row or event.
            if (tmpFile !=null && tmpFile.exists()) {
                runToAsyncThread(new Runnable() {
                    @Override
                    public void run() {
                        long flag = System.currentTimeMillis();
                        ClientException exception = null;
                        final MessageModel messageModel = new MessageModel();
                        messageModel.flag = flag;
                        messageModel.attachment = uri.toString();
                        messageModel.user = "ME";
                        messageModel.isSend = 1;
                        messageModel.targetType = 1;
                        messageModel.status =  0;
                        messageModel.targetId = user.uid;
                        messageModel.time = System.currentTimeMillis() + BaseApplication.sysTimeDifference;
                        messageModel.type = 3;
                        boolean fail = false;
                        try {
                            JSONObject json = new JSONObject();
                            // Integer division drops the remainder. A recordTime of 4500 is stored
                            // as "4", and anything under 1000 as "0".
                            json.put("time", String.valueOf(recordTime / 1000));
                            messageModel.msg = json.toString();

                            account.getLocalMessageStore().saveMessage(messageModel);

                            AsyncQueueExecutor.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ChatModel chat = new ChatModel();
                                        chat.chaterId = user.uid;
                                        chat.chaterName = user.nickName;
                                        chat.chaterIcon = user.icon;
                                        chat.chaterBody = GsonUtils.getInstance().parseIfNull(user);
                                        chat.chaterType = messageModel.targetType;
                                        chat.lastMsg = GsonUtils.getInstance().parseIfNull(messageModel);
                                        chat.time = messageModel.time;
                                        account.getLocalMessageStore().saveChat(chat);
                                        EventBusUtil.getInstance().getMessageEventBus().post(new SaveMessageEvent(messageModel));
                                    } catch (Exception e) {
                                    }
                                }
                            });

                            if (TextUtils.isEmpty(messageModel.attachment)) {
                                exception = new ClientException("resendMessage fail, attachment is null");
                                fail = true;
                            } else {
                                Uri attachmentUri = UriUtils.parseUri(messageModel.attachment);
                                if ("file".equals(attachmentUri.getScheme())){
                                    // Convert the recording to mp3 before uploading
                                    File tmpFile = new File(uri.getPath());
                                    // The mp3 goes beside the recording with the same base name.
                                    // For example "a.tmp" becomes "a.mp3" in the same folder.
                                    File saveFile = new File(tmpFile.getParentFile(), Helper.getFileNameNoExtension(tmpFile.getName()) + ".mp3");
                                    AudioRecorder.converToMp3(tmpFile, saveFile);
                                    // The row is repointed at the mp3 and saved before the
                                    // recording is deleted. So the stored attachment never names
                                    // the removed file, even when the update throws.
                                    messageModel.attachment = Uri.fromFile(saveFile).toString();
                                    attachmentUri = UriUtils.parseUri(messageModel.attachment);
                                    account.getLocalMessageStore().updateMessage(messageModel);
                                    tmpFile.delete();
                                    // Upload type 2 is the value resendMessage uses for type 3.
                                    UploadController.getInstance().uploadFile(account, 2, attachmentUri.getPath(), new Listener<String>() {
                                        @Override
                                        public void onComplete(Controller controller, final String result, Object... params) {
                                            AsyncExecutor.getInstance().execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        messageModel.attachmentBackUp = result;
                                                        account.getLocalMessageStore().updateMessage(messageModel);
                                                        SendMessageRequestBody body = new SendMessageRequestBody();
                                                        body.flag = messageModel.flag;
                                                        body.msgtype = messageModel.targetType;
                                                        body.targetid = messageModel.targetId;
                                                        body.type = messageModel.type;
                                                        body.content = messageModel.msg;
                                                        body.attachment = result;

                                                        SocketMessage socketMessage = SocketMessage.getSendRequestMessage(body);
                                                        MessagePushController.getInstance().sendChatMessage(socketMessage);
                                                    } catch (ClientException e) {
                                                        sendFail(account, messageModel, e);
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFail(Controller controller, ClientException exception) {
                                            sendFail(account, messageModel, exception);
                                        }
                                    });
                                } else {
                                    exception = new ClientException("resendMessage fail, attachment is not local file");
                                    fail = true;
                                }
                            }
                        } catch (DBException e1) {
                            exception = e1;
                            fail = true;
                        } catch (ClientException e) {
                            exception = e;
                            fail = true;
                        } catch (Exception e){
                            exception = new ClientException(e);
                            fail = true;
                        } finally {
                            if (fail) {
                                sendFail(account, messageModel, exception);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * refreshFlag is handed back through callComplete with the cursor. A read failure reaches the
     * listener as a ClientException with an empty message, and the original cause is dropped.
     */
    public Controller getMessagesCursorForUser(final Account account, final UserBean targetUser, final int newSize, final int refreshFlag, final Listener<CursorResult> listener) {
        final Controller controller = new Controller(account, listener, targetUser, newSize, refreshFlag);
        controller.setCallCompleteNow(true);

        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    callStart(controller);
                    // Target type 1 is the value the send methods write into targetType.
                    CursorResult messagesCursorResult= account.getLocalMessageStore().getMessagesCursor(1, targetUser.uid, newSize);
                    if (listener != null) {
                        callComplete(controller, messagesCursorResult, refreshFlag);
                    }
                } catch (ClientException e) {
                    callFail(controller, new ClientException(""));
                }
            }
        });
        return controller;
    }


    public Controller getMessagesForUser(final Account account, final UserBean targetUser, final int offset, final int limit, final Listener<List<MessageModel>> listener) {
        final Controller controller = new Controller(account, listener, targetUser, offset, limit);
        controller.setCallCompleteNow(true);

        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    callStart(controller);
                    List<MessageModel> messagesResult = account.getLocalMessageStore().getMessages(1, targetUser.uid, offset, limit);
                    if (listener != null) {
                        callComplete(controller, messagesResult);
                    }
                } catch (ClientException e) {
                    callFail(controller, new ClientException(""));
                }
            }
        });
        return controller;
    }


    /**
     * Looks up a type 3 message, the type voice sends write, with 0 as the last argument.
     * setReadedVoiceMessageForUser writes 1 in that slot for the same target and id.
     */
    public Controller getUnReadVoiceMessageForUser(final Account account, final UserBean targetUser, final long targetMessageId, final Listener<MessageModel> listener) {
        final Controller controller = new Controller(account, listener, targetUser);
        controller.setCallCompleteNow(true);

        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    callStart(controller);
                    MessageModel messageModel = account.getLocalMessageStore().getMessageForUserWithTag1(1, targetUser.uid, 3, targetMessageId, 0);
                    if (listener != null) {
                        callComplete(controller, messageModel);
                    }
                } catch (ClientException e) {
                    callFail(controller, new ClientException(""));
                }
            }
        });
        return controller;
    }

    public Controller setReadedVoiceMessageForUser(final Account account, final UserBean targetUser, final long targetMessageId, final Listener<MessageModel> listener) {
        final Controller controller = new Controller(account, listener, targetUser);
        controller.setCallCompleteNow(true);

        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    callStart(controller);
                    account.getLocalMessageStore().setMessageForUserWithTag1(1, targetUser.uid, 3, targetMessageId, 1);
                    if (listener != null) {
                        callComplete(controller, true);
                    }
                } catch (ClientException e) {
                    callFail(controller, new ClientException(""));
                }
            }
        });
        return controller;
    }

    public Controller deleteMessageById(final Account account, final int id, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, id);
        controller.setCallCompleteNow(true);

        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    callStart(controller);
                    account.getLocalMessageStore().deleteMessageById(id);
                    callComplete(controller, true);
                } catch (ClientException e) {
                    callFail(controller, new ClientException(""));
                }
            }
        });
        return controller;
    }

    public Controller delChatRecord(final Account account, final int id, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, id);
        controller.setCallCompleteNow(true);

        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    callStart(controller);
                    account.getLocalMessageStore().deleteChatByChatId(id);
                    callComplete(controller, true);
                } catch (ClientException e) {
                    callFail(controller, new ClientException(""));
                }
            }
        });
        return controller;
    }

    public Controller getChats(final Account account, final Listener<List<ChatModel>> listener) {
        final Controller controller = new Controller(account, listener);
        controller.setCallCompleteNow(true);

        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    callStart(controller);
                    ReceiveUnReadMessageCountRequestBody comment = BaseApplication.getUnReadCommentCountBean(BaseApplication.app);
                    ReceiveUnReadMessageCountRequestBody like = BaseApplication.getUnReadLikeCountBean(BaseApplication.app);
                    NoticeModel topNotice = account.getLocalMessageStore().getTopNotice();

                    List<ChatModel> newChats = new ArrayList<ChatModel>();

                    // Fixed pseudo chats for comments, likes and notices come first
                    ChatModel commentChat = new ChatModel();
                    // These fixed negative ids mark the pseudo rows. When the comment, like or
                    // notice data is null, only chaterId is set, but the row is still added. So
                    // the list always opens with these three in this order.
                    commentChat.chaterId = -999;
                    if (comment != null) {
                        commentChat.time = comment.createTime;
                        commentChat.lastMsg = GsonUtils.getInstance().parseIfNull(comment);
                        commentChat.unReadCount = comment.num;
                    }
                    newChats.add(commentChat);

                    ChatModel likeChat = new ChatModel();
                    likeChat.chaterId = -1000;
                    if (like != null) {
                        likeChat.time = like.createTime;
                        likeChat.lastMsg = GsonUtils.getInstance().parseIfNull(like);
                        likeChat.unReadCount = like.num;
                    }
                    newChats.add(likeChat);

                    ChatModel noticeChat = new ChatModel();
                    noticeChat.chaterId = -1001;
                    if (topNotice != null) {
                        noticeChat.time = topNotice.time;
                        noticeChat.lastMsg = GsonUtils.getInstance().parseIfNull(topNotice);
                        // The notice unread count is read only when a top notice exists; otherwise
                        // it is left unset.
                        noticeChat.unReadCount = account.getLocalMessageStore().getUnReadedNoticeCount();
                    }
                    newChats.add(noticeChat);

                    List<ChatModel> chats = account.getLocalMessageStore().getChats();
                    // One unread query runs per stored chat, keyed by chaterId and chaterType.
                    for (ChatModel chatModel : chats) {
                        chatModel.unReadCount = account.getLocalMessageStore().getUnReadedCount(chatModel.chaterId, chatModel.chaterType);
                    }
                    newChats.addAll(chats);

                    callComplete(controller, newChats);
                } catch (ClientException e) {
                    callFail(controller, new ClientException(""));
                }
            }
        });
        return controller;
    }

    /**
     * Adds the chat unread count, the comment and like nums, and unread notices. For example 3 + 2
     * + 1 + 4 gives 10. Unlike getChats, unread notices are counted even when there is no top
     * notice.
     */
    public Controller getUnReadedCount(final Account account, final Listener<Long> listener) {
        final Controller controller = new Controller(account, listener);
        controller.setCallCompleteNow(true);

        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    callStart(controller);
                    long count = account.getLocalMessageStore().getUnReadedCount();
                    ReceiveUnReadMessageCountRequestBody comment = BaseApplication.getUnReadCommentCountBean(BaseApplication.app);
                    ReceiveUnReadMessageCountRequestBody like = BaseApplication.getUnReadLikeCountBean(BaseApplication.app);
                    long noticeUnReadCount = account.getLocalMessageStore().getUnReadedNoticeCount();

                    if (comment != null) {
                        count += comment.num;
                    }

                    if (like != null) {
                        count += like.num;
                    }

                    count += noticeUnReadCount;

                    callComplete(controller, count);
                } catch (ClientException e) {
                    callFail(controller, new ClientException(""));
                }
            }
        });
        return controller;
    }

    /**
     * Read marks run without feedback: store errors are dropped and no listener is told.
     */
    public void setReaded(final Account account, final int id) {
        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    account.getLocalMessageStore().setReadedForTarget(id);
                } catch (ClientException e) {
                }
            }
        });
    }

    public void setReaded(final Account account, final long targetId, final int targetType) {
        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    account.getLocalMessageStore().setReadedForTarget(targetId, targetType);
                } catch (ClientException e) {
                }
            }
        });
    }

    public Controller getNoticesCursor(final Account account, final Listener<CursorResult> listener) {
        final Controller controller = new Controller(account, listener);
        controller.setCallCompleteNow(true);

        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    callStart(controller);
                    CursorResult noticesCursorResult= account.getLocalMessageStore().getNoticesCursor();
                    if (listener != null) {
                        callComplete(controller, noticesCursorResult);
                    }
                } catch (ClientException e) {
                    callFail(controller, new ClientException("获取失败"));
                }
            }
        });
        return controller;
    }

    public void setNoticeAllReaded(final Account account) {
        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    account.getLocalMessageStore().setNoticeAllReaded();
                } catch (ClientException e) {
                }
            }
        });
    }
}
