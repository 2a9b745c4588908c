/*
 * Paints the segments of a MediaObject from left to right on each draw, reading their live
 * durations, so a segment being recorded widens each time the view is invalidated. Both setData
 * and a positive setMaxDuration are needed before anything appears. setMaxDuration does not
 * invalidate, so a new maximum shows only at the next redraw.
 */
package callara.client.android.video.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import callara.client.android.video.model.MediaObject;

import yourpet.client.android.R;

/**
 * 录制进度条：按时长占最大时长的比例画出每个分段，分段之间留一条白缝，标记待删除的分段换成红色。
 */
public class ProgressView extends View {

    private final Paint mProgressPaint = new Paint();
    private final Paint mRemovePaint = new Paint();
    private final Paint mPausePaint = new Paint();

    private MediaObject mMediaObject;
    private int mMaxDuration;

    public ProgressView(Context context) {
        super(context);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mProgressPaint.setColor(getResources().getColor(R.color.vi));
        mRemovePaint.setColor(Color.parseColor("#e53935"));
        mPausePaint.setColor(Color.WHITE);
    }

    public void setData(MediaObject mediaObject) {
        mMediaObject = mediaObject;
        invalidate();
    }

    public void setMaxDuration(int maxDuration) {
        mMaxDuration = maxDuration;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data or a maximum of zero or less nothing is drawn, which also keeps the width
        // division from dividing by zero.
        if (mMediaObject == null || mMaxDuration <= 0) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        float left = 0;
        for (MediaObject.MediaPart part : mMediaObject.getMediaParts()) {
            // Example: width 600, maximum 10000 ms and a 2500 ms part give 150 px. Once the
            // running total reaches the view width, min clamps it there, so later parts get no
            // width.
            float right = Math.min(width, left + (float) part.getDuration() * width / mMaxDuration);
            canvas.drawRect(left, 0, right, height, part.remove ? mRemovePaint : mProgressPaint);
            if (!part.recording) {
                // A 2-px white strip closes each finished part at its right end; the part still
                // recording has none.
                canvas.drawRect(right - 2, 0, right, height, mPausePaint);
            }
            left = right;
        }
    }
}
