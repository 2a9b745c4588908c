/*
 * Holds one coin history row: task, coin count, icon, date and timeline display flags.
 */
package callara.client.android.library.bean;

public class UserCoinHistoryBean {

    public long taskType;

    public String taskName;

    public int coinCount;

    public String icon;

    public long date;

    public int backgroundType;

    public int timelineTpye;

    public boolean isHaveLine;

    public boolean isDivider;

}
