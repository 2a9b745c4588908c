/*
 * Generic response envelope; ok() is true only for resultCode 0, whatever resultMsg holds.
 */
package callara.client.android.library.http.bean;

import com.google.gson.annotations.Expose;

public class BaseBean<T> {

    @Expose
    public int resultCode;
    @Expose
    public String resultMsg;
    @Expose
    public T result;

    public boolean ok() {
        return (resultCode == 0);
    }

}
