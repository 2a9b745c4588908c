/*
 * Persists chat messages, one row per chat partner, and system notices through ORMLite DAOs over
 * the account's SQLite database. Every non-cursor operation hands a DBCall to run, which supplies
 * a fresh helper, closes it in finally and turns SQLException into DBException, so callers see one
 * checked exception type. DAOs are built anew on each call and removed from DaoManager's cache at
 * once, so none outlives its helper. The two cursor methods go through query instead and leave the
 * helper open for the caller. Most update and insert methods discard the row count the DAO
 * returns.
 */
package callara.client.android.library.store;

import android.database.Cursor;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.UpdateBuilder;

import callara.client.android.library.account.Account;
import callara.client.android.library.controller.core.BaseControllers.CursorResult;
import callara.client.android.library.exception.DBException;
import callara.client.android.library.store.db.LocalSqliteHelper;
import callara.client.android.library.store.db.model.ChatModel;
import callara.client.android.library.store.db.model.MessageModel;
import callara.client.android.library.store.db.model.NoticeModel;

import java.sql.SQLException;
import java.util.List;

/**
 * Per-account store of messages, chats and notices. Like the other local stores, each call opens
 * its own LocalSqliteHelper keyed by the account uuid and closes it, except the cursor calls,
 * whose helper is handed to the caller with the cursor.
 */
public class LocalMessageStore {
    /**
     * Only getUuid() is read from it, once for each new LocalSqliteHelper.
     */
    private Account mAccount;

    public LocalMessageStore(Account account) {
        mAccount = account;
    }

    /**
     * Work that runs against an open helper. Any SQLException it throws is wrapped by run.
     */
    private interface DBCall<T> {
        T call(LocalSqliteHelper helper) throws SQLException;
    }

    /**
     * Closes the helper on every exit path, whether the call returns or throws. Only SQLException
     * is wrapped; a runtime exception from the DAO passes through unchanged after the helper is
     * closed.
     */
    private <T> T run(DBCall<T> call) throws DBException {
        LocalSqliteHelper helper = null;
        try {
            helper = new LocalSqliteHelper(mAccount.getUuid());
            return call.call(helper);
        } catch (SQLException e) {
            throw new DBException(e);
        } finally {
            // The helper is still null only when its constructor threw, and then there is nothing
            // to close.
            if (helper != null) {
                helper.close();
            }
        }
    }

    /**
     * Builds the DAO on the writable database even for reads, then unregisters it from DaoManager.
     * The connection source belongs to this one helper, so a cached DAO would point at a closed
     * database on the next call.
     */
    private static <T> Dao<T, Integer> getDao(LocalSqliteHelper helper, Class<T> clazz) throws SQLException {
        AndroidConnectionSource connectionSource = new AndroidConnectionSource(helper.getWritableDatabase());
        Dao<T, Integer> dao = DaoManager.createDao(connectionSource, clazz);
        DaoManager.unregisterDao(connectionSource, dao);
        return dao;
    }

