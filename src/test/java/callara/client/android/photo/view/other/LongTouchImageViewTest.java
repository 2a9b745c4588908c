/*
 * Checks that a LongTouchImageView times each press from its own down event before calling
 * onLongTouch, moving the main looper's clock by hand through idleFor.
 */
package callara.client.android.photo.view.other;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LongTouchImageViewTest {

    private static void idleFor(long millis) {
        // Moves the paused main looper's clock forward by the given time and runs every task that
        // falls due, such as the view's long-touch timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aSecondPressCountsItsOwnHoldFromTheStart() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LongTouchImageView view = new LongTouchImageView(activity);
        activity.setContentView(view);
        // A one-element array lets the anonymous listener count its calls.
        final int[] longTouches = new int[1];
        view.setOnLongTouchListener(new LongTouchImageView.OnLongTouchListener() {
            @Override
            public void onLongTouch() {
                longTouches[0]++;
            }

            @Override
            public void onLongTouchUp() {
            }
        });
        // The arguments of obtain are down time, event time, action, x, y and meta state.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idleFor(1000);
        view.onTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 0, 0, 0));
        // The second press goes down at 1000 ms. After another 1000 ms, 2000 ms after the first
        // down, nothing has fired, so the first press's timing did not carry over. Once 1600 ms
        // have passed since the second down the callback has run once, so the threshold lies
        // between 1000 and 1600 ms from a press.
        view.onTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idleFor(1000);
        assertEquals(0, longTouches[0]);
        idleFor(600);
        assertEquals(1, longTouches[0]);
    }
}
