/*
 * Shows the state of a hold-to-talk voice recording and owns the AudioRecorder behind it. The
 * adapter drives it by calling onStart, onComplete, onCancel and the move hints. The recorder then
 * reports back through the OnAudioRecorderListener callbacks. Each end result (complete, fail,
 * cancel) first has the adapter restore the trigger and hide this view, then tells the
 * OnInputVoiceListener. Volume and timer callbacks update the level image and the seconds label
 * while recording runs.
 */
package callara.client.android.petstar.ui.message.bar;

import android.content.Context;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callara.client.android.audio.AudioRecorder;
import callara.client.android.library.BaseApplication;
import callara.client.android.petstar.R;
import callara.client.android.utils.LogUtils;

import java.io.File;

public class AudioRecordView extends RelativeLayout implements AudioRecorder.OnAudioRecorderListener {
    private TextView mTimeView;
    private ImageView mVolumImage;
    private TextView mStatusView;

    /**
     * Optional; every callback checks it for null before use.
     */
    private OnInputVoiceListener mOnInputVoiceListener;
    /**
     * Must be set before recording starts, because the recorder callbacks call it without a null
     * check.
     */
    private AudioRecordViewAdapter mAudioRecordViewAdapter;

    private boolean isCancel;

    /**
     * Non-null only between onStart and onComplete or onCancel.
     */
    private AudioRecorder mAudioRecorder;

    interface OnInputVoiceListener {
        void onStartInputVoice();

        void onInputVoice(Uri fileUri, long duration);

        void onCancelInputVoice();

        void onInputVoiceFail();
    }

    public AudioRecordView(Context context) {
        super(context);
        initView();
    }

    public AudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.chat_audio_record_view, this);

        this.mTimeView = (TextView) findViewById(R.id.time);
        this.mVolumImage = (ImageView) findViewById(R.id.volum_bar);
        this.mStatusView = (TextView) findViewById(R.id.status);
    }

    public void setAudioRecordViewAdapter(AudioRecordViewAdapter adapter) {
        this.mAudioRecordViewAdapter = adapter;
    }

    void setListener(OnInputVoiceListener onInputVoice) {
        this.mOnInputVoiceListener = onInputVoice;
    }
    
    /**
     * Restores the idle look: empty timer, volume image and the cancel hint text.
     */
    void resetView() {
        mTimeView.setText("");
        mVolumImage.setImageResource(R.drawable.input_voice_volum);
        mStatusView.setText(R.string.chat_message_bar_input_voice_cancel_help);
    }

    void soShort() {
        mTimeView.setText("");
        mVolumImage.setImageResource(R.drawable.input_voice_so_short);
        mStatusView.setText(R.string.chat_message_bar_input_voice_so_short);
    }

    void onMoveOut() {
        this.mStatusView.setText(R.string.chat_message_bar_input_voice_cancel_help);
        this.mVolumImage.setImageResource(R.drawable.input_voice_volum);
    }

    void onMoveIn() {
        this.mStatusView.setText(R.string.chat_message_bar_input_voice_cancel_help_2);
        this.mVolumImage.setImageResource(R.drawable.input_voice_trash);
    }

    /**
     * Each recording gets a fresh recorder writing into the application's temporary voice
     * directory, and this view listens to it.
     */
    void onStart() {
        this.mAudioRecorder = new AudioRecorder();
        this.mAudioRecorder.setOnAudioRecorderListener(this);
        this.mAudioRecorder.startRecording(BaseApplication.app.getVoiceRecordTmpDir());
    }

    /**
     * Nulling the recorder makes a second onComplete or onCancel a no-op, so a late touch event
     * cannot stop it twice.
     */
    void onComplete() {
        if (mAudioRecorder != null) {
            this.mAudioRecorder.stopRecording();
            this.mAudioRecorder = null;
        }
    }

    void onCancel() {
        if (mAudioRecorder != null) {
            this.mAudioRecorder.cancelRecord();
            this.mAudioRecorder = null;
        }
    }

    @Override
    public void onStartRecord() {
        mAudioRecordViewAdapter.down();
        if (mOnInputVoiceListener != null) {
            this.mOnInputVoiceListener.onStartInputVoice();
        }
    }

    @Override
    public void onRecordComplete(File saveFile, long recordTime) {
        mAudioRecordViewAdapter.up();
        if (mOnInputVoiceListener != null) {
            this.mOnInputVoiceListener.onInputVoice(Uri.fromFile(saveFile), recordTime);
        }
    }

    @Override
    public void onRecordFail(Throwable error, String message) {
        mAudioRecordViewAdapter.up();
        if (mOnInputVoiceListener != null) {
            this.mOnInputVoiceListener.onInputVoiceFail();
        }
    }

    @Override
    public void onRecordCancel() {
        mAudioRecordViewAdapter.up();
        if (mOnInputVoiceListener != null) {
            this.mOnInputVoiceListener.onCancelInputVoice();
        }
    }

    @Override
    public void onRecordSoShort() {
        // Only the too-short hint is shown here; the adapter calls up() itself 1500 ms later.
        mAudioRecordViewAdapter.soShort();
    }

    @Override
    public void onVolumnChange(final double volumnLevel) {
        // The level scaling only applies when the current image is a LevelListDrawable, such as
        // the volume image set by resetView or onMoveOut.
        if (mVolumImage.getDrawable() != null && mVolumImage.getDrawable() instanceof LevelListDrawable) {
            // post runs the update on the view's UI thread, so it works whichever thread the
            // recorder reports from.
            AudioRecordView.this.post(new Runnable() {
                @Override
                public void run() {
                    LogUtils.d("demo", "onVolumnChange:" + volumnLevel);
                    // The raw level is divided by 4 and clamped to 0..10, e.g. 26 gives level 6
                    // and 50 gives 12, which is clamped to 10.
                    int imgLevel = (int) (volumnLevel / 4);
                    imgLevel = Math.min(10, Math.max(0, imgLevel));
                    mVolumImage.setImageLevel(imgLevel);
                }
            });
        }
    }

    @Override
    public void onTimerChange(long time) {
        // The time is read as milliseconds and truncated to whole seconds, so 3500 shows as 3''.
        mTimeView.setText(String.valueOf(time / 1000) + "''");
    }
}
