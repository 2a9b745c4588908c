/*
 * Holds one app listing in public fields; the commented keys above mirror the field names.
 */
package callara.client.android.library.bean;

public class AppBean {

    //    "id":"qabcd",
    //    "name":"喵赏",
    //    "icon":"",
    //    "url":"",
    //    "introduce":"",
    //    "downloadType":"",

    public long id;

    public String name;

    public String icon;

    public String url;

    public String introduce;

    public int downloadType;

}
