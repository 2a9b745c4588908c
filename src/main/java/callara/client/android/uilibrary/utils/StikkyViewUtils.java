/*
 * Hides and restores a view as the user drags a scrollable view. A builder collects the scroller,
 * the view to slide up, the slide distance, views to scale or fade, and a listener; build() then
 * installs a touch listener on the scroller. During a drag the slid view follows half the finger's
 * movement, clamped between 0 and minus the slide height, while scale and alpha follow the visible
 * fraction. On release a 300 ms animation finishes hiding or showing according to the last drag
 * direction, then calls onHide or onShow. The touch listener always returns false, so the scroller
 * still scrolls normally.
 */
package callara.client.android.uilibrary.utils;

import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;

public class StikkyViewUtils {
    /**
     * Builder calls append entries to these lists and nothing removes them.
     */
    private final List<View> mAlphaViews = new ArrayList<>();
    private final List<View> mScaleViews = new ArrayList<>();
    private View mScrollerView;
    private View mTranslationView;
    /**
     * Distance in pixels that the slid view travels when hidden; its translationY ranges from 0
     * when shown to minus this value when hidden.
     */
    private int mTranslationHeight;
    private int mTouchSlop;
    private StikkyViewOnTouchListener mStikkyViewOnTouchListener;
    private OnStikkyListener mOnStikkyListener;
    /**
     * Limits the edge-reached onShow or onHide call in onTouch to once per gesture; it is cleared
     * on ACTION_UP.
     */
    private boolean isCalledListener;

    private StikkyViewUtils(View stickView) {
        mScrollerView = stickView;
    }

    /**
     * 根据整个viewGroup的滚动 隐藏view
     */
    public static StikkyViewUtils stickTo(View stickView) {
        // Only stores the scroller; nothing is attached to it until build() is called at the end
        // of the chain.
        return new StikkyViewUtils(stickView);
    }

    public StikkyViewUtils translation(View containerLayout) {
        mTranslationView = containerLayout;
        return this;
    }

    public StikkyViewUtils translationHeight(int height) {
        mTranslationHeight = height;
        return this;
    }

    /**
     * 隐藏及显示的alpha动画view数组
     */
    public StikkyViewUtils alpha(List<View> alphaViews) {
        if (alphaViews != null) {
            mAlphaViews.addAll(alphaViews);
        }
        return this;
    }

    /**
     * 隐藏及显示的scale动画view数组
     */
    public StikkyViewUtils scale(List<View> scaleViews) {
        if (scaleViews != null) {
            mScaleViews.addAll(scaleViews);
        }
        return this;
    }

    /**
     * 添加alpha动画
     */
    public StikkyViewUtils alpha(View alphaView) {
        if (alphaView != null) {
            mAlphaViews.add(alphaView);
        }
        return this;
    }

    /**
     * 添加scale动画
     */
    public StikkyViewUtils scale(View scaleView) {
        if (scaleView != null) {
            mScaleViews.add(scaleView);
        }
        return this;
    }

    public StikkyViewUtils listener(OnStikkyListener listener) {
        mOnStikkyListener = listener;
        return this;
    }

    public void build() {
        if (mScrollerView != null) {
            // With a null scroller build() does nothing and no touch listener is installed.
            mTouchSlop = ViewConfiguration.get(mScrollerView.getContext()).getScaledTouchSlop();

            mStikkyViewOnTouchListener = new StikkyViewOnTouchListener();
            setEnable(true);
        }
    }

    public void reset() {
        // Does nothing before build(); after that it animates the slid view back to fully shown.
        if (mStikkyViewOnTouchListener != null) {
            mStikkyViewOnTouchListener.reset();
        }
    }

    public void setEnable(boolean enable) {
        if (enable) {
            // Replaces any other touch listener set on the scroller.
            mScrollerView.setOnTouchListener(mStikkyViewOnTouchListener);
        } else {
            mScrollerView.setOnTouchListener(null);
        }
    }

    public interface OnStikkyListener {
        void onHide();

        void onShow();
    }

    /**
     * Describes a source for the same settings that the builder methods take.
     */
    public interface GetStikkyAnimationViewCallBack {
        View translation();

        int translationHeight();

        List<View> scale();

        List<View> alpha();

        OnStikkyListener listener();
    }

