/*
 * Serializable score task: id, type, name, coin reward, help link, icon, daily limit and finish
 * count.
 */
package callara.client.android.library.bean;

import java.io.Serializable;

public class ScoreTaskBean implements Serializable {

    private static final long serialVersionUID = 1106520828392877589L;

    //    "id":"012221",
    //    "taskType":"1",
    //    "taskName":"开心颂",
    //    "coinCount":"5",
    //    "help_url":"",
    //    "limit":"10",(每日任务上限)
    //    "finish_count":"10",(已完成次数,(0未完成,1完成)
    //    "icon":""

    public int id;

    public int taskType;

    public String taskName;

    public int coinCount;

    public String helpUrl;

    public String icon;

    public int limit;

    /**
     * Per the sample, this counts completions, and this class does not cap it at limit.
     */
    public int finishCount;

}
