/*
 * Empty marker class with no fields, so only its type carries meaning.
 */
package callara.client.android.petstar.ui.event;

public class JumpToNewEvent {
    //即只跳转到看新
}
