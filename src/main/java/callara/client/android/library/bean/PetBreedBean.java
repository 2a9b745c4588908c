/*
 * Serializable pet breed whose toString gives an index heading from letter. letter is the only
 * field without @Expose, so a Gson instance that excludes unexposed fields skips it.
 */
package callara.client.android.library.bean;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Locale;

public class PetBreedBean implements Serializable {

    public static final int RACEID_DOG = 1;

    public static final String PINTIN_DEFAULT = "#";

    private static final long serialVersionUID = 1313697012051844338L;
    /**
     * 'id' => intval($value['id']),
     * 'name' => $value['name'],
     * 'icon' => $value['icon'],
     * 'desc' => $value['desc'],
     * 'color' => $value['color']
     */
    @Expose
    public int id;

    @Expose
    public int raceId;

    @Expose
    public String name;

    @Expose
    public String icon;

    @Expose
    public String color;

    public String letter;

    @Override
    public String toString() {
        // A letter of "bulldog" gives "B", upper-cased in the default locale; a null or empty
        // letter gives "#".
        return !TextUtils.isEmpty(letter) ? letter.substring(0, 1).toUpperCase(Locale.getDefault()) : PINTIN_DEFAULT;
    }
}
