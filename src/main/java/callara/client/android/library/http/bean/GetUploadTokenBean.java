/*
 * Holder for a token, a url and a fileId, all of them strings.
 */
package callara.client.android.library.http.bean;

public class GetUploadTokenBean {

    public String token;
    public String url;
    public String fileId;

}
