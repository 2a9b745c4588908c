/*
 * Thrown by handlers; ApiServer.call copies code into err_code and the message into err_msg of the
 * answer.
 */
package callara.client.android.standin;

/**
 * An error answer of the stand-in API server: err_code other than 200 with err_msg (SERVER.md §4).
 */
public class ApiError extends Exception {

    public static final int SESSION_EXPIRED = 100;
    public static final int SERVER_ERROR = 500;
    public static final int ACCOUNT_REGISTERED = 4100;
    public static final int NOT_REGISTERED = 4101;
    public static final int WRONG_PASSWORD = 4102;
    public static final int ACCOUNT_DISABLED = 4103;
    public static final int PHONE_REGISTERED = 4104;
    public static final int PHONE_NOT_REGISTERED = 4105;
    public static final int SMS_CODE_WRONG = 4106;
    public static final int SMS_LIMIT = 4113;
    public static final int BAD_PHONE = 4114;
    public static final int FOLLOW_LIMIT = 5101;
    public static final int PET_MISSING = 6200;
    public static final int PET_UPDATE_FAILED = 6201;
    public static final int NOT_PET_OWNER = 6202;
    public static final int USER_MISSING = 6300;
    public static final int USER_UPDATE_FAILED = 6301;

    public final int code;

    public ApiError(int code, String message) {
        super(message);
        this.code = code;
    }
}
