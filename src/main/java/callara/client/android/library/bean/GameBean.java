/*
 * Holds one game entry: id, name, icon, introduction and link as public fields.
 */
package callara.client.android.library.bean;

public class GameBean {

    //    "id":"qabcd",
    //    "name":"小游戏",
    //    "icon":"",
    //    "introduce":"",
    //    "url":"",

    public long id;

    public String name;

    public String icon;

    public String introduce;

    public String url;

}
