/*
 * ClientException subtype whose four constructors each pass their argument (nothing, an error
 * number, a cause or a message) straight to the matching superclass constructor.
 */
package callara.client.android.library.exception;

import callara.client.android.utils.ClientException;

public class DBException extends ClientException{

    public DBException() {
        super();
    }

    public DBException(int errno) {
        super(errno);
    }

    public DBException(Exception cause) {
        super(cause);
    }

    public DBException(String detailMessage) {
        super(detailMessage);
    }
}
