/*
 * Second page of a guide: it inflates fragment_guide_2, binds seven widgets once the view exists,
 * and reveals them in a staggered sequence. showAnim first calls hideAnim, which cancels any
 * reveal still running and makes every widget transparent. It then starts nine animators together,
 * and their start delays spread the reveal over about 2.4 seconds. Both methods return early until
 * onViewCreated has filled the widget fields.
 */
package callara.client.android.petstar.ui.guide;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import callara.client.android.petstar.R;

public class GuideTwoFragment extends GuideFragment {
    /**
     * Base step in milliseconds; every duration and start delay in showAnim is a multiple of it.
     */
    private static final int DURATION = 200;
    
    /**
     * Filled in onViewCreated and null before it; both animation methods test only mWidget1 to
     * know the view has been bound.
     */
    private View mWidget1;
    private View mWidget2;
    private View mWidget3;
    private View mWidget4;
    private View mWidget5;
    private View mWidget6;
    private View mWidget7;
    
    /**
     * Kept so hideAnim can cancel a reveal that is still running when the page is reset or
     * replayed.
     */
    private AnimatorSet mShowAnimatorSet;
    private AnimatorSet mHideAnimatorSet;
    
    public static GuideTwoFragment newInstance() {
        GuideTwoFragment guideTwoFragment = new GuideTwoFragment();
        return guideTwoFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_2, null);
        return view;
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWidget1 = view.findViewById(R.id.guide_widget_16);
        mWidget2 = view.findViewById(R.id.guide_widget_18);
        mWidget3 = view.findViewById(R.id.guide_widget_17);
        mWidget4 = view.findViewById(R.id.guide_widget_22);
        mWidget5 = view.findViewById(R.id.guide_widget_19);
        mWidget6 = view.findViewById(R.id.guide_widget_21);
        mWidget7 = view.findViewById(R.id.guide_widget_15);
    }

    @Override
    public void hideAnim() { 
        if (mWidget1 == null) {
            return;
        }
        // Stops a reveal in progress, or its delayed animators could fade widgets back in after
        // they were hidden.
        if (mShowAnimatorSet != null) {
            mShowAnimatorSet.cancel();
        }
        // Animating alpha from 0 to 0 over 1 ms makes every widget transparent at once, so a
        // following reveal starts from a blank page.
        mHideAnimatorSet = new AnimatorSet();
        mHideAnimatorSet.playTogether(ObjectAnimator.ofFloat(mWidget1, "alpha", 0, 0),
                ObjectAnimator.ofFloat(mWidget2, "alpha", 0, 0),
                ObjectAnimator.ofFloat(mWidget3, "alpha", 0, 0),
                ObjectAnimator.ofFloat(mWidget4, "alpha", 0, 0),
                ObjectAnimator.ofFloat(mWidget5, "alpha", 0, 0),
                ObjectAnimator.ofFloat(mWidget6, "alpha", 0, 0),
                ObjectAnimator.ofFloat(mWidget7, "alpha", 0, 0));
        mHideAnimatorSet.setDuration(1);
        mHideAnimatorSet.start();
    }

    @Override
    public void showAnim() {
        if (mWidget1 == null) {
            return;
        }
        // Resets all widgets to transparent and cancels the previous reveal before the new set
        // replaces mShowAnimatorSet.
        hideAnim();
        
        // With DURATION 200, widgets 1, 2 and 3 each fade in over 400 ms, starting at 200, 400 and
        // 600 ms.
        ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(mWidget1, "alpha", 0, 1).setDuration(DURATION * 2);
        objectAnimator1.setStartDelay(DURATION * 1);
        
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(mWidget2, "alpha", 0, 1).setDuration(DURATION * 2);
        objectAnimator2.setStartDelay(DURATION * 2);
        
        ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(mWidget3, "alpha", 0, 1).setDuration(DURATION * 2);
        objectAnimator3.setStartDelay(DURATION * 3);
        
        // Widget 5 slides in from 200 px to the left between 800 and 1200 ms, while its alpha
        // rises from 0.2 to 1 during the first 200 ms of the slide.
        ObjectAnimator objectAnimator6 = ObjectAnimator.ofFloat(mWidget5, "translationX", -200, 0).setDuration(DURATION * 2);
        objectAnimator6.setStartDelay(DURATION * 4);
        ObjectAnimator objectAnimator7 = ObjectAnimator.ofFloat(mWidget5, "alpha", 0.2f, 1).setDuration(DURATION);
        objectAnimator7.setStartDelay(DURATION * 4);
        
        // Widget 4 mirrors that from 200 px to the right, starting at 1200 ms and settling at 1600
        // ms.
        ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(mWidget4, "translationX", 200, 0).setDuration(DURATION * 2);
        objectAnimator4.setStartDelay(DURATION * 6);
        ObjectAnimator objectAnimator5 = ObjectAnimator.ofFloat(mWidget4, "alpha", 0.2f, 1).setDuration(DURATION);
        objectAnimator5.setStartDelay(DURATION * 6);
        
        // Widgets 6 and 7 fade in last, over 1600–2000 ms and 2000–2400 ms.
        ObjectAnimator objectAnimator8 = ObjectAnimator.ofFloat(mWidget6, "alpha", 0, 1).setDuration(DURATION * 2);
        objectAnimator8.setStartDelay(DURATION * 8);
        
        ObjectAnimator objectAnimator9 = ObjectAnimator.ofFloat(mWidget7, "alpha", 0, 1).setDuration(DURATION * 2);
        objectAnimator9.setStartDelay(DURATION * 10);
        
        // playTogether starts every animator at the same moment, so the order on screen comes only
        // from the start delays.
        mShowAnimatorSet = new AnimatorSet();
        mShowAnimatorSet.playTogether(objectAnimator1, objectAnimator2, objectAnimator3, objectAnimator4, objectAnimator5,
                objectAnimator6, objectAnimator7, objectAnimator8, objectAnimator9);
        mShowAnimatorSet.start();
    }
}
