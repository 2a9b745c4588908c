package callara.client.android.uilibrary.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for short HTML texts (notices): text given to setText is shown as HTML, so tags such
 * as &lt;b&gt; or &lt;font color&gt; are rendered instead of printed.
 */
public class SimpleWebView extends TextView {
    public SimpleWebView(Context context) {
        super(context);
    }

    public SimpleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Plain setText and XML text both arrive here and are parsed as HTML. Any spans are
        // dropped by toString, and null passes through.
        super.setText(text == null ? null : Html.fromHtml(text.toString()), type);
    }
}
