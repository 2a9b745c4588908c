/*
 * Holds a ContactUserBean list under a single field marked @Expose.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ContactUserBean;

import com.google.gson.annotations.Expose;

import java.util.List;

public class UploadContactsBean {


    @Expose
    public List<ContactUserBean> list;

}
