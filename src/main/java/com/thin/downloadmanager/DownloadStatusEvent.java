/*
 * Carries the outcome of one download, identified by id and destination URI. The four-argument
 * constructor always marks it Failed and stores an error code and message. The two-argument
 * constructor marks it Complete and leaves errorCode at 0 and errorMessage null.
 */
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadStatusEvent{
    public enum Status{
        Complete,
        Failed
    }
    public int id;
    public Uri destinationUri;
    public String errorMessage;
    public int errorCode;
    public Status status;
    public DownloadStatusEvent(int id, Uri destinationUri, int errorCode, String errorMessage){
        status = Status.Failed;
        this.id = id;
        this.destinationUri = destinationUri;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
    public DownloadStatusEvent(int id, Uri destinationUri){
        status = Status.Complete;
        this.id = id;
        this.destinationUri = destinationUri;
    }
}
