/*
 * Wraps a list of keyword strings in a single public field.
 */
package callara.client.android.library.bean;

import java.util.List;

public class ExpertHelpKeywordsBean {

    public List<String> keywords;

}
