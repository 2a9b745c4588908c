/*
 * Cycles the level of a LevelListDrawable shown in this view from 0 to 3 once a second, repeating
 * without end, and puts the level back to a stored starting value when stopped. startLevelAnim
 * first calls stopLevelAnim, so only one animator runs at a time. stopLevelAnim discards the
 * animator and resets the level, so the next start builds a fresh animator.
 */
package callara.client.android.petstar.ui.message.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.nineoldandroids.animation.ValueAnimator;

public class AutoPlayImageView extends ImageView{
	/**
	 * Level that reset restores. It is 0 until setInitValue changes it.
	 */
	private int mInitValue;//开始时的值
	private ValueAnimator mAnimator;

	public AutoPlayImageView(Context context) {
		super(context);
	}

	public AutoPlayImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoPlayImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setInitValue(int value) {
		mInitValue = value;
	}
	
	public void startLevelAnim() {
		stopLevelAnim();
		Drawable drawable = getDrawable();
		if(drawable != null && drawable instanceof LevelListDrawable){
			// mAnimator is always null after stopLevelAnim, so a new animator is built on each
			// start.
			if (mAnimator == null) {
				// Linear timing over 1000 ms spreads the values 0 to 3 about evenly across each
				// cycle. A repeat count of -1 is ValueAnimator.INFINITE.
				mAnimator = ValueAnimator.ofInt(0,3);
		        mAnimator.setDuration(1000);
		        mAnimator.setInterpolator(new LinearInterpolator());
		        mAnimator.setRepeatCount(-1);
		        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						setImageLevel((Integer)animation.getAnimatedValue());
					}
				});
			}
	        mAnimator.start();
		}
	}
	
	public void stopLevelAnim() {
		if (mAnimator != null) {
			mAnimator.removeAllListeners();
			mAnimator.cancel();
			mAnimator = null;
		}
		reset();
	}
	
	/**
	 * Only a LevelListDrawable is touched; any other drawable keeps its level.
	 */
	public void reset() {
		Drawable drawable = getDrawable();
		if(drawable != null && drawable instanceof LevelListDrawable){
			setImageLevel(mInitValue);
		}
	}
}
