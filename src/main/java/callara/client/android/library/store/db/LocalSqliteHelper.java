/*
 * Creates and opens the local SQLite database files, one per name given, holding the five tables
 * that the ORMLite model classes map onto. Callers get a connection through getWritableDatabase or
 * getReadableDatabase, which both hold one static lock while SQLiteOpenHelper opens the file. The
 * first open of a new file is what runs onCreate. The schema version is fixed at 1, and onUpgrade
 * is empty.
 */
package callara.client.android.library.store.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import callara.client.android.library.BaseApplication;

public class LocalSqliteHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME_MESSAGES = "messages";
    public static final String TABLE_NAME_CHATS = "chats";
    public static final String TABLE_NAME_USER_NOTICES = "notices";
    public static final String TABLE_NAME_PUBLIC_SHARES = "shares";
    public static final String TABLE_NAME_TASKS = "tasks";

    /**
     * Passed to SQLiteOpenHelper as the schema version; while it stays 1, the platform never calls
     * onUpgrade on an existing file.
     */
    private static int sDBVersion = 1;

    /**
     * Each call of the stores opens its own helper: the first open of a file creates its tables, so
     * two threads opening it at once must not both run onCreate ("table messages already exists").
     */
    private static final Object sOpenLock = new Object();

    /**
     * Uses the application-wide context in BaseApplication.app, so that must be set before any
     * store builds a helper.
     */
    public LocalSqliteHelper(String dbname) {
        super(BaseApplication.app, dbname, null, sDBVersion);
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // The lock is static, so opens of every database name wait on it, not just opens of the
        // same file.
        synchronized (sOpenLock) {
            return super.getWritableDatabase();
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        synchronized (sOpenLock) {
            return super.getReadableDatabase();
        }
    }

    /**
     * SQLiteOpenHelper calls this inside a transaction on the first open of a file, so if any
     * statement throws, no table is kept and the next open runs it again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //消息表。
        db.execSQL(
                "CREATE TABLE messages (_id INTEGER PRIMARY KEY, messageId INTEGER default 0, flag INTEGER default 0, isSend INTEGER default 0, type INTEGER default 0, msg TEXT, time INTEGER default 0, status INTEGER default 0, targetId INTEGER default 0, targetType INTEGER default 0, user TEXT, attachment TEXT, attachmentBackUp TEXT, tag1 INTEGER default 0)");
        //对话表。
        db.execSQL("DROP TABLE IF EXISTS chats");
        // Only chats is dropped before being created; the other CREATE statements have no IF NOT
        // EXISTS and throw if their table already exists.
        db.execSQL(
                "CREATE TABLE chats (_id INTEGER PRIMARY KEY, chaterType TEXT, chaterId INTEGER default 0, chaterIcon TEXT, chaterName TEXT, chaterBody TEXT, lastMsg TEXT, time INTEGER default 0)");
        //用户通知表。
        db.execSQL(
                "CREATE TABLE notices (_id INTEGER PRIMARY KEY, noticeId INTEGER default 0, type INTEGER default 0, content TEXT, time INTEGER default 0, status INTEGER default 0, user TEXT, address TEXT, common TEXT)");
        db.execSQL(
                "CREATE TABLE shares (_id INTEGER PRIMARY KEY, petId INTEGER default 0, url TEXT, attachment TEXT, content TEXT, type INTEGER default 0, status INTEGER default 0)");
        //任务表。
        db.execSQL(
                "CREATE TABLE tasks (_id INTEGER PRIMARY KEY, taskId INTEGER default 0, icon TEXT, taskType INTEGER default 0, taskName TEXT, coinCount INTEGER default 0, limitCount INTEGER default 0, finishCount INTEGER default 0, helpUrl TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
