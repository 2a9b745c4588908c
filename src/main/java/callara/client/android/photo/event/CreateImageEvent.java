/*
 * Carries an image-creation event's key and bitmap. Building one schedules a task on the async
 * queue that, 30 seconds later, zeroes the key and recycles the bitmap if it is still live.
 */
package callara.client.android.photo.event;

import android.graphics.Bitmap;

import callara.client.android.utils.executor.AsyncQueueExecutor;

public class CreateImageEvent {
    public long eventKey;
    final public Bitmap bitmap;
    
    public CreateImageEvent(long eventKey, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.eventKey = eventKey;
        AsyncQueueExecutor.getInstance().executeDelayed(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null && !bitmap.isRecycled()) {
                    CreateImageEvent.this.eventKey = 0;
                    bitmap.recycle();
                    System.gc();
                }
            }
        }, 30 * 1000);
    }
}
