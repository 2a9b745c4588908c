/*
 * Stores task progress in SQLite through ORMLite, keyed by task type. Each public method opens a
 * LocalSqliteHelper for the account's uuid and gets a TaskModel DAO from getTaskDao. It then runs
 * its query or write and closes the helper in a finally block. Lookups use the taskType column,
 * and only the first matching row counts. Each SQLException is wrapped in DBException.
 */
package callara.client.android.library.store;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import callara.client.android.library.account.Account;
import callara.client.android.library.exception.DBException;
import callara.client.android.library.store.db.LocalSqliteHelper;
import callara.client.android.library.store.db.model.TaskModel;

import java.sql.SQLException;
import java.util.List;

public class LocalShopStore {
    /**
     * Supplies the uuid passed to every LocalSqliteHelper here, so all reads and writes go to the
     * database that helper opens for it.
     */
    private Account mAccount;

    public LocalShopStore(Account account){
        mAccount = account;
    }

    /**
     * Reports whether the first row with this taskType has reached its limit: finishCount 3 with
     * limitCount 3 gives true. No matching row gives false, not an error.
     */
    public boolean isFinishTask(int taskType) throws DBException {
        LocalSqliteHelper helper = null;
        try {
            helper = new LocalSqliteHelper(mAccount.getUuid());
            Dao<TaskModel, Integer> dao = getTaskDao(helper.getReadableDatabase());
            List<TaskModel> tasks = dao.queryForEq("taskType", taskType);
            if(tasks != null && tasks.size() > 0){
                return tasks.get(0).finishCount >= tasks.get(0).limitCount;
            }
        } catch (SQLException e) {
            throw new DBException(e);
        } finally{
            if(helper != null){
                helper.close();
            }
        }
        return false;
    }

    public boolean incremenTaskFinishCount(int taskType) throws DBException {
        LocalSqliteHelper helper = null;
        try {
            helper = new LocalSqliteHelper(mAccount.getUuid());
            Dao<TaskModel, Integer> dao = getTaskDao(helper.getWritableDatabase());
            List<TaskModel> tasks = dao.queryForEq("taskType", taskType);
            if(tasks != null && tasks.size() > 0){
                // Clamps at limitCount. With limit 3, a count of 2 becomes 3, and a count already
                // at 3 stays 3, so repeated calls never go past the limit.
                tasks.get(0).finishCount = Math.min(tasks.get(0).limitCount, tasks.get(0).finishCount + 1);
                dao.update(tasks.get(0));
                // Returns the finished state after the increment, so it is true both when this
                // call completes the task and when the task was already complete.
                return tasks.get(0).finishCount >= tasks.get(0).limitCount;
            }
        } catch (SQLException e) {
            throw new DBException(e);
        } finally{
            if(helper != null){
                helper.close();
            }
        }
        return false;
    }

    public void updateTasks(List<TaskModel> tasks) throws DBException {
        // Null is rejected before any database is opened, so a null argument never clears the
        // table.
        if(tasks == null){
            throw new DBException("tasks is null");
        }
        LocalSqliteHelper helper = null;
        try {
            helper = new LocalSqliteHelper(mAccount.getUuid());
            Dao<TaskModel, Integer> dao = getTaskDao(helper.getWritableDatabase());
            DeleteBuilder<TaskModel, Integer> deleteBuilder = dao.deleteBuilder();
            // Deletes every row before inserting, so the table ends up holding exactly the given
            // list; an empty list leaves it empty.
            deleteBuilder.delete();
            for(TaskModel task : tasks){
                dao.create(task);
            }
        } catch (SQLException e) {
            throw new DBException(e);
        } finally{
            if(helper != null){
                helper.close();
            }
        }
    }

    public List<TaskModel> getTasks() throws DBException{
        LocalSqliteHelper helper = null;
        try {
            helper = new LocalSqliteHelper(mAccount.getUuid());
            Dao<TaskModel, Integer> dao = getTaskDao(helper.getReadableDatabase());
            List<TaskModel> tasks = dao.queryForAll();
            // The query has already read the rows into this list before the finally block closes
            // the helper.
            return tasks;
        } catch (SQLException e) {
            throw new DBException(e);
        } finally{
            if(helper != null){
                helper.close();
            }
        }
    }

    /**
     * Builds a fresh connection source and DAO over whichever database the caller opened, so the
     * DAO works only until that caller closes its helper.
     */
    private synchronized Dao<TaskModel, Integer> getTaskDao(SQLiteDatabase db) throws DBException {
        try {
            ConnectionSource connectionSource = new AndroidConnectionSource(db);
            Dao<TaskModel, Integer> dao = DaoManager.createDao(connectionSource, TaskModel.class);
            return dao;
        } catch (SQLException e) {
            throw new DBException(e);
        }
    }
}
