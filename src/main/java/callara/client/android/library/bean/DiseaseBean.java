/*
 * Disease entry whose toString gives a one-letter index heading.
 */
package callara.client.android.library.bean;

import android.text.TextUtils;

import java.util.Locale;

/** 疾病库bean */
public class DiseaseBean {

    public static final String PINTIN_DEFAULT = "#";

    public long id;

    public String name;
    public String letter;
    public String introduceUrl;

    @Override
    public String toString() {
        // A letter of "bite" gives "B"; a null or empty letter gives "#".
        return !TextUtils.isEmpty(letter) ? letter.substring(0, 1).toUpperCase(Locale.getDefault()) : PINTIN_DEFAULT;
    }
}
