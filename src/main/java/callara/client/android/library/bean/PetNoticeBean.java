/*
 * Holds one pet notice: id, type, day count, name and icon.
 */
package callara.client.android.library.bean;

public class PetNoticeBean {

    //    "id":"xxxx",
    //    "type":"1",
    //    "day":"7",
    //    "name":"体内驱虫",
    //    "icon":"http://fb...png"

    public int id;

    public int type;

    public int day;

    public String name;

    public String icon;

}
