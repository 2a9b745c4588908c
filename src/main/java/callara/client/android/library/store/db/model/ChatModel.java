/*
 * Maps one row of the chats table for ORMLite, describing one conversation and its latest message.
 * The other side's details and the last message are stored as JSON strings. The getters turn these
 * strings into beans, and each getter parses again on every call, so editing a returned bean does
 * not change the row.
 */
package callara.client.android.library.store.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import callara.client.android.library.bean.UserBean;
import callara.client.android.library.socket.bean.ReceiveUnReadMessageCountRequestBody;
import callara.client.android.utils.GsonUtils;

/**
 * 会话。
 */
@DatabaseTable(tableName = "chats")
public class ChatModel {
    //私信。
    public static final long CHAT_TYPE_PRIVATE = 1;
    //评论。
    public static final long CHATER_ID_COMMENT = -999;
    //点赞。
    public static final long CHATER_ID_LIKE = -1000;
    //通知。
    public static final long CHATER_ID_NOTICE = -1001;

    @DatabaseField(columnName = "_id", generatedId = true)
    public int _id;
    //对话类型。1:私信。
    @DatabaseField
    public int chaterType;
    //聊天对象id，可以是系统通知id。
    @DatabaseField
    public long chaterId;
    //聊天对象头像url。
    @DatabaseField
    public String chaterIcon;
    //聊天对象名字。
    @DatabaseField
    public String chaterName;
    //聊天对象其他信息，Json形式的UserBean
    @DatabaseField
    public String chaterBody;
    //最近的一条消息内容 Json形式的MessageModel。
    @DatabaseField
    public String lastMsg;
    //最近消息的时间。
    @DatabaseField
    public long time;

    public long unReadCount;

    public UserBean getChater() {
        return GsonUtils.getInstance().parseIfNull(UserBean.class, chaterBody);
    }

    public MessageModel getMessage() {
        return GsonUtils.getInstance().parseIfNull(MessageModel.class, lastMsg);
    }

    /**
     * lastMsg is parsed as whichever type the caller asks for; the row itself holds no marker
     * saying which of the three shapes it contains.
     */
    public NoticeModel getNotice() {
        return GsonUtils.getInstance().parseIfNull(NoticeModel.class, lastMsg);
    }

    public ReceiveUnReadMessageCountRequestBody getReceiveUnReadMessageCountRequestBody() {
        return GsonUtils.getInstance().parseIfNull(ReceiveUnReadMessageCountRequestBody.class, lastMsg);
    }
}
