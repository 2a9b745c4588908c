/*
 * Plain holder for a version string, an int flag, a url and content text.
 */
package callara.client.android.library.http.bean;

public class CheckVersionBean {
    public String version;
    public int flag;
    public String url;
    public String content;
}
