/*
 * Holds two host strings, business and session, as public fields.
 */
package callara.client.android.library.bean;

public class HostsBean {

    //    "business":"",
    //    "session":"",

    public String business;

    public String session;

}
