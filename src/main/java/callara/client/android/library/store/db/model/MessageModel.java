/*
 * Maps one row of the messages table for ORMLite and builds the typed views a message needs for
 * display. The raw columns hold text, JSON or attachment paths. getUser, getNewsMessage,
 * getVoiceMessage and getImageMessage each build their view on first call from those columns and
 * keep it in a private field that is not persisted. Later calls return that same object even if
 * the columns have changed in between.
 */
package callara.client.android.library.store.db.model;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import callara.client.android.library.bean.UserBean;
import callara.client.android.library.entity.ImageMessage;
import callara.client.android.library.entity.NewsMessage;
import callara.client.android.library.entity.VoiceMessage;
import callara.client.android.utils.GsonUtils;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.MessageUtils;
import callara.client.android.utils.UriUtils;

/**
 * 消息。
 */
@DatabaseTable(tableName = "messages")
public class MessageModel {

    public static final String USER_IS_MYSELF = "ME";

    public static final long TARGET_ID_NEWS = 120;

    //消息类型：0:接收 1:发送
    public static final int IS_RECEIVE = 0;
    public static final int IS_SEND = 1;

    //消息状态: -1:发送失败 0:发送中 1:发送成功 0:未读 1:已读 2:对方已读
    public static final int STATUS_SENDED = 1;

    public static final int STATUS_SENDER_READED = 2;

    public static final int STATUS_READED = 1;
    public static final int STATUS_UNREAD = 0;

    public static final int STATUS_SENDING = 0;
    public static final int STATUS_SEND_FAIL = -1;

    //消息类型：1:文本, 2:图片, 3:语音, 4:视频, 5:地理位置, 6:新闻
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_VOICE = 3;
    public static final int TYPE_VIDEO = 4;
    public static final int TYPE_LOCATION = 5;
    public static final int TYPE_NEWS = 6;

    //聊天对象类型：1:私信
    public static final int TARGET_TYPE_PRIVATE_MESSAGE = 1;

    @DatabaseField(columnName = "_id", generatedId = true)
    public int _id;
    @DatabaseField
    public long messageId;
    //标记字段
    @DatabaseField
    public long flag;

    @DatabaseField
    public int isSend;//消息类型：0:接收 1:发送
    @DatabaseField
    public int type;//消息类型：1:文本, 2:图片, 3:语音, 4:视频, 5:地理位置, 6:新闻
    @DatabaseField
    public String msg;//消息内容，新闻消息为Json格式
    @DatabaseField
    public long time;//消息时间
    @DatabaseField
    public int status;//-1:发送失败，0:发送中，1:发送成功
    @DatabaseField
    public long targetId;//对话对象Id
    @DatabaseField
    public int targetType;//对话类型: 1:私信
    @DatabaseField
    public String user;
    @DatabaseField
    public String attachment;//图片语音视频附件地址
    @DatabaseField
    public String attachmentBackUp;//图片语音视频备用附件地址

    @DatabaseField
    public int tag1;

    private UserBean userBean;
    private NewsMessage newsMessage;
    private VoiceMessage voiceMessage;
    private ImageMessage imageMessage;

    public UserBean getUser() {
        // If the parse yields null the cache stays null, so user text that gives no bean is parsed
        // again on each call.
        if (userBean == null) {
            userBean = GsonUtils.getInstance().parseIfNull(UserBean.class, user);
        }

        return userBean;
    }

    public NewsMessage getNewsMessage() {
        if (newsMessage == null) {
            newsMessage = GsonUtils.getInstance().parseIfNull(NewsMessage.class, msg);
        }

        return newsMessage;
    }

    public VoiceMessage getVoiceMessage() {
        if (voiceMessage == null) {
            // Unlike the other getters, this one always returns an object: the two URIs come from
            // the attachment columns and the duration from msg.
            voiceMessage = new VoiceMessage();
            voiceMessage.voiceUri = UriUtils.parseUri(attachment);
            voiceMessage.voiceBackupUri = UriUtils.parseUri(attachmentBackUp);
            voiceMessage.time = MessageUtils.getVoiceMessageTime(msg);
        }

        return voiceMessage;
    }

    public ImageMessage getImageMessage(Context mContext) {
        if (imageMessage == null) {
            imageMessage = new ImageMessage();
            int[] imageSize = new int[2];
            // The context is used only on this first build; later calls return the cached object
            // whatever context they pass. A zero size from msg falls back to 100, e.g. imageSize
            // {0, 240} gives width 100 and height 240.
            MessageUtils.getImageMessageWidthAndHeight(mContext, imageSize, msg);
            imageMessage.width = imageSize[0] == 0 ? 100 : imageSize[0];
            imageMessage.height = imageSize[1] == 0 ? 100 : imageSize[1];

            if(!TextUtils.isEmpty(attachment)) {
                // A value beginning with http (so https too) gets its display URI from
                // ImageDisplayer.getSS300PicUrl; anything else, such as a local path, is used
                // unchanged for both URIs.
                if (attachment.indexOf("http") == 0) {
                    imageMessage.srcImageUri = UriUtils.parseUri(attachment);
                    imageMessage.imageUri = UriUtils.parseUri(ImageDisplayer.getSS300PicUrl(attachment));
                } else {
                    imageMessage.srcImageUri = UriUtils.parseUri(attachment);
                    imageMessage.imageUri = UriUtils.parseUri(attachment);
                }
            }
            // This block runs after the primary one, so when both columns are set, srcImageUri
            // ends up taken from attachmentBackUp. imageUri comes only from attachment, and
            // imageBackupUri only from attachmentBackUp.
            if (!TextUtils.isEmpty(attachmentBackUp)) {
                if (attachmentBackUp.indexOf("http") == 0) {
                    imageMessage.srcImageUri = UriUtils.parseUri(attachmentBackUp);
                    imageMessage.imageBackupUri = UriUtils.parseUri(ImageDisplayer.getSS300PicUrl(attachmentBackUp));
                } else {
                    imageMessage.srcImageUri = UriUtils.parseUri(attachmentBackUp);
                    imageMessage.imageBackupUri = UriUtils.parseUri(attachmentBackUp);
                }
            }
        }

        return imageMessage;
    }
}
