/*
 * Holder for a list of GameBean items with a count and a time value.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.GameBean;

import java.util.List;

public class GetGamesBean {

    public List<GameBean> games;
    public int count;
    public long time;

}
