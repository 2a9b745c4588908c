// Stand-in for AndroidVideoCache 1.x's HttpProxyCache (not served by any registry): a local HTTP
// proxy on 127.0.0.1 that serves the source URL's bytes to the player while storing them in the
// cache, so a second play reads the cached file.
package com.danikula.videocache;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpProxyCache {
    private static final Pattern RANGE = Pattern.compile("(?i)^range:\\s*bytes=(\\d+)-");

    private final HttpUrlSource mSource;
    private final Cache mCache;
    private final ServerSocket mServerSocket;
    private final Object mLock = new Object();
    private Thread mFetchThread;
    private volatile boolean mStopped;
    private boolean mSourceOpened;
    private boolean mFetchFailed;
    private boolean mFetchDone;
    private long mSourceLength = -1;
    private String mMime;

    public HttpProxyCache(HttpUrlSource source, Cache cache) throws IOException {
        mSource = source;
        mCache = cache;
        mServerSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptClients();
            }
        }, "HttpProxyCache");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /**
     * The address the player should open instead of the source URL.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + mServerSocket.getLocalPort() + "/" + Uri.encode(mSource.mUrl);
    }

    /**
     * Stops serving and fetching; bytes cached so far stay in the cache's file.
     */
    public void shutdown() {
        boolean fetching;
        synchronized (mLock) {
            mStopped = true;
            fetching = mFetchThread != null && !mFetchDone;
            mLock.notifyAll();
        }
        try {
            mServerSocket.close();
        } catch (IOException e) {
        }
        if (fetching) {
            mSource.close();
        } else {
            closeCache();
        }
    }

    private void acceptClients() {
        while (!mStopped) {
            final Socket socket;
            try {
                socket = mServerSocket.accept();
            } catch (IOException e) {
                return;
            }
            Thread clientThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(socket);
                }
            }, "HttpProxyCache-client");
            clientThread.setDaemon(true);
            clientThread.start();
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            long offset = 0;
            String line;
            while ((line = reader.readLine()) != null && line.length() > 0) {
                Matcher matcher = RANGE.matcher(line);
                if (matcher.find()) {
                    offset = Long.parseLong(matcher.group(1));
                }
            }
            startFetch();
            long length;
            String mime;
            synchronized (mLock) {
                while (!mCache.isCompleted() && !mSourceOpened && !mFetchFailed && !mStopped) {
                    mLock.wait(1000);
                }
                length = mCache.isCompleted() ? mCache.available() : mSourceLength;
                mime = mMime;
            }
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            StringBuilder headers = new StringBuilder(offset > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            if (length >= 0) {
                headers.append("Accept-Ranges: bytes\r\nContent-Length: ").append(length - offset).append("\r\n");
                if (offset > 0) {
                    headers.append("Content-Range: bytes ").append(offset).append('-').append(length - 1)
                            .append('/').append(length).append("\r\n");
                }
            }
            if (mime != null) {
                headers.append("Content-Type: ").append(mime).append("\r\n");
            }
            headers.append("Connection: close\r\n\r\n");
            out.write(headers.toString().getBytes("UTF-8"));
            byte[] buffer = new byte[8192];
            while (!mStopped) {
                int read;
                synchronized (mLock) {
                    read = mCache.available() > offset ? mCache.read(buffer, offset, buffer.length) : 0;
                    if (read <= 0) {
                        if (mCache.isCompleted() || mFetchFailed) {
                            break;
                        }
                        mLock.wait(1000);
                        continue;
                    }
                }
                out.write(buffer, 0, read);
                offset += read;
            }
            out.flush();
        } catch (Exception e) {
            // The player closed the connection or the proxy was shut down.
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private void startFetch() {
        synchronized (mLock) {
            if (mFetchThread != null || mStopped || mCache.isCompleted()) {
                return;
            }
            mFetchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    fetch();
                }
            }, "HttpProxyCache-fetch");
            mFetchThread.setDaemon(true);
            mFetchThread.start();
        }
    }

    /**
     * Appends the source's bytes to the cache from where the cache ends, and completes it at the
     * end of the source.
     */
    private void fetch() {
        try {
            mSource.open(mCache.available());
            synchronized (mLock) {
                mSourceLength = mSource.length();
                mMime = mSource.getMime();
                mSourceOpened = true;
                mLock.notifyAll();
            }
            byte[] buffer = new byte[8192];
            int read;
            while (!mStopped && (read = mSource.read(buffer)) != -1) {
                synchronized (mLock) {
                    mCache.append(buffer, read);
                    mLock.notifyAll();
                }
            }
            synchronized (mLock) {
                if (!mStopped) {
                    mCache.complete();
                }
                mLock.notifyAll();
            }
        } catch (IOException e) {
            synchronized (mLock) {
                mFetchFailed = true;
                mLock.notifyAll();
            }
        } finally {
            mSource.close();
            synchronized (mLock) {
                mFetchDone = true;
                if (mStopped) {
                    closeCache();
                }
            }
        }
    }

    private void closeCache() {
        try {
            mCache.close();
        } catch (IOException e) {
        }
    }
}
