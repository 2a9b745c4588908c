/*
 * Last guide page: it looks up ten views plus a Done button and plays a one-shot staggered
 * entrance in which the views fade in one by one, some also sliding or growing into place.
 * showAnim first runs hideAnim, which cancels any running entrance and snaps every widget to
 * transparent, then builds and starts a fresh set; the host activity calls both on page changes.
 * Both do nothing until onViewCreated has filled the fields. Done closes the host activity, ending
 * the guide.
 */
package callara.client.android.petstar.ui.guide;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import callara.client.android.petstar.R;

public class GuideThreeFragment extends GuideFragment {
    /**
     * Base duration in ms for the later steps; the first four steps last 400.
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
    private Button mDoneView;

    private AnimatorSet mShowAnimatorSet;
    private AnimatorSet mHideAnimatorSet;

    public static GuideThreeFragment newInstance() {
        return new GuideThreeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide_3, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Field numbers follow the show sequence rather than the layout ids, except that mWidget9
        // runs before mWidget8.
        mWidget1 = view.findViewById(R.id.guide_widget_23);
        mWidget2 = view.findViewById(R.id.guide_widget_25);
        mWidget3 = view.findViewById(R.id.guide_widget_24);
        mWidget4 = view.findViewById(R.id.guide_widget_29);
        mWidget5 = view.findViewById(R.id.guide_widget_26);
        mWidget6 = view.findViewById(R.id.guide_widget_27);
        mWidget7 = view.findViewById(R.id.guide_widget_28);
        mWidget8 = view.findViewById(R.id.guide_widget_32);
        mWidget9 = view.findViewById(R.id.guide_widget_31);
        mWidget10 = view.findViewById(R.id.guide_widget_30);
        mDoneView = (Button) view.findViewById(R.id.done);
        mDoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the host activity closes the whole guide and returns to whatever
                // launched it.
                getActivity().finish();
            }
        });
    }

    @Override
    public void hideAnim(){
        // A null mWidget1 means the view isn't created yet, so nothing happens.
        if (mWidget1 != null) {
            // Stops a running entrance so its animators can't overwrite the alpha set below.
            if (mShowAnimatorSet != null){
                mShowAnimatorSet.cancel();
            }
            // Alpha 0 to 0 over 1 ms puts all ten views at transparent almost at once; translation
            // and scale are left as they are.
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
                    ObjectAnimator.ofFloat(mWidget10, "alpha", 0, 0)
            );
            mHideAnimatorSet.setDuration(1);
            mHideAnimatorSet.start();
        }
    }

    @Override
    public void showAnim() {
        if (mWidget1 != null) {
            // Hiding first keeps each widget invisible through its start delay, rather than
            // showing the alpha from the previous run.
            hideAnim();
            // Timeline in ms: widgets 1 to 4 fade over 400 starting at 200, 400, 600 and 800, with
            // widget 4 starting from 0.2; widgets 5 to 7 fade over 200 at 1000, 1200 and 1400.
            ObjectAnimator alpah1 = ObjectAnimator.ofFloat(mWidget1, "alpha", 0, 1).setDuration(1 * 400);
            alpah1.setStartDelay(200);
            ObjectAnimator alpah2 = ObjectAnimator.ofFloat(mWidget2, "alpha", 0, 1).setDuration(1 * 400);
            alpah2.setStartDelay(400);
            ObjectAnimator alpah3 = ObjectAnimator.ofFloat(mWidget3, "alpha", 0, 1).setDuration(1 * 400);
            alpah3.setStartDelay(600);
            ObjectAnimator alpah4 = ObjectAnimator.ofFloat(mWidget4, "alpha", 0.2f, 1).setDuration(1 * 400);
            alpah4.setStartDelay(800);

            ObjectAnimator alpah5 = ObjectAnimator.ofFloat(mWidget5, "alpha", 0, 1).setDuration(1 * DURATION);
            alpah5.setStartDelay(1 * 1 * 1000);
            ObjectAnimator alpah6 = ObjectAnimator.ofFloat(mWidget6, "alpha", 0, 1).setDuration(1 * DURATION);
            alpah6.setStartDelay(1 * 1 * 1200);
            ObjectAnimator alpah7 = ObjectAnimator.ofFloat(mWidget7, "alpha", 0, 1).setDuration(1 * DURATION);
            alpah7.setStartDelay(1 * 1 * 1400);


            // At 1600 widget 9 drops in from 100 px above over 400 while fading from 0.2 over 200.
            ObjectAnimator translationY9 = ObjectAnimator.ofFloat(mWidget9, "translationY", -100, 0).setDuration(2 * DURATION);
            translationY9.setStartDelay(1 * 1 * 1600);
            ObjectAnimator alpah9 = ObjectAnimator.ofFloat(mWidget9, "alpha", 0.2f, 1).setDuration(1 * DURATION);
            alpah9.setStartDelay(1 * 1 * 1600);

            // At 1800 widget 8 moves down and right into place from 50 px left and 50 px up.
            ObjectAnimator translationX8 = ObjectAnimator.ofFloat(mWidget8, "translationX", -50, 0).setDuration(2 * DURATION);
            translationX8.setStartDelay(1 * 1 * 1800);
            ObjectAnimator translationY8 = ObjectAnimator.ofFloat(mWidget8, "translationY", -50, 0).setDuration(2 * DURATION);
            translationY8.setStartDelay(1 * 1 * 1800);
            ObjectAnimator alpah8 = ObjectAnimator.ofFloat(mWidget8, "alpha", 0.2f, 1).setDuration(1 * DURATION);
            alpah8.setStartDelay(1 * 1 * 1800);

            // At 2200 widget 10 grows from 20% to full size while fading from 0.2; with nothing
            // repeating, the whole set ends at 2400.
            ObjectAnimator scaleX10 = ObjectAnimator.ofFloat(mWidget10, "scaleX", 0.2f, 1).setDuration(1 * DURATION);
            scaleX10.setStartDelay(1 * 1 * 2200);
            ObjectAnimator scaleY10 = ObjectAnimator.ofFloat(mWidget10, "scaleY", 0.2f, 1).setDuration(1 * DURATION);
            scaleY10.setStartDelay(1 * 1 * 2200);
            ObjectAnimator alpah10 = ObjectAnimator.ofFloat(mWidget10, "alpha", 0.2f, 1).setDuration(1 * DURATION);
            alpah10.setStartDelay(1 * 1 * 2200);

            mShowAnimatorSet = new AnimatorSet();
            mShowAnimatorSet.playTogether(
                    alpah1,
                    alpah2,
                    alpah3,
                    alpah4,
                    alpah5,
                    alpah6,
                    alpah7,
                    translationY9,
                    alpah9,
                    translationX8,
                    translationY8,
                    alpah8,
                    scaleX10,
                    scaleY10,
                    alpah10);
            mShowAnimatorSet.start();
        }
    }
}
