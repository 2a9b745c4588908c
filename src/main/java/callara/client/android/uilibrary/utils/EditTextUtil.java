/*
 * Caps the length of an EditText's text by attaching a TextWatcher that trims the input after each
 * change. Length is counted either in chars or, when isDiff is set, with ASCII chars as 1 and all
 * other chars as 2. calculateLength measures and limitString truncates under the same rule. The
 * watcher is stored in the view's tag so that clearLimitLengthListener can find and remove it, and
 * an optional listener is told the limit and the remaining room after every change.
 */
package callara.client.android.uilibrary.utils;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextUtil {

    public static void autoLimitLength(EditText editText, int limitLength) {
        AutoLimitLengthTextWatcher autoLimitLengthTextWatcher = new AutoLimitLengthTextWatcher(editText, limitLength);
        // The tag keeps only the newest watcher and replaces any earlier tag value, so after
        // several calls clearLimitLengthListener removes just the last watcher.
        editText.setTag(autoLimitLengthTextWatcher);
        editText.addTextChangedListener(autoLimitLengthTextWatcher);
    }

    public static void autoLimitLength(EditText editText, int limitLength, OnLimitLengthListener listener) {
        AutoLimitLengthTextWatcher autoLimitLengthTextWatcher = new AutoLimitLengthTextWatcher(editText, limitLength, listener);
        editText.setTag(autoLimitLengthTextWatcher);
        editText.addTextChangedListener(autoLimitLengthTextWatcher);
    }

    public static void autoLimitLength(EditText editText, int limitLength, boolean isDiff) {
        AutoLimitLengthTextWatcher autoLimitLengthTextWatcher = new AutoLimitLengthTextWatcher(editText, limitLength, isDiff);
        editText.setTag(autoLimitLengthTextWatcher);
        editText.addTextChangedListener(autoLimitLengthTextWatcher);
    }

    public static void autoLimitLength(EditText editText, int limitLength, boolean isDiff, OnLimitLengthListener listener) {
        AutoLimitLengthTextWatcher autoLimitLengthTextWatcher = new AutoLimitLengthTextWatcher(editText, limitLength, isDiff, listener);
        editText.setTag(autoLimitLengthTextWatcher);
        editText.addTextChangedListener(autoLimitLengthTextWatcher);
    }

    public static void clearLimitLengthListener(EditText editText) {
        if (editText.getTag() != null && editText.getTag() instanceof AutoLimitLengthTextWatcher) {
            editText.removeTextChangedListener((AutoLimitLengthTextWatcher) editText.getTag());
        }
    }

    /**
     * With isDiff, "a中" gives 1 + 2 = 3; without it, 2. Each UTF-16 unit is counted separately, so
     * a surrogate pair counts 4 under isDiff.
     */
    public static int calculateLength(String value, boolean isDiff) {
        int length = 0;
        if (TextUtils.isEmpty(value)) {
            length = 0;
        } else if (isDiff) {
            for (int i = 0; i < value.length(); i++) {
                String temp = value.substring(i, i + 1);
                if (temp.length() == 1) {
                    char c = temp.charAt(0);
                    if (isASCII(c)) {
                        length++;
                    } else {
                        length += 2;
                    }
                } else {
                    length += 2;
                }
            }
        } else {
            length = value.length();
        }
        return length;
    }

    /**
     * Characters are appended while the running weighted length stays within the limit; once it
     * passes, no later char is kept because the total only grows. Example: "ab中c" with limit 3 and
     * isDiff gives a=1, b=2, 中=4 dropped, c=5 dropped, so the result is "ab".
     */
    public static String limitString(String value, int limitLength, boolean isDiff) {
        String s;
        if (TextUtils.isEmpty(value)) {
            s = "";
        } else if (isDiff) {
            StringBuilder stringBuilder = new StringBuilder();
            int valueLength = 0;
            for (int i = 0; i < value.length(); i++) {
                String temp = value.substring(i, i + 1);
                if (temp.length() == 1) {
                    char c = temp.charAt(0);
                    if (isASCII(c)) {
                        valueLength += 1;
                    } else {
                        valueLength += 2;
                    }
                } else {
                    valueLength += 2;
                }
                if (valueLength <= limitLength) {
                    stringBuilder.append(temp);
                }
            }
            s = stringBuilder.toString();
        } else {
            s = value.substring(0, Math.min(limitLength, value.length()));
        }
        return s;
    }

    /**
     * True only for chars below 0x80, since any bit from 0x80 upward survives the mask.
     */
    public static boolean isASCII(char c) {
        return (c & 0xff80) == 0;
    }

    public static class AutoLimitLengthTextWatcher implements TextWatcher {
        private EditText mEditText;
        private int mLimitLength;
        /**
         * Weighted counting is used when a constructor is not given isDiff.
         */
        private boolean isDiff = true;
        private OnLimitLengthListener mOnLimitLengthListener;

        /**
         * Rejects a null EditText and any limit below 1.
         */
        public AutoLimitLengthTextWatcher(EditText editText, int limitLength, OnLimitLengthListener listener) {
            if (editText == null) {
                throw new IllegalArgumentException("EditText is null!");
            }
            if (limitLength < 1) {
                throw new IllegalArgumentException("limitLength must be >= 1 !");
            }
            mEditText = editText;
            mLimitLength = limitLength;
            mOnLimitLengthListener = listener;
        }

        public AutoLimitLengthTextWatcher(EditText editText, int limitLength, boolean isDiff, OnLimitLengthListener listener) {
            if (editText == null) {
                throw new IllegalArgumentException("EditText is null!");
            }
            if (limitLength < 1) {
                throw new IllegalArgumentException("limitLength must be >= 1 !");
            }
            mEditText = editText;
            mLimitLength = limitLength;
            mOnLimitLengthListener = listener;
            this.isDiff = isDiff;
        }

        public AutoLimitLengthTextWatcher(EditText editText, int limitLength) {
            this(editText, limitLength, (OnLimitLengthListener) null);
        }

        public AutoLimitLengthTextWatcher(EditText editText, int limitLength, boolean isDiff) {
            this(editText, limitLength, (OnLimitLengthListener) null);
            this.isDiff = isDiff;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Detached while editing so that the key deletes and setText calls below do not
            // re-enter this method; it is re-added at the end.
            mEditText.removeTextChangedListener(this);
            String content = s.toString();
            // Example: limit 10 with isDiff and text weighing 12 gives an overflow of 2, which is
            // handled by simulated deletes.
            int overflowLength = Math.max(0, calculateLength(content, isDiff) - mLimitLength);
            if (overflowLength > 0) {
                // Small overflows are removed by sending DEL key presses to the EditText, which
                // delete the chars just before the cursor.
                if (overflowLength <= 10) {
                    // Each delete removes the character before the cursor, so the loop stops at
                    // the start and any remaining overflow is trimmed from the end.
                    while (calculateLength(s.toString(), isDiff) > mLimitLength && mEditText.getSelectionEnd() > 0) {
                        final KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                        mEditText.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
                    }
                    if (calculateLength(s.toString(), isDiff) > mLimitLength) {
                        String str = limitString(s.toString(), mLimitLength, isDiff);
                        mEditText.setText(str);
                        mEditText.setSelection(str.length());
                    } else {
                        mEditText.setSelection(mEditText.getSelectionEnd());
                    }
                } else {
                    // Larger overflows are cut from the end with limitString, and the cursor is
                    // moved to the end.
                    String str = limitString(content, mLimitLength, isDiff);
                    mEditText.setText(str);
                    mEditText.setSelection(str.length());
                }
            }
            mEditText.addTextChangedListener(this);
            if (mOnLimitLengthListener != null) {
                // Runs after every change, whether or not anything was trimmed; remainCount is the
                // limit minus the current weighted length, for example 10 - 7 = 3.
                mOnLimitLengthListener.limit(mLimitLength, mLimitLength - getInputCount());
            }
        }

        /**
         * Re-reads the EditText rather than the Editable argument, so the count reflects any
         * trimming done above.
         */
        private int getInputCount() {
            return calculateLength(mEditText.getText().toString(), isDiff);
        }
    }

    /**
     * Receives the limit and the room left, both in the same weighted or plain units that the
     * watcher uses.
     */
    public interface OnLimitLengthListener {
        void limit(long limitLength, long remainCount);
    }
}
