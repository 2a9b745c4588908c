/*
 * Event holding one public long key, set by the constructor and writable afterwards.
 */
package callara.client.android.petstar.ui.event;

public class VideoAutoPlayEvent {
    public long autoPlayKey;//不同页面的自动播放key不相同

    public VideoAutoPlayEvent(long autoPlayKey) {
        this.autoPlayKey = autoPlayKey;
    }
}
