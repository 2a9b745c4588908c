/*
 * Turns touches on the hold-to-talk button into recording commands for an AudioRecordView.
 * Pressing shows the mask and the record view and starts recording. Dragging past a vertical
 * threshold switches the button and view into cancel mode. Lifting cancels or completes depending
 * on that same threshold. The record view calls back down, up and soShort to keep the button text,
 * the mask and its own visibility in step with the recorder.
 */
package callara.client.android.petstar.ui.message.bar;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import callara.client.android.petstar.R;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.android.ScreenUtils;

public class AudioRecordViewAdapter {
    private Handler mMainHandler;

    private Button mTrigger;
    private AudioRecordView mRecordView;
    private View mRecordViewMasking;

    /**
     * Height in pixels of the record view, used in the cancel threshold.
     */
    private int mAudioRecordViewSize;

    public AudioRecordViewAdapter(Button trigger, AudioRecordView recordView, View masking, int audioRecordViewSize) {
        this.mTrigger = trigger;
        this.mRecordView = recordView;
        this.mRecordViewMasking = masking;
        this.mAudioRecordViewSize = audioRecordViewSize;
        // Bound to the main looper, so handleMessage always runs on the UI thread.
        this.mMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        View view = (View) msg.obj;
                        view.setVisibility(View.VISIBLE);
                        mRecordView.onStart();
                        break;
                }
            }
        };
    }

    /**
     * Must be called to attach the touch listener; until then the trigger does nothing special.
     */
    public void init() {
        init(mAudioRecordViewSize);
    }

    /**
     * Detaching the touch listener stops any further recording from this button.
     */
    public void release() {
        this.mTrigger.setOnTouchListener(null);
    }

    private void init(final int audioRecordViewSize) {
        this.mTrigger.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 获取按钮在窗口中的位置
                int[] buttonlocation = new int[2];
                mTrigger.getLocationInWindow(buttonlocation);
                int buttonlocation_x = buttonlocation[0];
                int buttonlocation_y = buttonlocation[1];

                // 获取录音视图在窗口中的位置
                int[] textViewlocation = new int[2];
                mRecordView.getLocationInWindow(textViewlocation);
                int textViewlocation_x = textViewlocation[0];
                int textViewlocation_y = textViewlocation[1];

                // 获取y轴的差值
                int y_location = Math.abs(buttonlocation_y - textViewlocation_y);

                // 按下
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    LogUtils.d("demo", "ACTION_DOWN------");
                    down();
                    mRecordView.setVisibility(View.VISIBLE);
                    mRecordView.onStart();

                }
                // 抬起
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    LogUtils.d("demo", "ACTION_UP------ACTION_CANCEL");

                    // 向上滑动超过阈值，取消录音
                    if (Math.abs(event.getY()) > y_location - audioRecordViewSize - ScreenUtils.dp2px(mRecordView.getContext(), 80)) {
                        mRecordView.onCancel();
                    }
                    // 未超过阈值，完成录音
                    else {
                        mRecordView.onComplete();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    LogUtils.d("demo", "ACTION_MOVE------");

                    // Uses the same threshold as the release branch, so the hint shown while
                    // moving matches what lifting would do.
                    if (Math.abs(event.getY()) > y_location - audioRecordViewSize - ScreenUtils.dp2px(mRecordView.getContext(), 80)) {
                        mTrigger.setText(R.string.chat_message_bar_input_voice_cancel);
                        mRecordView.onMoveIn();
                    } else {
                        mTrigger.setText(R.string.chat_message_bar_input_voice_send);
                        mRecordView.onMoveOut();
                    }
                }
                // Consuming every event keeps MOVE and UP coming to this listener after DOWN.
                return true;
            }
        });
    }

    /**
     * Also called from the record view's onStartRecord, so it may run twice per press.
     */
    public void down() {
        this.mTrigger.setText(R.string.chat_message_bar_input_voice_send);

        this.mRecordViewMasking.setVisibility(View.VISIBLE);
    }

    /**
     * The record view is made INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    public void up() {
        this.mRecordViewMasking.setVisibility(View.GONE);
        this.mTrigger.setText(R.string.chat_message_bar_input_voice_say);

        mRecordView.resetView();

        // Drops any pending show-and-start message so it cannot restart recording after it has
        // ended.
        mMainHandler.removeMessages(1);
        mRecordView.setVisibility(View.INVISIBLE);
    }

    public void soShort() {
        mRecordView.soShort();
        // Keeps the too-short hint on screen for 1500 ms, then resets everything through up().
        mTrigger.postDelayed(new Runnable() {
            @Override
            public void run() {
                up();
            }
        }, 1500);
    }
}
