/*
 * Holds one score statement row: task, coin count, icon, date text and display style flags.
 */
package callara.client.android.library.bean;

public class ScoreStatementBean {

    public long taskType;

    public String taskName;

    public int coinCount;

    public String icon;

    public String date;

    public int bgStyle;

    public int timelineStyle;

    public boolean isShowDate;

    public boolean isWall;

}
