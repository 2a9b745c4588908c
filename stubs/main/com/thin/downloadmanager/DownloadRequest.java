// Stand-in for ThinDownloadManager's DownloadRequest (forked library, not served by any registry):
// what to download, where to, and who hears about it.
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {

    public enum Priority {
        NORMAL,
        HIGH
    }

    final Uri mUri;
    Uri mDestinationUri;
    Priority mPriority = Priority.NORMAL;
    volatile DownloadStatusListener mListener;
    int mId;
    volatile int mStatus;
    volatile boolean mCancelled;

    public DownloadRequest(Uri uri) {
        mUri = uri;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        mDestinationUri = destinationUri;
        return this;
    }

    /**
     * Kept with the request; requests are started in the order they were added.
     */
    public DownloadRequest setPriority(Priority priority) {
        mPriority = priority;
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        mListener = listener;
        return this;
    }
}
