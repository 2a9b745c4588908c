/*
 * ClientException subtype whose four constructors pass their argument (nothing, an error number, a
 * Throwable cause or a message) to the superclass. It shares its simple name with
 * java.net.SocketException, so a file that uses both must fully qualify one of them.
 */
package callara.client.android.library.exception;

import callara.client.android.utils.ClientException;

public class SocketException extends ClientException{

    public SocketException() {
        super();
    }

    public SocketException(int errno) {
        super(errno);
    }

    public SocketException(Throwable cause) {
        super(cause);
    }

    public SocketException(String detailMessage) {
        super(detailMessage);
    }
}
