/*
 * Adds no behavior to EmojiconTextView; each constructor only passes its arguments to the matching
 * superclass constructor.
 */
package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.util.AttributeSet;

import callara.client.android.emoji.EmojiconTextView;

public class PetstarTextView extends EmojiconTextView {
    public PetstarTextView(Context context) {
        super(context);
    }

    public PetstarTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PetstarTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
