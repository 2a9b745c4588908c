/*
 * Holds a city id and name, and is Serializable with a fixed serialVersionUID.
 */
package callara.client.android.library.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class CityBean implements Serializable {

    private static final long serialVersionUID = -1229381555347071933L;

    //    "cityID":"111111",
    //    "name":"深圳",

    public int cityID;

    public String name;

    @Override
    public String toString() {
        // Returns an empty string instead of null when name is null or empty.
        return !TextUtils.isEmpty(name) ? name : "";
    }
}
