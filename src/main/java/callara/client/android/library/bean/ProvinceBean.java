/*
 * Serializable province with an id, a name and an ordered city list; toString returns the name for
 * display.
 */
package callara.client.android.library.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.LinkedList;

public class ProvinceBean implements Serializable {

    private static final long serialVersionUID = -7153173923872486501L;
    //    "provinceID":"2222",
    //    "provinceName":"广东",
    //    "citys":[
    //
    //    {
    //        "cityID":"111111",
    //            "name":"深圳"
    //    },
    //    {
    //        "cityID":"222222",
    //            "name":"深圳111"
    //    }
    //    ]

    public int provinceID;

    public String provinceName;

    /**
     * LinkedList is Serializable and so is CityBean, so the whole list serializes with the
     * province.
     */
    public LinkedList<CityBean> citys;

    @Override
    public String toString() {
        // A null or empty name yields an empty string, never null.
        return !TextUtils.isEmpty(provinceName) ? provinceName : "";
    }
}
