/*
 * Keeps one ThinDownloadManager for the app and remembers, for each source URL, the request id it
 * was queued under. If the same source is asked for twice, the caller gets the existing id instead
 * of a second transfer. download builds the manager on first use and records each id in the map;
 * the query and cancel overloads look ids up there. After release, the next download builds a new
 * manager, and every other method returns -1 or does nothing while no manager exists.
 */
package callara.client.android.library.controller;

import android.net.Uri;

import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import callara.client.android.library.controller.core.BaseControllers;

import java.util.HashMap;

public class DownloadController extends BaseControllers {
    private static final int DOWNLOAD_THREAD_POOL_SIZE = 3;
    /**
     * The status codes are distinct single bits (1, 2, 8, 16, 32, 64); download compares the
     * failed and not-found codes against queryDownloadStatus.
     */
    public static final int STATUS_FAILED = 32;
    public static final int STATUS_NOT_FOUND = 64;
    public static final int STATUS_PENDING = 1 << 0;
    public static final int STATUS_RUNNING = 1 << 3;
    public static final int STATUS_STARTED = 1 << 1;
    public static final int STATUS_SUCCESSFUL = 16;

    /**
     * Holder idiom: the instance is created when getInstance first touches this nested class.
     */
    private static class SingletonHolder {
        public static final DownloadController INSTANCE = new DownloadController();
    }

    public static DownloadController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Maps a URL string to the id of the last request queued for it. Entries are replaced on
     * retry, but cancel and release leave them in place.
     */
    private final HashMap<String, Integer> mDownloadingTask = new HashMap<>();
    private ThinDownloadManager mDownloadManager;

    private DownloadController() {

    }

    public int download(Uri downloadUri, Uri destinationUri, DownloadStatusListener listener) {
        if (mDownloadManager == null) {
            mDownloadManager = new ThinDownloadManager(DOWNLOAD_THREAD_POOL_SIZE);
        }
        int requestId;
        String url = downloadUri.toString();
        // A URL already in the map returns its recorded id instead of queuing the same file again,
        // unless that download failed or the manager no longer knows it.
        if (mDownloadingTask.containsKey(url)) {
            int status = queryDownloadStatus(url);
            // Example: a URL whose request reports STATUS_SUCCESSFUL (16) or STATUS_RUNNING (8)
            // gets its old id back, while one reporting STATUS_FAILED (32) is dropped and queued
            // again below.
            if (status != STATUS_FAILED && status != STATUS_NOT_FOUND) {
                requestId = mDownloadingTask.get(url);
                return requestId;
            }
            mDownloadingTask.remove(url);
        }
        DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                .setDestinationURI(destinationUri)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setDownloadListener(listener);
        requestId = mDownloadManager.add(downloadRequest);
        mDownloadingTask.put(url, requestId);
        return requestId;
    }

    public void removeListener(int requestId) {
        if (mDownloadManager != null) {
            mDownloadManager.removeListener(requestId);
        }
    }

    public int queryDownloadStatus(int requestId) {
        if (mDownloadManager == null) {
            return -1;
        }
        return mDownloadManager.query(requestId);
    }

    public int queryDownloadStatus(String url) {
        if (mDownloadManager == null || !mDownloadingTask.containsKey(url)) {
            return -1;
        }
        return mDownloadManager.query(mDownloadingTask.get(url));
    }

    public int cancel(int requestId) {
        if (mDownloadManager != null) {
            return mDownloadManager.cancel(requestId);
        }
        return -1;
    }

    public int cancel(String url) {
        if (mDownloadManager == null || !mDownloadingTask.containsKey(url)) {
            return -1;
        }
        return mDownloadManager.cancel(mDownloadingTask.get(url));
    }

    public void cancelAll() {
        if (mDownloadManager != null) {
            mDownloadManager.cancelAll();
        }
    }

    /**
     * Nulling the field makes the next download build a new manager; the URL map is kept as it is.
     */
    public void release() {
        if (mDownloadManager != null) {
            mDownloadManager.release();
            mDownloadManager = null;
        }
    }
}
