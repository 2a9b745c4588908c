/*
 * Shows and hides the soft keyboard through InputMethodManager, and watches a view's global
 * layouts to report when the keyboard appears, changes height or goes away. listenKeyBoard
 * registers one layout listener per view and records it weakly in sListeners.
 * clearKeyBoardListener, or a later listenKeyBoard on the same view, finds it there and
 * unregisters it.
 */
package callara.client.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 软键盘显示/隐藏及监听
 */
public class KeyBoardUtils {
    // The listener is held weakly, as the view's tree observer holds it: a listener that reaches
    // its view would otherwise keep the weak key, and the activity with it, alive for good.
    private static final Map<View, WeakReference<ViewTreeObserver.OnGlobalLayoutListener>> sListeners = new WeakHashMap<View, WeakReference<ViewTreeObserver.OnGlobalLayoutListener>>();

    /**
     * onKeyBoardShow can be called several times in a row when the keyboard's height changes;
     * onKeyBoardHide comes only after a show.
     */
    public interface OnKeyBoardListener {
        void onKeyBoardShow(int height);

        void onKeyBoardHide();
    }

    private KeyBoardUtils() {
    }

    public static void showSoftInput(Context context, View view) {
        // Focus is requested first because the input method attaches to the focused view;
        // SHOW_IMPLICIT is a request the system may decline.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the view's window token is used, so any view attached to the window works; flag 0
        // hides the keyboard whether it was shown implicitly or explicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideSoftInput(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view still carries the window token.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideSoftInput(activity, view);
    }

    /**
     * 通过布局变化判断软键盘：可见区域底部比根视图矮出屏幕高度 1/4 以上即认为键盘弹出，
     * 高度为两者之差。状态或高度变化时才回调。
     */
    public static void listenKeyBoard(View view, final OnKeyBoardListener listener) {
        // Removing any earlier listener first keeps at most one per view, so a second call does
        // not double the callbacks.
        clearKeyBoardListener(view);
        // The tree observer keeps the listener, so the listener holds the view only weakly; once
        // the view is collected, layouts are ignored.
        final WeakReference<View> viewRef = new WeakReference<View>(view);
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Last reported keyboard height, 0 while hidden; because it starts at 0, a first
            // layout with no keyboard reports nothing.
            private int mLastHeight = 0;

            @Override
            public void onGlobalLayout() {
                View view = viewRef.get();
                if (view == null) {
                    return;
                }
                Rect rect = new Rect();
                view.getWindowVisibleDisplayFrame(rect);
                int rootHeight = view.getRootView().getHeight();
                // Example: a root 1920 px high with a visible frame ending at 1100 gives 820,
                // above 1920/4 = 480, so show(820) is reported; a frame ending at 1800 gives 120,
                // which counts as hidden.
                int height = rootHeight - rect.bottom;
                if (height > rootHeight / 4) {
                    if (height != mLastHeight) {
                        mLastHeight = height;
                        listener.onKeyBoardShow(height);
                    }
                } else if (mLastHeight != 0) {
                    mLastHeight = 0;
                    listener.onKeyBoardHide();
                }
            }
        };
        // Recorded before adding to the observer so clearKeyBoardListener can find it.
        sListeners.put(view, new WeakReference<ViewTreeObserver.OnGlobalLayoutListener>(layoutListener));
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public static void clearKeyBoardListener(View view) {
        WeakReference<ViewTreeObserver.OnGlobalLayoutListener> listenerRef = sListeners.remove(view);
        // The reference may already be cleared, or the view may never have been registered; in
        // both cases nothing is removed.
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = listenerRef != null ? listenerRef.get() : null;
        if (layoutListener != null) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
    }
}
