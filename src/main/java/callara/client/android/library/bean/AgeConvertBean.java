/*
 * Holds one converted age; a humanAge of 24 means two human years.
 */
package callara.client.android.library.bean;

import java.io.Serializable;

/** 年龄换算结果bean */
public class AgeConvertBean implements Serializable {

    private static final long serialVersionUID = 3071594460398318187L;

    /** 换算后的人类年龄（月） */
    public int humanAge;

}
