// Stand-in for AndroidVideoCache 1.x's Cache (not served by any registry): the store that
// HttpProxyCache fills from the source and serves from.
package com.danikula.videocache;

import java.io.IOException;

public interface Cache {
    long available() throws IOException;

    int read(byte[] buffer, long offset, int length) throws IOException;

    void append(byte[] data, int length) throws IOException;

    void complete() throws IOException;

    boolean isCompleted();

    void close() throws IOException;
}
