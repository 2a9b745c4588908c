/*
 * Maps one row of the shares table for ORMLite, with plain fields named like the columns
 * LocalSqliteHelper.onCreate creates and no methods or conversions.
 */
package callara.client.android.library.store.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "shares")
public class ShareModel {

    @DatabaseField(columnName = "_id", generatedId = true)
    public int _id;
    @DatabaseField
    public long petId;
    @DatabaseField
    public String url;
    @DatabaseField
    public String attachment;
    @DatabaseField
    public String content;
    @DatabaseField
    public int type;
    @DatabaseField
    public int status;
}
