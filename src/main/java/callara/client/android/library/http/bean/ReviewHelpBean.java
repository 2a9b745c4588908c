/*
 * Holds an id together with its floor number within a help thread.
 */
package callara.client.android.library.http.bean;

public class ReviewHelpBean {

    public long id;

    /** 楼层 */
    public int cell;

}
