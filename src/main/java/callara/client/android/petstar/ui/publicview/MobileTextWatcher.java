/*
 * Text watcher that rewrites the field after each edit: it strips spaces, puts one before the
 * fourth and eighth character, and sets the text back only when it differs, placing the cursor
 * behind the same character.
 */
package callara.client.android.petstar.ui.publicview;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats a mobile number as it is typed into 3-4-4 groups ("138 1234 5678"), keeping the cursor
 * on the same digit.
 */
public class MobileTextWatcher implements TextWatcher {

    private final EditText mEditText;
    /**
     * Set while setText runs, since setText fires afterTextChanged again; the guard stops that
     * inner call from reformatting.
     */
    private boolean isFormatting;

    public MobileTextWatcher(EditText editText) {
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isFormatting) {
            return;
        }
        String text = s.toString();
        // Digits before the cursor, so the cursor can be put back after the same digit
        int cursor = mEditText.getSelectionEnd();
        // Cursor is clamped to the text; e.g. in "138 12" with the cursor at 6 this counts 5
        // characters.
        int digitsBeforeCursor = text.substring(0, Math.max(0, Math.min(cursor, text.length()))).replace(" ", "").length();
        String digits = text.replace(" ", "");
        StringBuilder formatted = new StringBuilder();
        int selection = 0;
        for (int i = 0; i < digits.length(); i++) {
            if (i == 3 || i == 7) {
                formatted.append(' ');
            }
            formatted.append(digits.charAt(i));
            // The selection ends up after the last character that was before the cursor; with 5
            // such characters it becomes 6, the length of "138 12".
            if (i < digitsBeforeCursor) {
                selection = formatted.length();
            }
        }
        if (!formatted.toString().equals(text)) {
            isFormatting = true;
            mEditText.setText(formatted);
            mEditText.setSelection(selection);
            isFormatting = false;
        }
    }
}
