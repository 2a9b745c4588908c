package callara.client.android.emoji.icon;

import java.io.Serializable;

/**
 * One emoji of the pages: its code point (getValue) and the string that shows it (getEmoji, one
 * char, or a surrogate pair for code points above 0xFFFF).
 */
public class Emojicon implements Serializable {
    private int value;
    private String emoji;

    private Emojicon(int value, String emoji) {
        this.value = value;
        this.emoji = emoji;
    }

    /**
     * Character.toChars throws for a value outside the Unicode range. Values above 0xFFFF become
     * two chars.
     */
    public static Emojicon fromCodePoint(int codePoint) {
        return new Emojicon(codePoint, new String(Character.toChars(codePoint)));
    }

    public static Emojicon fromChar(char ch) {
        // The value is the char itself, so (char) 0xFFFF gives 65535.
        return new Emojicon(ch, Character.toString(ch));
    }

    public int getValue() {
        return value;
    }

    public String getEmoji() {
        return emoji;
    }
}
