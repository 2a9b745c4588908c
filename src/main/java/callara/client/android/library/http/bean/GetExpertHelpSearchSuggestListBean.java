/*
 * Holder for a list of plain suggestion strings and their count.
 */
package callara.client.android.library.http.bean;

import java.util.List;

public class GetExpertHelpSearchSuggestListBean {

    public List<String> suggests;
    public int count;

}
