/*
 * Maps one row of the tasks table for ORMLite. Each field name matches a column created in
 * LocalSqliteHelper.onCreate, because ORMLite uses the field name as the column name here.
 */
package callara.client.android.library.store.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tasks")
public class TaskModel {
    @DatabaseField(columnName = "_id", generatedId = true)
    public int _id;
    @DatabaseField
    public int taskId;
    @DatabaseField
    public String icon;
    @DatabaseField
    public int taskType;
    @DatabaseField
    public String taskName;
    @DatabaseField
    public int coinCount;
    @DatabaseField
    public int limitCount;
    @DatabaseField
    public int finishCount;
    @DatabaseField
    public String helpUrl;
}
