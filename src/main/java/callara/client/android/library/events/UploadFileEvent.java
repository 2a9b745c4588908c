package callara.client.android.library.events;

import callara.client.android.library.controller.UploadController;

/**
 * An upload changed state; task.status tells how it ended.
 */
public class UploadFileEvent {

    /**
     * Key of the upload, used to match the event to its request; task holds the state.
     */
    public long uploadKey;
    public UploadController.UploadTask task;

    public UploadFileEvent(long uploadKey, UploadController.UploadTask task) {
        this.uploadKey = uploadKey;
        this.task = task;
    }
}
