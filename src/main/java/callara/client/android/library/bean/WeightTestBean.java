/*
 * Serializable weight test result: a standard weight float plus weight and height description
 * strings.
 */
package callara.client.android.library.bean;

import java.io.Serializable;

public class WeightTestBean implements Serializable {
    private static final long serialVersionUID = 6841610406491429304L;

    /** "standardWeight":30.0f */
    public float standardWeight;

    /** "weightDesc":"40斤以上" */
    public String weightDesc;

    /** "heightDesc":"0.5 米以上" */
    public String heightDesc;
}
