/*
 * Holds only an id; publicHelp gets the new post's id in one.
 */
package callara.client.android.library.bean;

public class IdBean {

    public long id;

}
