/*
 * Empty marker class with no fields, so only its type carries meaning.
 */
package callara.client.android.petstar.ui.event;

public class SynTaskEvent {
    //即通过eventbus通知收到与任务相关的事件
}
