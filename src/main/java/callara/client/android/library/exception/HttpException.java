package callara.client.android.library.exception;

import callara.client.android.utils.ClientException;

/**
 * Server or transport failure of an http request, with the server's error code and message.
 */
public class HttpException extends ClientException {

    /**
     * Code and detail as given by the server response, passed on to ClientException.
     */
    public HttpException(int code, String detail) {
        super(code, detail);
    }
}
