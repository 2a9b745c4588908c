package callara.client.android.library.bean;

import java.io.Serializable;

public class ExpertHelpReviewReplyBean implements Serializable {

    private static final long serialVersionUID = -526640815478930720L;

    //    "id"
    //    "content"
    //    "isExpert"    //--1:是专家    0:否
    //    "user":{
    //            "uid",
    //            "nickName",
    //            "cityName",
    //            //"city",
    //            "icon",
    //            "gender",
    //            "signature","age","petImg",pet:{type,name}},
    //    "atUser":{uid}

    public long id;

    public UserBean user;

    public String content;

    /**
     * As above, 1 means the reply came from an expert.
     */
    public int isExpert;

    /** 回复对象（显示在回复列表中） */
    public UserBean atUser;
}
