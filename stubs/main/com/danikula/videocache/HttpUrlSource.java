// Stand-in for AndroidVideoCache 1.x's HttpUrlSource (not served by any registry): reads a remote
// URL over HttpURLConnection from a given offset.
package com.danikula.videocache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrlSource {
    private static final int TIMEOUT_MS = 20000;

    final String mUrl;
    private HttpURLConnection mConnection;
    private InputStream mInputStream;
    private long mLength = -1;
    private String mMime;

    public HttpUrlSource(String url) {
        mUrl = url;
    }

    /**
     * Starts reading at offset; the length is then known (total bytes, -1 if the server does not
     * say).
     */
    void open(long offset) throws IOException {
        mConnection = (HttpURLConnection) new URL(mUrl).openConnection();
        mConnection.setConnectTimeout(TIMEOUT_MS);
        mConnection.setReadTimeout(TIMEOUT_MS);
        if (offset > 0) {
            mConnection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        int code = mConnection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL
                || offset > 0 && code != HttpURLConnection.HTTP_PARTIAL) {
            throw new IOException("HTTP " + code + " for " + mUrl);
        }
        long contentLength = mConnection.getContentLength();
        mLength = contentLength < 0 ? -1 : offset + contentLength;
        mMime = mConnection.getContentType();
        mInputStream = mConnection.getInputStream();
    }

    long length() {
        return mLength;
    }

    String getMime() {
        return mMime;
    }

    int read(byte[] buffer) throws IOException {
        return mInputStream.read(buffer);
    }

    void close() {
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }
}
