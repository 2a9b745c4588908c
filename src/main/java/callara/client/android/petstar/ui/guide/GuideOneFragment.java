/*
 * First guide page: once its view exists it looks up thirteen views and plays a timed, staggered
 * entrance in which they fade in one after another, some also sliding into place, while three keep
 * pulsing. showAnim always runs hideAnim first to cancel any running entrance and snap every
 * widget to transparent, then builds and starts a fresh set. The host activity calls these on page
 * changes, and onActivityCreated starts the first run. Both calls do nothing until onViewCreated
 * has filled the view fields, and onDestroyView cancels both sets.
 */
package callara.client.android.petstar.ui.guide;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import callara.client.android.petstar.R;

public class GuideOneFragment extends GuideFragment {
    /**
     * Base duration in ms for the later, quicker steps; the first six steps use multiples of 400
     * instead.
     */
    private static final int DURATION = 200;
    private View mWidget1;
    private View mWidget2;
    private View mWidget3;
    private View mWidget4;
    private View mWidget5;
    private View mWidget6;
    private View mWidget7;
    private View mWidget8;
    private View mWidget9;
    private View mWidget10;
    private View mWidget11;
    private View mWidget12;
    private View mWidget13;

    /**
     * Rebuilt on every showAnim; it holds endlessly repeating children, so it runs until
     * cancelled.
     */
    private AnimatorSet mShowAnimatorSet;
    private AnimatorSet mHideAnimatorSet;

