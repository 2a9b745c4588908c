package callara.client.android.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for texts that may hold emoji. The emoji of the pages are plain Unicode characters
 * (see Emojicon), so they are drawn by the system's emoji font like any other character.
 */
public class EmojiconTextView extends TextView {
    /**
     * These constructors mirror TextView's, so the view can be made in code or inflated from XML,
     * with or without a style.
     */
    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
