/*
 * Supplies the message text shown for network failures and for server result codes.
 */
package callara.client.android.utils;

/**
 * 和服务器交互错误码和错误提示
 */
public class ErrorUtils {

    /**
     * 得到网络错误的提示
     */
    public static String getNetWorkErrorMsg() {
        return "网络访问失败";
    }

    /**
     * 得到服务器返回码的提示
     */
    public static String getErrorMsgForResultCode(int code) {
        String errorMsg = "";
        return errorMsg;

    }
}
