/*
 * Pull-to-refresh header drawable that draws one of eleven loading frames, centered over a flat
 * light background. While the user drags, offsetTopAndBottom picks the frame from the accumulated
 * drag distance. During a refresh, an infinitely repeating one-second animation started on the
 * parent view advances the frame about every 80 ms. The frames and the color are static and shared
 * by all instances, loaded once on first construction. isRefreshing is set and cleared only by the
 * animation listener, and while it is set, drag offsets are ignored.
 */
package com.yalantis.phoenix.refresh_view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.uilibrary.R;

public class PetstarRefreshView extends BaseRefreshView {

    private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    private static final int ANIMATION_DURATION = 1000;
    /**
     * Eleven frames indexed by mLevel, which the code keeps in the range 0 to 10.
     */
    private static Bitmap[] sBitmaps = null;
    private boolean isRefreshing = false;
    /**
     * 0 means the color has not been parsed yet.
     */
    private static int sColor;
    private Animation mAnimation;
    private PullToRefreshView mParent;
    private float mLastAnimationTime;
    private float mOffset;
    /**
     * Horizontal position computed on first draw and then reused; 0 means not yet computed.
     */
    private float mLeft;
    private int mLevel;

    public PetstarRefreshView(Context context, PullToRefreshView parent) {
        super(parent);
        if(sBitmaps == null) {
            sBitmaps = new Bitmap[] {BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pull_to_refresh_loading_1), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pull_to_refresh_loading_2), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pull_to_refresh_loading_3), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pull_to_refresh_loading_4), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pull_to_refresh_loading_5), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pull_to_refresh_loading_6), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pull_to_refresh_loading_7), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pull_to_refresh_loading_8), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pull_to_refresh_loading_9), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pull_to_refresh_loading_10), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pull_to_refresh_loading_11)};
        }
        if(sColor == 0) {
            sColor = Color.parseColor("#f8f8f8");
        }
        mParent = parent;
        setupAnimations();
    }

    @Override
    public void offsetTopAndBottom(int offset) {
        if (!isRefreshing) {
            mOffset += offset;
            // Changes frame every 20 px and wraps after 220 px: an offset of 250 gives 12.5 % 11 =
            // 1.5, so frame 1. Any negative result maps to frame 10; for example -50 gives -2.5,
            // cast to -2, then 10.
            mLevel = (int) (mOffset / 20 % 11);
            if (mLevel > 10) {
                mLevel = 0;
            } else if (mLevel < 0) {
                mLevel = 10;
            }
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Integer math centers the frame horizontally, e.g. a 720 px parent and a 100 px frame
        // give 310; the vertical position is recomputed each draw from the total drag distance.
        if (mLeft == 0f) mLeft = (mParent.getWidth() - sBitmaps[mLevel].getWidth()) / 2;
        int saveCount = canvas.save();
        // Fills the background first so the previous frame does not show through.
        canvas.drawColor(sColor);
        canvas.drawBitmap(sBitmaps[mLevel], mLeft, (mParent.getTotalDragDistance() - sBitmaps[mLevel].getHeight()) / 2, null);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void start() {
        mAnimation.reset();
        // With the baseline at 0, the first frame advance happens after 80 ms of animation time.
        mLastAnimationTime = 0;
        mParent.startAnimation(mAnimation);
    }

    @Override
    public void stop() {
        // isRefreshing is not cleared here; only the animation listener clears it.
        mParent.clearAnimation();
        mLastAnimationTime = 0;
    }

    @Override
    public boolean isRunning() {
        return isRefreshing;
    }

    private void setupAnimations() {
        mAnimation = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                float currentTime = interpolatedTime * ANIMATION_DURATION;
                // Advances once per 80 ms of animation time, about 12 frames per cycle. The
                // negative case catches each restart: with a last time of 960 and a new time of
                // 10, the difference is -950, so the frame advances and the baseline resets.
                if ((currentTime - mLastAnimationTime) >= 80 || currentTime - mLastAnimationTime < 0) {
                    mLastAnimationTime = currentTime;
                    mLevel++;
                    if (mLevel > 10) {
                        mLevel = 0;
                    } else if (mLevel < 0) {
                        mLevel = 10;
                    }
                    invalidateSelf();
                }
            }
        };
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isRefreshing = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isRefreshing = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Repeats until stop clears the animation from the parent.
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.RESTART);
        mAnimation.setInterpolator(LINEAR_INTERPOLATOR);
        mAnimation.setDuration(ANIMATION_DURATION);
    }
}
