/*
 * Draws a spinning loading indicator by stacking two centered images in a RelativeLayout and
 * rotating only the lower one. One animator made in init is shared by the attach, detach and
 * visibility hooks: showing or attaching starts it, while hiding or detaching ends it. The upper
 * image is added second, so it is drawn on top and stays still while the one beneath it turns.
 */
package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.ObjectAnimator;

import callara.client.android.petstar.R;

public class PetstarProgressBar extends RelativeLayout {

    /**
     * Rotates only the lower image, from 0 to 360 degrees, restarting forever; it is created once
     * per view.
     */
    private ObjectAnimator mObjectAnimator;

    public PetstarProgressBar(Context context) {
        super(context);
        init();
    }

    public PetstarProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ImageView pgbar = new ImageView(getContext());
        pgbar.setImageResource(R.drawable.petstar_progress_bar);
        RelativeLayout.LayoutParams pgprams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // -1 is the value RelativeLayout.TRUE, which turns the centering rule on.
        pgprams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        addView(pgbar, pgprams);

        ImageView focus = new ImageView(getContext());
        focus.setImageResource(R.drawable.petstar_progress_focus);
        RelativeLayout.LayoutParams focusParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        focusParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        addView(focus, focusParams);

        // Takes the lower image as its target, so the upper image stays fixed on top of it.
        mObjectAnimator = ObjectAnimator.ofFloat(pgbar, "rotation", 0f, 360f);
        mObjectAnimator.setDuration(1200);
        // Linear timing keeps the turn speed even; at 1200 ms per turn, 360 / 1200 gives 0.3
        // degrees per millisecond.
        mObjectAnimator.setInterpolator(new LinearInterpolator());
        mObjectAnimator.setRepeatMode(ObjectAnimator.RESTART);
        mObjectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the spin whatever the current visibility is, so a view attached while GONE still
        // runs the animator.
        mObjectAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mObjectAnimator.end();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any value other than VISIBLE, whether INVISIBLE or GONE, ends the animator, so a hidden
        // bar does not keep animating.
        if (visibility == View.VISIBLE) {
            mObjectAnimator.start();
        } else {
            mObjectAnimator.end();
        }
    }
}
