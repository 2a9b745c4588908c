/*
 * Boolean checks on input strings. Every pattern and length check returns false for null, while
 * the two emptiness checks return true for it.
 */
package callara.client.android.utils;

import java.util.regex.Pattern;

/**
 * 输入校验
 */
public class ValidationUtils {
    private static final Pattern NUMBER = Pattern.compile("[0-9]+");
    /**
     * Matches exactly 11 digits, with 1 first and 3 to 9 second. For example, "13900000000" passes
     * and "12900000000" fails.
     */
    private static final Pattern CHINA_MOBILE = Pattern.compile("1[3-9][0-9]{9}");

    private ValidationUtils() {
    }

    /**
     * null、空串或只有空白
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * null、空串、只有空白或 "null"
     */
    public static boolean isEmptyOrNull(String str) {
        // isEmpty runs first, so trim is never called on null. The comparison ignores case and
        // surrounding spaces, so " NULL " also counts.
        return isEmpty(str) || "null".equalsIgnoreCase(str.trim());
    }

    /**
     * 全部是数字
     */
    public static boolean isNumber(String str) {
        // matches needs the whole string to be digits, and the + needs at least one, so "" fails.
        return str != null && NUMBER.matcher(str).matches();
    }

    /**
     * 密码 6-16 位
     */
    public static boolean isPassword(String str) {
        // Only length is checked, counted in UTF-16 chars: "abcdef" passes and any 17-char string
        // fails.
        return length(str, 6, 16);
    }

    /**
     * 中国大陆手机号：1 开头 11 位数字
     */
    public static boolean isChinaMobileNumberValidation(String str) {
        return str != null && CHINA_MOBILE.matcher(str).matches();
    }

    /**
     * 长度在 [min, max] 之间
     */
    public static boolean length(String str, int min, int max) {
        return str != null && str.length() >= min && str.length() <= max;
    }
}
