/*
 * Serializable pet food entry whose toString yields a one-letter index heading from its pinyin
 * field, falling back to PINTIN_DEFAULT.
 */
package callara.client.android.library.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Locale;

/** 宠物食谱bean */
public class PetFoodBean implements Serializable {

    public static final String PINTIN_DEFAULT = "#";

    private static final long serialVersionUID = 6681306453167950812L;

    //id":"2123",
    //    "name":"xx狗粮",
    //    "content":"宠物食品原料!",
    //    "icon":"http://fb...jpg",
    //    "brand":"精英",
    //    "origin":"哈尔滨"

    public int id;

    public String icon;

    public String name;

    public String content;

    public String origin;

    public String brand;

    public String pinyin;

    @Override
    public String toString() {
        // Only the first character is kept, so a pinyin of "abc" gives "A"; a null or empty pinyin
        // gives "#".
        return !TextUtils.isEmpty(pinyin) ? pinyin.substring(0, 1).toUpperCase(Locale.getDefault()) : PINTIN_DEFAULT;
    }
}
