package callara.client.android.uilibrary.mugen;

import android.widget.ListView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Entry point of load-more: Mugen.with(list, callbacks) gives an attacher, which watches the list
 * once start() is called.
 */
public class Mugen {
    /**
     * Only the static factories are used; no instances.
     */
    private Mugen() {
    }

    /**
     * attach replaces any scroll listener already on the list. The screen's own listener must be
     * passed through setOnScrollListener.
     */
    public static BaseAttacher with(final ListView listView, MugenCallbacks callbacks) {
        return new BaseAttacher(callbacks) {
            @Override
            protected void attach() {
                listView.setOnScrollListener(this);
            }
        };
    }

    /**
     * The sticky list keeps its own listener on the wrapped list and passes scrolls on to this
     * one, so the attacher goes through it.
     */
    public static BaseAttacher with(final StickyListHeadersListView listView, MugenCallbacks callbacks) {
        return new BaseAttacher(callbacks) {
            @Override
            protected void attach() {
                listView.setOnScrollListener(this);
            }
        };
    }
}
