package callara.client.android.emoji.icon;

/**
 * Items that are not emoji. DATA[0] is the backspace key that EmojiconsPageView puts at the end
 * of every page; its value '\uFFFF' is what tells it apart.
 */
public class Other {
    /**
     * Built with fromChar, so getValue is exactly 0xFFFF, the value EmojiAdapter checks for.
     */
    public final static Emojicon[] DATA = new Emojicon[]{
            Emojicon.fromChar((char) 0xFFFF)
    };
}
