/*
 * The sheet is a fragment added without a container and without a view of its own. Instead,
 * onCreateView inflates the sheet layout and adds it straight onto the activity's decor view.
 * dismiss() removes the fragment, and onDestroyView then takes the sheet off the decor view.
 * mDismissed backs isShowing() and keeps dismiss() from running twice. mIsItemClicked decides
 * whether closing counts as a cancel.
 */
package callara.client.android.sharelib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Bottom share sheet, built like an action sheet: createBuilder(...).setCancelableOnTouchOutside(..)
 * .show(). It is a fragment whose view is laid over the whole activity window. The targets are
 * reported to the listener by position: 0 Weibo, 1 QQ, 2 QZone, 3 WeChat, 4 WeChat Moments.
 * Closing the sheet any other way (cancel button, touch outside, dismiss()) calls onCancle.
 */
public class ActionShareView extends Fragment implements View.OnClickListener {
    private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";
    private static final int[] ITEM_IDS = {R.id.share_weibo, R.id.share_qq, R.id.share_qzone,
            R.id.share_wechat, R.id.share_wechat_moments};

    private ActionShareListener mListener;
    /**
     * Starts true, so dismiss() before show() does nothing, and isShowing() is false until show()
     * runs.
     */
    private boolean mDismissed = true;
    /**
     * Set on a share tap so onDestroyView does not also report onCancle.
     */
    private boolean mIsItemClicked;
    private ViewGroup mGroup;
    private View mView;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    public void setActionShareListener(ActionShareListener listener) {
        mListener = listener;
    }

    public boolean isShowing() {
        return !mDismissed;
    }

    private void show(FragmentManager manager) {
        mDismissed = false;
        // commitAllowingStateLoss lets the sheet be shown even after the activity's state was
        // saved; such a transaction may be lost if the activity is restored.
        manager.beginTransaction().add(this, getClass().getName()).commitAllowingStateLoss();
    }

    public void dismiss() {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The decor view is the window's root, so the sheet covers the whole window, title bar
        // included.
        mGroup = (ViewGroup) getActivity().getWindow().getDecorView();
        // Inflated with the decor view as parent only to get its layout params; it is attached by
        // hand below so that onDestroyView can remove it.
        mView = inflater.inflate(R.layout.action_share_view, mGroup, false);
        for (int id : ITEM_IDS) {
            mView.findViewById(id).setOnClickListener(this);
        }
        mView.findViewById(R.id.share_cancel).setOnClickListener(this);
        // Only when the builder allowed it does a tap on the background close the sheet.
        if (getArguments().getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE)) {
            mView.findViewById(R.id.share_bg).setOnClickListener(this);
        }
        mGroup.addView(mView);
        // The base Fragment implementation is used here, so the sheet view stays outside the
        // fragment's own view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // The view must be taken off the decor view here, since the fragment machinery never owned
        // it.
        mGroup.removeView(mView);
        mDismissed = true;
        if (!mIsItemClicked && mListener != null) {
            mListener.onCancle();
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // The index into ITEM_IDS is the position given to onItemClick; the cancel and background
        // views match no entry, so they only dismiss.
        for (int i = 0; i < ITEM_IDS.length; i++) {
            if (v.getId() == ITEM_IDS[i]) {
                mIsItemClicked = true;
                if (mListener != null) {
                    mListener.onItemClick(i);
                }
            }
        }
        dismiss();
    }

    public static class Builder {
        private final Context mContext;
        private final FragmentManager mFragmentManager;
        private boolean mCancelableOnTouchOutside;

        public Builder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mCancelableOnTouchOutside = cancelable;
            return this;
        }

        public ActionShareView show() {
            Bundle args = new Bundle();
            args.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
            // Arguments are set on a fresh instance so onCreateView can read the touch-outside
            // flag.
            ActionShareView view = (ActionShareView) Fragment.instantiate(mContext, ActionShareView.class.getName(), args);
            view.show(mFragmentManager);
            return view;
        }
    }

    /**
     * Callbacks of the sheet; override what is needed.
     */
    public static abstract class ActionShareListener {
        /**
         * A share target was tapped; the sheet then closes.
         */
        public void onItemClick(int id) {
        }

        public void onCancle() {
        }
    }
}
