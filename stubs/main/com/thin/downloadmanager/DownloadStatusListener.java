// Stand-in for ThinDownloadManager's DownloadStatusListener (the fork used here, which passes the
// destination Uri to the completion and failure callbacks). Not served by any registry.
package com.thin.downloadmanager;

import android.net.Uri;

/**
 * Callbacks of one download; ThinDownloadManager calls them on the main thread.
 */
public interface DownloadStatusListener {
    void onDownloadComplete(int id, Uri saveUri);

    void onDownloadFailed(int id, Uri saveUri, int errorCode, String errorMessage);

    void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}
