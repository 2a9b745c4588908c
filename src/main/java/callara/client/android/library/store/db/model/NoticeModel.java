/*
 * Maps one row of the notices table for ORMLite. The sender is stored as JSON in user, and the
 * type-specific payload is stored as JSON in common. The getters parse those strings afresh on
 * each call and cache nothing.
 */
package callara.client.android.library.store.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import callara.client.android.library.bean.NoticeAddFriendBean;
import callara.client.android.library.bean.NoticeReviewHelpBean;
import callara.client.android.library.bean.NoticeSystemUserBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.utils.GsonUtils;

/**
 * 用户通知。
 */
@DatabaseTable(tableName = "notices")
public class NoticeModel {
    @DatabaseField(columnName = "_id", generatedId = true)
    public int _id;
    @DatabaseField
    public long noticeId;
    @DatabaseField
    public int type;
    @DatabaseField
    public String content;
    @DatabaseField
    public long time;
    @DatabaseField
    public int status;
    @DatabaseField
    public String user;
    @DatabaseField
    public String common;

    public UserBean getUser() {
        return GsonUtils.getInstance().parseIfNull(UserBean.class, user);
    }

    /**
     * All three notice getters read the same common column as different bean types; choosing the
     * one that fits is left to the caller, and nothing here checks type first.
     */
    public NoticeReviewHelpBean getReviewHelpNotice() {
        return GsonUtils.getInstance().parseIfNull(NoticeReviewHelpBean.class, common);
    }

    public NoticeSystemUserBean getSystemUserNotice() {
        return GsonUtils.getInstance().parseIfNull(NoticeSystemUserBean.class, common);
    }

    public NoticeAddFriendBean getAddFriendNotice() {
        return GsonUtils.getInstance().parseIfNull(NoticeAddFriendBean.class ,common);
    }
}
