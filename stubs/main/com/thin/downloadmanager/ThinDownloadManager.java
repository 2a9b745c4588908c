// Stand-in for ThinDownloadManager (forked library, not served by any registry). Downloads over
// HTTP with HttpURLConnection into the destination file on a fixed thread pool and reports
// progress, completion and failure to the request's listener on the main thread.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThinDownloadManager {
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_STARTED = 1 << 1;
    /**
     * 1 << 2 is skipped. The library uses it for a connecting status, which this stub never sets,
     * so a request goes straight from STATUS_STARTED to STATUS_RUNNING once the response code
     * arrives.
     */
    public static final int STATUS_RUNNING = 1 << 3;
    public static final int STATUS_SUCCESSFUL = 1 << 4;
    public static final int STATUS_FAILED = 1 << 5;
    public static final int STATUS_NOT_FOUND = 1 << 6;

    private static final int BUFFER_SIZE = 8192;
    private static final int TIMEOUT_MS = 20000;

    private final ExecutorService mExecutor;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final HashMap<Integer, DownloadRequest> mRequests = new HashMap<>();
    private int mNextId = 1;

    public ThinDownloadManager(int threadPoolSize) {
        mExecutor = Executors.newFixedThreadPool(threadPoolSize);
    }

    /**
     * Queues the request and returns its id.
     */
    public int add(final DownloadRequest request) {
        synchronized (mRequests) {
            request.mId = mNextId++;
            request.mStatus = STATUS_PENDING;
            mRequests.put(request.mId, request);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                download(request);
            }
        });
        return request.mId;
    }

    /**
     * The request goes on, but its listener hears nothing more.
     */
    public void removeListener(int id) {
        synchronized (mRequests) {
            DownloadRequest request = mRequests.get(id);
            if (request != null) {
                request.mListener = null;
            }
        }
    }

    /**
     * Finished requests keep their last status; cancelled or unknown ids give STATUS_NOT_FOUND.
     */
    public int query(int id) {
        synchronized (mRequests) {
            DownloadRequest request = mRequests.get(id);
            return request == null ? STATUS_NOT_FOUND : request.mStatus;
        }
    }

    /**
     * Stops a pending or running request quietly (no callback) and removes its partial file.
     * Returns 1 if a request was cancelled, 0 otherwise.
     */
    public int cancel(int id) {
        synchronized (mRequests) {
            DownloadRequest request = mRequests.get(id);
            if (request == null || request.mStatus == STATUS_SUCCESSFUL || request.mStatus == STATUS_FAILED) {
                return 0;
            }
            request.mCancelled = true;
            mRequests.remove(id);
            return 1;
        }
    }

    public void cancelAll() {
        ArrayList<Integer> ids;
        synchronized (mRequests) {
            ids = new ArrayList<>(mRequests.keySet());
        }
        for (int id : ids) {
            cancel(id);
        }
    }

    /**
     * Cancels everything and stops the pool; the manager cannot be used afterwards.
     */
    public void release() {
        cancelAll();
        mExecutor.shutdownNow();
    }

    private void download(final DownloadRequest request) {
        if (request.mCancelled) {
            return;
        }
        request.mStatus = STATUS_STARTED;
        File file = new File(request.mDestinationUri.getPath());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.mUri.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                // errorCode here is the HTTP status, and -1 for an I/O failure caught below. The
                // library passes its own ERROR_ constants instead, so code that checks for those
                // never matches a failure from this stub.
                fail(request, code, "HTTP " + code);
                return;
            }
            final long total = connection.getContentLength();
            request.mStatus = STATUS_RUNNING;
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            long done = 0;
            int lastProgress = -1;
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (request.mCancelled) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        final long downloaded = done;
                        final int percent = progress;
                        post(request, new Callback() {
                            @Override
                            public void call(DownloadStatusListener l) {
                                l.onProgress(request.mId, total, downloaded, percent);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (request.mCancelled) {
                file.delete();
                return;
            }
            request.mStatus = STATUS_SUCCESSFUL;
            post(request, new Callback() {
                @Override
                public void call(DownloadStatusListener l) {
                    l.onDownloadComplete(request.mId, request.mDestinationUri);
                }
            });
        } catch (IOException e) {
            file.delete();
            fail(request, -1, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void fail(final DownloadRequest request, final int errorCode, final String errorMessage) {
        if (request.mCancelled) {
            return;
        }
        request.mStatus = STATUS_FAILED;
        post(request, new Callback() {
            @Override
            public void call(DownloadStatusListener l) {
                l.onDownloadFailed(request.mId, request.mDestinationUri, errorCode, errorMessage);
            }
        });
    }

    private interface Callback {
        void call(DownloadStatusListener listener);
    }

    /**
     * The listener is read on the main thread, so one removed or cancelled meanwhile is not called.
     */
    private void post(final DownloadRequest request, final Callback callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadStatusListener listener = request.mListener;
                if (listener != null && !request.mCancelled) {
                    callback.call(listener);
                }
            }
        });
    }
}
