// Stand-in for baoyz ActionSheet's com.baoyz.actionsheet.ActionSheet (library not served).
package com.baoyz.actionsheet;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A sheet of buttons that slides up from the bottom of the activity over a dimmed screen: the
 * other buttons in a block, the cancel button below them. A click on another button reports its
 * index and closes the sheet; cancel, back, or a touch outside (when allowed) only close it.
 * It is a fragment on the back stack, so back closes it; its view sits over the activity's content.
 */
public class ActionSheet extends Fragment implements View.OnClickListener {

    private static final String ARG_CANCEL_TITLE = "cancel_title";
    private static final String ARG_OTHER_TITLES = "other_titles";
    private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";

    private ActionSheetListener mListener;
    private ViewGroup mGroup;
    private View mView;
    private View mBackground;
    private boolean mDismissed = true;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    public void show(FragmentManager manager, String tag) {
        if (!mDismissed) {
            return;
        }
        mDismissed = false;
        manager.beginTransaction().add(this, tag).addToBackStack(null).commitAllowingStateLoss();
    }

    public void dismiss() {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDismissed = false;
        Context context = getActivity();
        Bundle args = getArguments();
        FrameLayout root = new FrameLayout(context);
        mBackground = new View(context);
        // These are fixed colours and sizes for the dimmed background, panel and buttons, where
        // the library takes the background drawables, text colour, text size and spacing from the
        // theme's actionSheetStyle attributes.
        mBackground.setBackgroundColor(0x88000000);
        mBackground.setOnClickListener(this);
        root.addView(mBackground, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true);
        int margin = dp(8);
        panel.setPadding(margin, margin, margin, margin);
        String[] titles = args.getStringArray(ARG_OTHER_TITLES);
        for (int i = 0; titles != null && i < titles.length; i++) {
            panel.addView(createButton(titles[i], i, i > 0 ? 1 : 0));
        }
        panel.addView(createButton(args.getString(ARG_CANCEL_TITLE), null, margin));
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(200);
        mBackground.startAnimation(fadeIn);
        TranslateAnimation slideIn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0);
        slideIn.setDuration(200);
        panel.startAnimation(slideIn);

        mView = root;
        mGroup = (ViewGroup) getActivity().findViewById(android.R.id.content);
        mGroup.addView(mView);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The tag is the index reported for another button, null for the cancel button.
     */
    private TextView createButton(String title, Integer index, int topMargin) {
        TextView button = new TextView(getActivity());
        button.setTag(index);
        button.setText(title);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(Color.parseColor("#333333"));
        button.setBackgroundColor(Color.WHITE);
        button.setOnClickListener(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        params.topMargin = topMargin;
        button.setLayoutParams(params);
        return button;
    }

    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDestroyView() {
        // The sheet is removed at once, without the slide-out and fade-out animations, and no
        // listener hears of the dismissal. The library animates the panel and background out
        // before removing the view, and it calls the listener's onDismiss with whether cancel was
        // used.
        mGroup.removeView(mView);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v == mBackground && !getArguments().getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE)) {
            return;
        }
        dismiss();
        if (v.getTag() != null && mListener != null) {
            mListener.onOtherButtonClick(this, (Integer) v.getTag());
        }
    }

    /**
     * This listener has only onOtherButtonClick. The library's ActionSheetListener also declares
     * onDismiss(ActionSheet, boolean isCancel), which implementers must provide.
     */
    public interface ActionSheetListener {
        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    public static class Builder {

        private final Context mContext;
        private final FragmentManager mFragmentManager;
        private String mCancelButtonTitle;
        private String[] mOtherButtonTitles;
        private boolean mCancelableOnTouchOutside;
        private ActionSheetListener mListener;

        public Builder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            mCancelButtonTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            mOtherButtonTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mCancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            mListener = listener;
            return this;
        }

        public ActionSheet show() {
            Bundle args = new Bundle();
            args.putString(ARG_CANCEL_TITLE, mCancelButtonTitle);
            args.putStringArray(ARG_OTHER_TITLES, mOtherButtonTitles);
            args.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
            ActionSheet actionSheet = (ActionSheet) Fragment.instantiate(mContext, ActionSheet.class.getName(), args);
            actionSheet.mListener = mListener;
            actionSheet.show(mFragmentManager, "actionSheet");
            return actionSheet;
        }
    }
}
