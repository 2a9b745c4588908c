package callara.client.android.uilibrary.mugen;

import android.widget.AbsListView;

/**
 * Scroll listener that asks for more items when the last visible item comes within the load-more
 * offset of the end. The screen's own scroll listener, if set, gets every scroll event too.
 */
public abstract class BaseAttacher implements AbsListView.OnScrollListener {
    private final MugenCallbacks mMugenCallbacks;
    private AbsListView.OnScrollListener mOnScrollListener;
    private int mLoadMoreOffset;
    private boolean mIsLoadMoreEnabled = true;

    protected BaseAttacher(MugenCallbacks callbacks) {
        mMugenCallbacks = callbacks;
    }

    /**
     * Sets this attacher as the scroll listener of its list.
     */
    protected abstract void attach();

    public BaseAttacher start() {
        attach();
        return this;
    }

    public BaseAttacher setLoadMoreEnabled(boolean enabled) {
        mIsLoadMoreEnabled = enabled;
        return this;
    }

    /**
     * Number of items still below the last visible one when loading starts; 0 waits for the last
     * item itself.
     */
    public BaseAttacher setLoadMoreOffset(int offset) {
        mLoadMoreOffset = offset;
        return this;
    }

    public BaseAttacher setOnScrollListener(AbsListView.OnScrollListener listener) {
        mOnScrollListener = listener;
        return this;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The screen's listener is called first, even when load-more is off.
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // visibleItemCount > 0 skips calls made before the list has laid out any rows. Example:
        // offset 2, total 20, rows 10 to 17 visible gives 10 + 8 + 2 >= 20, so it loads. isLoading
        // keeps the many scroll events from starting a second load.
        if (mIsLoadMoreEnabled && visibleItemCount > 0
                && firstVisibleItem + visibleItemCount + mLoadMoreOffset >= totalItemCount
                && !mMugenCallbacks.isLoading() && !mMugenCallbacks.hasLoadedAllItems()) {
            mMugenCallbacks.onLoadMore();
        }
    }
}
