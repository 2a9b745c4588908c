/*
 * Groups score statement rows with a time value and a count.
 */
package callara.client.android.library.bean;

import java.util.List;

public class ScoreStatementsBean {

    public List<ScoreStatementBean> scoreStatementBeans;

    public long time;

    public int count;

}