    public static GuideOneFragment newInstance() {
        return new GuideOneFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide_1, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Field numbers follow the show sequence, not the layout ids, so changing a mapping
        // changes which view gets which timing.
        mWidget1 = view.findViewById(R.id.guide_widget_1);
        mWidget2 = view.findViewById(R.id.guide_widget_5);
        mWidget3 = view.findViewById(R.id.guide_widget_4);
        mWidget4 = view.findViewById(R.id.guide_widget_12);
        mWidget5 = view.findViewById(R.id.guide_widget_13);
        mWidget6 = view.findViewById(R.id.guide_widget_14);
        mWidget7 = view.findViewById(R.id.guide_widget_9);
        mWidget8 = view.findViewById(R.id.guide_widget_10);
        mWidget9 = view.findViewById(R.id.guide_widget_2);
        mWidget10 = view.findViewById(R.id.guide_widget_6);
        mWidget11 = view.findViewById(R.id.guide_widget_7);
        mWidget12 = view.findViewById(R.id.guide_widget_11);
        mWidget13 = view.findViewById(R.id.guide_widget_3);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the entrance for the first page, which the host's listener won't do because no
        // page change occurs when the pager opens.
        showAnim();
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops the infinitely repeating pulses, which would otherwise keep running on
        // views being torn down.
        if (mShowAnimatorSet != null) {
            mShowAnimatorSet.cancel();
        }
        if (mHideAnimatorSet != null) {
            mHideAnimatorSet.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void hideAnim(){
        // A null mWidget1 means onViewCreated hasn't run yet, so the call does nothing.
        if (mWidget1 != null) {
            // Cancelling the show set first stops its animators, including the endless pulses,
            // from writing alpha after the hide sets it.
            if (mShowAnimatorSet != null){
                mShowAnimatorSet.cancel();
            }
            // Animating each alpha from 0 to 0 over 1 ms effectively sets all thirteen views
            // transparent at once.
            mHideAnimatorSet = new AnimatorSet();
            mHideAnimatorSet.playTogether(
                    ObjectAnimator.ofFloat(mWidget1, "alpha", 0, 0),
                    ObjectAnimator.ofFloat(mWidget2, "alpha", 0, 0),
                    ObjectAnimator.ofFloat(mWidget3, "alpha", 0, 0),
                    ObjectAnimator.ofFloat(mWidget4, "alpha", 0, 0),
                    ObjectAnimator.ofFloat(mWidget5, "alpha", 0, 0),
                    ObjectAnimator.ofFloat(mWidget6, "alpha", 0, 0),
                    ObjectAnimator.ofFloat(mWidget7, "alpha", 0, 0),
                    ObjectAnimator.ofFloat(mWidget8, "alpha", 0, 0),
                    ObjectAnimator.ofFloat(mWidget9, "alpha", 0, 0),
                    ObjectAnimator.ofFloat(mWidget10, "alpha", 0, 0),
                    ObjectAnimator.ofFloat(mWidget11, "alpha", 0, 0),
                    ObjectAnimator.ofFloat(mWidget12, "alpha", 0, 0),
                    ObjectAnimator.ofFloat(mWidget13, "alpha", 0, 0)
            );
            mHideAnimatorSet.setDuration(1);
            mHideAnimatorSet.start();
        }
    }

    @Override
    public void showAnim() {
        if (mWidget1 != null) {
            // Hiding first means every widget sits invisible during its start delay instead of
            // showing the alpha left by the last run.
            hideAnim();
            // Timeline in ms: widgets 1 to 3 fade in over 400 starting at 200, 400 and 600;
            // widgets 4 to 6 fade over 1200 starting at 800, 1000 and 1200.
            ObjectAnimator alpah1 = ObjectAnimator.ofFloat(mWidget1, "alpha", 0, 1).setDuration(1 * 400);
            alpah1.setStartDelay(200);
            ObjectAnimator alpah2 = ObjectAnimator.ofFloat(mWidget2, "alpha", 0, 1).setDuration(1 * 400);
            alpah2.setStartDelay(400);
            ObjectAnimator alpah3 = ObjectAnimator.ofFloat(mWidget3, "alpha", 0, 1).setDuration(1 * 400);
            alpah3.setStartDelay(600);
            ObjectAnimator alpah4 = ObjectAnimator.ofFloat(mWidget4, "alpha", 0, 1).setDuration(3 * 400);
            alpah4.setStartDelay(800);
            // REVERSE with INFINITE repeats makes widget 4 pulse 0 to 1 to 0 every 2400 ms;
            // widgets 5 and 6 do the same, so the set never ends on its own.
            alpah4.setRepeatMode(ValueAnimator.REVERSE);
            alpah4.setRepeatCount(ValueAnimator.INFINITE);

            ObjectAnimator alpah5 = ObjectAnimator.ofFloat(mWidget5, "alpha", 0, 1).setDuration(3 * 400);
            alpah5.setStartDelay(1 * 1000);
            alpah5.setRepeatMode(ValueAnimator.REVERSE);
            alpah5.setRepeatCount(ValueAnimator.INFINITE);

            ObjectAnimator alpah6 = ObjectAnimator.ofFloat(mWidget6, "alpha", 0, 1).setDuration(3 * 400);
            alpah6.setStartDelay(1 * 1200);
            alpah6.setRepeatMode(ValueAnimator.REVERSE);
            alpah6.setRepeatCount(ValueAnimator.INFINITE);

            // Widgets 7 and 8 fade in over 200 at 1400 and 1600; widget 9 starts at 1800 from
            // alpha 0.2, so it jumps from hidden to faint before brightening.
            ObjectAnimator alpah7 = ObjectAnimator.ofFloat(mWidget7, "alpha", 0, 1).setDuration(1 * DURATION);
            alpah7.setStartDelay(1 * 1400);
            ObjectAnimator alpah8 = ObjectAnimator.ofFloat(mWidget8, "alpha", 0, 1).setDuration(1 * DURATION);
            alpah8.setStartDelay(1 * 1600);
            ObjectAnimator alpah9 = ObjectAnimator.ofFloat(mWidget9, "alpha", 0.2f, 1).setDuration(1 * DURATION);
            alpah9.setStartDelay(1 * 1800);
            // At 2000 widget 13 slides in from 150 px to the left over 400 while fading from 0.2
            // over 200, so it is fully opaque halfway through the slide.
            ObjectAnimator translationX13 = ObjectAnimator.ofFloat(mWidget13, "translationX", -150, 0).setDuration(2 * DURATION);
            translationX13.setStartDelay(1 * 2000);
            ObjectAnimator alpah13 = ObjectAnimator.ofFloat(mWidget13, "alpha", 0.2f, 1).setDuration(1 * DURATION);
            alpah13.setStartDelay(1 * 2000);

            // Widgets 10 to 12 start together at 2000, each moving up and left from an offset of
            // 50 px right and 50 px down.
            ObjectAnimator translationX10 = ObjectAnimator.ofFloat(mWidget10, "translationX", 50, 0).setDuration(2 * DURATION);
            translationX10.setStartDelay(1 * 2000);
            ObjectAnimator translationY10 = ObjectAnimator.ofFloat(mWidget10, "translationY", 50, 0).setDuration(2 * DURATION);
            translationY10.setStartDelay(1 * 2000);
            ObjectAnimator alpah10 = ObjectAnimator.ofFloat(mWidget10, "alpha", 0.2f, 1).setDuration(1 * DURATION);
            alpah10.setStartDelay(1 * 2000);

            ObjectAnimator translationX11 = ObjectAnimator.ofFloat(mWidget11, "translationX", 50, 0).setDuration(2 * DURATION);
            translationX11.setStartDelay(1 * 2000);
            ObjectAnimator translationY11 = ObjectAnimator.ofFloat(mWidget11, "translationY", 50, 0).setDuration(2 * DURATION);
            translationY11.setStartDelay(1 * 2000);
            ObjectAnimator alpah11 = ObjectAnimator.ofFloat(mWidget11, "alpha", 0.2f, 1).setDuration(1 * DURATION);
            alpah11.setStartDelay(1 * 2000);

            ObjectAnimator translationX12 = ObjectAnimator.ofFloat(mWidget12, "translationX", 50, 0).setDuration(2 * DURATION);
            translationX12.setStartDelay(1 * 2000);
            ObjectAnimator translationY12 = ObjectAnimator.ofFloat(mWidget12, "translationY", 50, 0).setDuration(2 * DURATION);
            translationY12.setStartDelay(1 * 2000);
            ObjectAnimator alpah12 = ObjectAnimator.ofFloat(mWidget12, "alpha", 0.2f, 1).setDuration(1 * DURATION);
            alpah12.setStartDelay(1 * 2000);

            mShowAnimatorSet = new AnimatorSet();
            // playTogether starts every animator at once; the order listed has no effect, since
            // each animator's own start delay sets its place in the timeline.
            mShowAnimatorSet.playTogether(
                    alpah1,
                    alpah2,
                    alpah3,
                    alpah4,
                    alpah5,
                    alpah6,
                    alpah7,
                    alpah8,
                    translationX13,
                    alpah13,
                    translationX10,
                    translationY10,
                    alpah10,
                    translationX11,
                    translationY11,
                    alpah11,
                    translationX12,
                    translationY12,
                    alpah12,
                    alpah9);
            mShowAnimatorSet.start();
        }
    }
}