    /**
     * Unlike run, the helper stays open on success because the returned cursor reads through it.
     * It is closed here only when rawQuery fails, and any Exception, not just SQLException, is
     * wrapped. A throw from the helper's constructor escapes unwrapped.
     */
    private CursorResult query(String sql, String... args) throws DBException {
        LocalSqliteHelper helper = new LocalSqliteHelper(mAccount.getUuid());
        try {
            Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args);
            return new CursorResult(cursor, helper);
        } catch (Exception e) {
            helper.close();
            throw new DBException(e);
        }
    }

    public void saveMessage(final MessageModel messageModel) throws DBException {
        run(new DBCall<Integer>() {
            @Override
            public Integer call(LocalSqliteHelper helper) throws SQLException {
                // create inserts a new row, so saving the same model twice gives two rows.
                return getDao(helper, MessageModel.class).create(messageModel);
            }
        });
    }

    public void updateMessage(final MessageModel messageModel) throws DBException {
        run(new DBCall<Integer>() {
            @Override
            public Integer call(LocalSqliteHelper helper) throws SQLException {
                // Matches the row by the model's id. An id with no row changes nothing and raises
                // no error.
                return getDao(helper, MessageModel.class).update(messageModel);
            }
        });
    }

    public void deleteMessageById(final int id) throws DBException {
        run(new DBCall<Integer>() {
            @Override
            public Integer call(LocalSqliteHelper helper) throws SQLException {
                // An id with no row deletes nothing and is not an error.
                return getDao(helper, MessageModel.class).deleteById(id);
            }
        });
    }

    /** One page of a conversation, newest first, skipping the newest offset messages. */
    public List<MessageModel> getMessages(final int targetType, final long targetId, final int offset, final int limit) throws DBException {
        return run(new DBCall<List<MessageModel>>() {
            @Override
            public List<MessageModel> call(LocalSqliteHelper helper) throws SQLException {
                // Ordering by _id after time keeps equal-time messages in a fixed order, so pages
                // neither overlap nor skip. For example, offset 20 and limit 20 give the 21st to
                // 40th newest messages.
                return getDao(helper, MessageModel.class).queryBuilder()
                        .orderBy("time", false).orderBy("_id", false)
                        .offset((long) offset).limit((long) limit)
                        .where().eq("targetType", targetType).and().eq("targetId", targetId)
                        .query();
            }
        });
    }

    /** The newest size messages of a conversation, oldest first. */
    public CursorResult getMessagesCursor(int targetType, long targetId, int size) throws DBException {
        // The inner SELECT takes the newest size rows and the outer one re-sorts them ascending.
        // For example, size 3 over times 1, 2, 4, 5 yields 2, 4, 5. rawQuery only takes String
        // arguments, so the numbers are passed as text.
        return query("SELECT * FROM (SELECT * FROM messages WHERE targetType = ? AND targetId = ? ORDER BY time DESC, _id DESC LIMIT ?) ORDER BY time, _id",
                String.valueOf(targetType), String.valueOf(targetId), String.valueOf(size));
    }

    /** The first received message of the type after the message with _id id whose tag1 is tag1. */
    public MessageModel getMessageForUserWithTag1(final int targetType, final long targetId, final int type, final long id, final int tag1) throws DBException {
        return run(new DBCall<MessageModel>() {
            @Override
            public MessageModel call(LocalSqliteHelper helper) throws SQLException {
                // Ascending _id with queryForFirst picks the lowest matching _id above id. The
                // result is null when nothing matches.
                return getDao(helper, MessageModel.class).queryBuilder().orderBy("_id", true)
                        .where().eq("targetType", targetType).and().eq("targetId", targetId)
                        .and().eq("type", type).and().eq("isSend", MessageModel.IS_RECEIVE)
                        .and().gt("_id", id).and().eq("tag1", tag1)
                        .queryForFirst();
            }
        });
    }

    /**
     * Writes tag1 onto the single message with _id id, and only if that row also has the given
     * conversation and type. Otherwise no row changes and no error is raised.
     */
    public void setMessageForUserWithTag1(final int targetType, final long targetId, final int type, final long id, final int tag1) throws DBException {
        run(new DBCall<Integer>() {
            @Override
            public Integer call(LocalSqliteHelper helper) throws SQLException {
                UpdateBuilder<MessageModel, Integer> updateBuilder = getDao(helper, MessageModel.class).updateBuilder();
                updateBuilder.updateColumnValue("tag1", tag1);
                updateBuilder.where().eq("_id", id).and().eq("targetType", targetType)
                        .and().eq("targetId", targetId).and().eq("type", type);
                return updateBuilder.update();
            }
        });
    }

    /** The message this client sent with the given flag, or null. */
    public MessageModel getSendMessageByFlag(final long flag) throws DBException {
        return run(new DBCall<MessageModel>() {
            @Override
            public MessageModel call(LocalSqliteHelper helper) throws SQLException {
                // The isSend filter ignores a received message that carries the same flag value.
                return getDao(helper, MessageModel.class).queryBuilder()
                        .where().eq("flag", flag).and().eq("isSend", MessageModel.IS_SEND)
                        .queryForFirst();
            }
        });
    }

    /** Unread received messages of all conversations. */
    public long getUnReadedCount() throws DBException {
        return run(new DBCall<Long>() {
            @Override
            public Long call(LocalSqliteHelper helper) throws SQLException {
                // setCountOf(true) makes this a COUNT query, so no rows are loaded. Sent messages
                // never count.
                return getDao(helper, MessageModel.class).queryBuilder().setCountOf(true)
                        .where().eq("isSend", MessageModel.IS_RECEIVE).and().eq("status", MessageModel.STATUS_UNREAD)
                        .countOf();
            }
        });
    }

    /**
     * Same count as getUnReadedCount(), narrowed to one conversation.
     */
    public long getUnReadedCount(final long targetId, final int targetType) throws DBException {
        return run(new DBCall<Long>() {
            @Override
            public Long call(LocalSqliteHelper helper) throws SQLException {
                return getDao(helper, MessageModel.class).queryBuilder().setCountOf(true)
                        .where().eq("isSend", MessageModel.IS_RECEIVE).and().eq("status", MessageModel.STATUS_UNREAD)
                        .and().eq("targetId", targetId).and().eq("targetType", targetType)
                        .countOf();
            }
        });
    }

    /** Marks the received message with _id id as read. */
    public void setReadedForTarget(final int id) throws DBException {
        run(new DBCall<Integer>() {
            @Override
            public Integer call(LocalSqliteHelper helper) throws SQLException {
                // The isSend filter leaves a sent message untouched even when its _id is passed.
                UpdateBuilder<MessageModel, Integer> updateBuilder = getDao(helper, MessageModel.class).updateBuilder();
                updateBuilder.updateColumnValue("status", MessageModel.STATUS_READED);
                updateBuilder.where().eq("_id", id).and().eq("isSend", MessageModel.IS_RECEIVE);
                return updateBuilder.update();
            }
        });
    }

    /** Marks every received message of a conversation as read. */
    public void setReadedForTarget(final long targetId, final int targetType) throws DBException {
        run(new DBCall<Integer>() {
            @Override
            public Integer call(LocalSqliteHelper helper) throws SQLException {
                UpdateBuilder<MessageModel, Integer> updateBuilder = getDao(helper, MessageModel.class).updateBuilder();
                updateBuilder.updateColumnValue("status", MessageModel.STATUS_READED);
                // Limiting the update to unread rows leaves messages that are already read
                // unchanged.
                updateBuilder.where().eq("targetId", targetId).and().eq("targetType", targetType)
                        .and().eq("isSend", MessageModel.IS_RECEIVE).and().eq("status", MessageModel.STATUS_UNREAD);
                return updateBuilder.update();
            }
        });
    }

    /** Saves the chat as the one row of its partner (chaterId, chaterType), replacing an older row. */
    public void saveChat(final ChatModel chat) throws DBException {
        run(new DBCall<Integer>() {
            @Override
            public Integer call(LocalSqliteHelper helper) throws SQLException {
                Dao<ChatModel, Integer> dao = getDao(helper, ChatModel.class);
                // Looks up the partner's existing row by chaterId and chaterType, then either
                // inserts or updates.
                ChatModel old = dao.queryBuilder().where().eq("chaterId", chat.chaterId)
                        .and().eq("chaterType", chat.chaterType).queryForFirst();
                if (old == null) {
                    return dao.create(chat);
                }
                // Copying the old _id makes update overwrite that row in place, so the partner
                // keeps one row. The passed chat object itself is changed by this.
                chat._id = old._id;
                return dao.update(chat);
            }
        });
    }

    /** All chats, most recent first. */
    public List<ChatModel> getChats() throws DBException {
        return run(new DBCall<List<ChatModel>>() {
            @Override
            public List<ChatModel> call(LocalSqliteHelper helper) throws SQLException {
                return getDao(helper, ChatModel.class).queryBuilder().orderBy("time", false).query();
            }
        });
    }

    public void deleteChatByChatId(final int id) throws DBException {
        run(new DBCall<Integer>() {
            @Override
            public Integer call(LocalSqliteHelper helper) throws SQLException {
                // Deletes by the DAO id, the same _id that saveChat copies. chaterId is not
                // matched here.
                return getDao(helper, ChatModel.class).deleteById(id);
            }
        });
    }

    public void saveNotice(final NoticeModel notice) throws DBException {
        run(new DBCall<Integer>() {
            @Override
            public Integer call(LocalSqliteHelper helper) throws SQLException {
                return getDao(helper, NoticeModel.class).create(notice);
            }
        });
    }

    /** The newest notice, or null. */
    public NoticeModel getTopNotice() throws DBException {
        return run(new DBCall<NoticeModel>() {
            @Override
            public NoticeModel call(LocalSqliteHelper helper) throws SQLException {
                // _id breaks ties in time, so among equal-time notices the one with the higher _id
                // is returned.
                return getDao(helper, NoticeModel.class).queryBuilder().orderBy("time", false)
                        .orderBy("_id", false).queryForFirst();
            }
        });
    }

    /** All notices, oldest first (NoticesActivity's DESCAdapter shows them newest first). */
    public CursorResult getNoticesCursor() throws DBException {
        // The query has no limit, so the cursor covers every notice row.
        return query("SELECT * FROM notices ORDER BY time, _id");
    }

    public long getUnReadedNoticeCount() throws DBException {
        return run(new DBCall<Long>() {
            @Override
            public Long call(LocalSqliteHelper helper) throws SQLException {
                // Notices reuse MessageModel's status constants, so the read and unread values
                // match those of messages.
                return getDao(helper, NoticeModel.class).queryBuilder().setCountOf(true)
                        .where().eq("status", MessageModel.STATUS_UNREAD).countOf();
            }
        });
    }

    public void setNoticeAllReaded() throws DBException {
        run(new DBCall<Integer>() {
            @Override
            public Integer call(LocalSqliteHelper helper) throws SQLException {
                // Changes every unread notice to read in one UPDATE statement. With none unread,
                // nothing changes.
                UpdateBuilder<NoticeModel, Integer> updateBuilder = getDao(helper, NoticeModel.class).updateBuilder();
                updateBuilder.updateColumnValue("status", MessageModel.STATUS_READED);
                updateBuilder.where().eq("status", MessageModel.STATUS_UNREAD);
                return updateBuilder.update();
            }
        });
    }
}
