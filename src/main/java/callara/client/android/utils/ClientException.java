/*
 * A checked exception that carries an integer code, a detail string and an optional wrapped cause
 * in its own fields. No constructor passes these to Exception, so callers read them through the
 * getters. A code of -1000 marks an image upload failure.
 */
package callara.client.android.utils;

public class ClientException extends Exception {

    private int mCode;

    private Throwable mException;

    private String mDetail;

    public ClientException() {
    }

    public ClientException(int code, String detail) {
        setCode(code);
        setDetail(detail);
    }

    public ClientException(int code) {
        setCode(code);
    }

    public ClientException(Throwable ex) {
        setException(ex);
    }

    public ClientException(String detail) {
        setDetail(detail);
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public Throwable getException() {
        return mException;
    }

    public void setException(Throwable exception) {
        mException = exception;
    }

    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String detail) {
        mDetail = detail;
    }

    public static ClientException getImageUploadFailException() {
        ClientException exception = new ClientException(-1000);
        exception.setDetail("图片上传失败");
        return exception;
    }

    public static boolean isImageUploadFailException(ClientException exception) {
        // Matches on the code alone, so any instance with code -1000 counts as an upload failure.
        // A null argument throws NullPointerException.
        return exception.getCode() == -1000;
    }
}