    private class StikkyViewOnTouchListener implements View.OnTouchListener {
        /**
         * Y of the last handled event, relative to the scroller.
         */
        private float lastY;
        /**
         * Previous move's delta, positive when the finger moved up. A move is applied only when
         * its delta has the same sign, and the value carries into the next gesture unless reset()
         * clears it.
         */
        private float lastDistanceY;
        /**
         * Cleared on ACTION_DOWN when the scroller cannot scroll either way, which ignores the
         * rest of that gesture until ACTION_UP sets it back.
         */
        private boolean isEnable = true;
        /**
         * Direction of the last applied move, which decides whether releasing hides or shows.
         */
        private boolean isUpScroll;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Both the scroller and the slid view are required; without them every event is passed
            // on untouched.
            if (mScrollerView == null || mTranslationView == null) {
                return false;
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!ViewCompat.canScrollVertically(mScrollerView, -1) && !ViewCompat.canScrollVertically(mScrollerView, 1)) {
                    isEnable = false;
                } else {
                    lastY = event.getY();
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (isEnable) {
                    final float distanceY = lastY - event.getY();
                    // Compares the previous Y position, not a distance, with the touch slop, so
                    // moves while the finger is within that many pixels of the scroller's top are
                    // tracked but not applied.
                    if (lastY > mTouchSlop) {
                        //进行高度计算
                        if ((lastDistanceY > 0 && distanceY > 0) || (lastDistanceY < 0 && distanceY < 0)) {
                            //相同类型的滑动
                            final float viewTranslationY = mTranslationView.getTranslationY();
                            // Dragging down while fully shown, or up while fully hidden, reports
                            // onShow or onHide once per gesture and moves nothing.
                            if (distanceY < 0 && viewTranslationY == 0) {
                                //已完全显示
                                if (mOnStikkyListener != null && !isCalledListener) {
                                    isCalledListener = true;
                                    mOnStikkyListener.onShow();
                                }
                                return false;
                            } else if (distanceY > 0 && viewTranslationY == -mTranslationHeight) {
                                //已完全隐藏
                                if (mOnStikkyListener != null && !isCalledListener) {
                                    isCalledListener = true;
                                    mOnStikkyListener.onHide();
                                }
                                return false;
                            }

                            if (distanceY < 0) {
                                isUpScroll = false;
                            } else {
                                isUpScroll = true;
                            }

                            // The new position is applied on the next animation frame, using the
                            // captured translation and delta. Example: height 200, translation -40
                            // and delta 30 give -40 - 15 = -55, and a percent of (200 - 55) / 200
                            // = 0.725 for scale and alpha.
                            ViewCompat.postOnAnimation(mScrollerView, new Runnable() {
                                @Override
                                public void run() {
                                    float translationY = viewTranslationY - (float) (distanceY / 2);

                                    // Clamped to the range from minus the height to 0, so the view
                                    // stops at fully hidden or fully shown.
                                    if (translationY < -mTranslationHeight) {
                                        translationY = -mTranslationHeight;
                                    }
                                    if (translationY > 0) {
                                        translationY = 0;
                                    }

                                    mTranslationView.setTranslationY(translationY);

                                    float percent = (mTranslationHeight + translationY) / mTranslationHeight;
                                    for (View scaleView : mScaleViews) {
                                        scaleView.setScaleX(percent);
                                        scaleView.setScaleY(percent);
                                    }
                                    for (View alphaVoew : mAlphaViews) {
                                        alphaVoew.setAlpha(percent);
                                    }
                                }
                            });
                        }
                    }

                    // Updated on every move while enabled, even when nothing was applied, so each
                    // delta covers one event.
                    lastY = event.getY();
                    lastDistanceY = distanceY;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (!isEnable) {
                    // The gesture was ignored, so only tracking is re-enabled and no animation
                    // runs.
                    isEnable = true;
                } else {
                    // Allows the next gesture to report reaching an edge again.
                    isCalledListener = false;

                    //可能直接抬起 没有移动 或者用户的停滞在向上移动过程中
                    float viewTranslationY = mTranslationView.getTranslationY();
                    if (viewTranslationY >= 0 && viewTranslationY <= -mTranslationHeight) {
                        return false;
                    }
                    //否则应该进行view的对应处理
                    if (isUpScroll) {
                        run();
                    } else {
                        reset();
                    }
                }
            }
            return false;
        }

        /**
         * Animates the slid view to minus the slide height and the scale and alpha views to 0 over
         * 300 ms; onHide runs when the translation animation ends.
         */
        public void run() {
            ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(mTranslationView, "translationY", -mTranslationHeight);
            translationAnimator.setDuration(300);
            translationAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mOnStikkyListener != null) {
                        mOnStikkyListener.onHide();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            translationAnimator.start();

            for (View scaleView : mScaleViews) {
                ObjectAnimator.ofFloat(scaleView, "scaleX", 0).setDuration(300).start();
                ObjectAnimator.ofFloat(scaleView, "scaleY", 0).setDuration(300).start();
            }
            for (View alphaVoew : mAlphaViews) {
                ObjectAnimator.ofFloat(alphaVoew, "alpha", 0).setDuration(300).start();
            }
        }

        /**
         * Clears the drag state, then animates the slid view to 0 and the scale and alpha views
         * back to 1 over 300 ms, calling onShow when the translation animation ends.
         */
        public void reset() {
            lastDistanceY = 0;
            lastY = 0;
            isUpScroll = false;

            ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(mTranslationView, "translationY", 0);
            translationAnimator.setDuration(300);
            translationAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mOnStikkyListener != null) {
                        mOnStikkyListener.onShow();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            translationAnimator.start();

            for (View scaleView : mScaleViews) {
                ObjectAnimator.ofFloat(scaleView, "scaleX", 1).setDuration(300).start();
                ObjectAnimator.ofFloat(scaleView, "scaleY", 1).setDuration(300).start();
            }
            for (View alphaVoew : mAlphaViews) {
                ObjectAnimator.ofFloat(alphaVoew, "alpha", 1).setDuration(300).start();
            }
        }

        /**
         * 取 正负区间
         *
         * @param absMin abs方向上的小于absMin 为0
         * @param absMax abs方向上的大于absMax 为±absMax
         */
        private float clampMag(float value, float absMin, float absMax) {
            // Example: with absMin 2 and absMax 10, an input of 1 gives 0, 5 gives 5, and -15
            // gives -10.
            float absValue = Math.abs(value);
            if (absValue < absMin) {
                return 0;
            } else if (absValue > absMax) {
                return (value > 0) ? absMax : -absMax;
            } else {
                return value;
            }
        }
    }
}
