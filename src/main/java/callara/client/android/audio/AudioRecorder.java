/*
 * Records microphone audio to a .tmp file in a cache directory as raw samples written as
 * big-endian shorts. Each recording runs on its own AudioRecordThread, and the outer class only
 * starts, stops or cancels the current thread. The thread reads buffers in a loop, posting a
 * volume level and the elapsed time after each read. It then ends with one of four outcomes:
 * complete, too short, cancelled or failed. Every callback is posted to the main thread through
 * MainThreadExecutor. converToMp3 is a separate step that encodes such a file to MP3 with
 * LameUtil.
 */
package callara.client.android.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.skyhi.audio.LameUtil;

import callara.client.android.utils.ClientException;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;

public class AudioRecorder {
    private static final String TAG = "AudioRecorder";

    /**
     * Current worker, or null once stop or cancel has been requested, even though the thread may
     * still be finishing its last pass.
     */
    private AudioRecordThread mAudioRecordThread;

    private OnAudioRecorderListener mOnAudioRecorderListener;

    public interface OnAudioRecorderListener {
        void onVolumnChange(double volumn);

        void onTimerChange(long timer);

        void onStartRecord();

        void onRecordComplete(File recordFile, long recordTimer);

        void onRecordFail(Throwable e, String errorMessage);

        void onRecordSoShort();

        void onRecordCancel();
    }

    /**
     * Ignored while the previous thread is still alive, so only one recording runs at a time. The
     * listener is captured here, so a listener set later does not reach a recording already
     * running.
     */
    public void startRecording(File cacheDir) {
        if (mAudioRecordThread == null || !mAudioRecordThread.isAlive()) {
            mAudioRecordThread = new AudioRecordThread(cacheDir, mOnAudioRecorderListener);
            mAudioRecordThread.start();
        }
    }

    /**
     * Only asks the thread to leave its loop; the complete or too-short callback arrives later on
     * the main thread. Dropping the reference makes isRecording return false at once.
     */
    public void stopRecording() {
        if (mAudioRecordThread != null) {
            mAudioRecordThread.stopRecord();
            mAudioRecordThread = null;
        }
    }

    public boolean isRecording() {
        return mAudioRecordThread != null ? mAudioRecordThread.isRecording() : false;
    }

    /**
     * Cancel takes precedence over stop: the loop ends, the file is deleted and onRecordCancel is
     * sent instead of completion.
     */
    public void cancelRecord() {
        if (mAudioRecordThread != null) {
            mAudioRecordThread.cancelRecord();
            mAudioRecordThread = null;
        }
    }

    public void setOnAudioRecorderListener(OnAudioRecorderListener onAudioRecorderListener) {
        mOnAudioRecorderListener = onAudioRecorderListener;
    }

    private static class AudioRecordThread extends Thread {
        /**
         * Starts true so isRecording reports true even before run begins; both flags are atomic
         * because the caller's thread writes them while the loop reads them.
         */
        private AtomicBoolean isRecording = new AtomicBoolean(true);
        private AtomicBoolean isCancel = new AtomicBoolean(false);

        private File mCacheDir;

        private OnAudioRecorderListener mOnAudioRecorderListener;

        public AudioRecordThread(File cacheDir, OnAudioRecorderListener onAudioRecorderListener) {
            mCacheDir = cacheDir;
            mOnAudioRecorderListener = onAudioRecorderListener;
        }

        @Override
        public void run() {
            AudioRecord audioRecord = null;
            DataOutputStream dos = null;
            File tmpFile = null;
            try {
                AudioRecordPackage audioRecordPackage = createAudioRecord();
                audioRecord = audioRecordPackage.audioRecord;
                short[] audioData = new short[audioRecordPackage.bufferSize];

                // The file name is the start time in milliseconds, e.g. "1700000000000.tmp".
                String fileName = String.valueOf(System.currentTimeMillis());
                tmpFile = new File(mCacheDir, fileName + ".tmp");
                dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile)));

                LogUtils.d(TAG, "开始录制》》》》》");
                audioRecord.startRecording();
                long startRecordTime = System.currentTimeMillis();
                callRecordStart();
                while (isRecording.get() && !isCancel.get()) {
                    LogUtils.d(TAG, "录制中》》》》》");
                    // A negative error code from read writes nothing in this pass.
                    int bufferReadResult = audioRecord.read(audioData, 0, audioData.length);
                    for (int i = 0; i < bufferReadResult; i++) {
                        dos.writeShort(audioData[i]);
                    }

                    callVolumnChange(calculateVolume(audioData));
                    long recordTimer = System.currentTimeMillis() - startRecordTime;
                    // stopRecord only clears the flag, so this pass is the last one and the
                    // recording then completes normally; no time tick is posted for the final
                    // pass.
                    if (recordTimer >= (60 * 1000)) {  //限制最长录制时间1分钟
                        stopRecord();
                    } else {
                        callTimeChange(recordTimer);
                    }
                }
                long endRecordTime = System.currentTimeMillis();
                // Flushed here because the stream is only closed in finally, after the completion
                // callback has already been queued for the main thread.
                dos.flush();
                LogUtils.d(TAG, "录制结束》》》》》");
                if (!isCancel.get()) {
                    // Recordings of 1000 ms or less count as too short and their file is deleted;
                    // exactly 1000 ms is too short, 1001 ms completes.
                    if ((endRecordTime - startRecordTime) > 1000) {
                        callRecordComplete(tmpFile, endRecordTime - startRecordTime);
                        LogUtils.d(TAG, "录制完成》》》》》");
                    } else {
                        callRecordSoShort();
                        LogUtils.d(TAG, "录制时间太短》》》》》");
                        if (tmpFile != null) {
                            tmpFile.delete();
                        }
                    }
                } else {
                    LogUtils.d(TAG, "取消录制》》》》》");
                    callRecordCancel();
                    if (tmpFile != null) {
                        tmpFile.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.d(TAG, "录制失败》》》》》");
                callRecordFail(e);
                if (tmpFile != null) {
                    tmpFile.delete();
                }
            } finally {
                // Runs on every outcome, so the recorder is released and both flags end false,
                // leaving isRecording false for this thread.
                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                }
                IOUtils.closeQuietly(dos);
                isRecording.set(false);
                isCancel.set(false);
            }
        }

        public void stopRecord() {
            isRecording.set(false);
        }

        public boolean isRecording() {
            return isRecording.get();
        }

        public void cancelRecord() {
            isCancel.set(true);
        }

        /**
         * Each call* helper posts to the main thread and checks the listener at run time, so a
         * null listener just drops the event.
         */
        private void callRecordStart() {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (mOnAudioRecorderListener != null) {
                        mOnAudioRecorderListener.onStartRecord();
                    }
                }
            });
        }

        private void callVolumnChange(final double volumnLevel) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (mOnAudioRecorderListener != null) {
                        mOnAudioRecorderListener.onVolumnChange(volumnLevel);
                    }
                }
            });
        }

        private void callTimeChange(final long time) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (mOnAudioRecorderListener != null) {
                        mOnAudioRecorderListener.onTimerChange(time);
                    }
                }
            });
        }

        private void callRecordComplete(final File saveFile, final long recordTimer) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (mOnAudioRecorderListener != null) {
                        mOnAudioRecorderListener.onRecordComplete(saveFile, recordTimer);
                    }
                }
            });
        }

        private void callRecordFail(final Exception e) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (mOnAudioRecorderListener != null) {
                        // The message may be null when the exception carries none.
                        mOnAudioRecorderListener.onRecordFail(e, e.getMessage());
                    }
                }
            });
        }

        private void callRecordCancel() {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (mOnAudioRecorderListener != null) {
                        mOnAudioRecorderListener.onRecordCancel();
                    }
                }
            });
        }

        private void callRecordSoShort() {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (mOnAudioRecorderListener != null) {
                        mOnAudioRecorderListener.onRecordSoShort();
                    }
                }
            });
        }
    }

    /**
     * Any encoder failure is wrapped in ClientException; src is left in place.
     */
    public static void converToMp3(File src, File desc) throws ClientException {
        try {
            LameUtil lameUtil = new LameUtil(1, 8000, 96);
            lameUtil.raw2mp3(src, desc);
        } catch (Exception e) {
            throw new ClientException(e);
        }
    }

    /**
     * Tries each rate in ascending order, 16-bit before 8-bit, then each channel setting, and
     * returns the first recorder that initializes; 8000 Hz, 16-bit, mono is tried first.
     * getMinBufferSize returns a negative error for unsupported combinations, which the check
     * skips, and a recorder that fails to initialize is released before the next attempt.
     */
    private static AudioRecordPackage createAudioRecord() {
        int[] sampleRates = new int[]{8000, 11025, 16000, 22050, 32000, 44100, 47250, 48000};
        for (int rate : sampleRates) {  // add the rates you wish to check against
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.CHANNEL_CONFIGURATION_STEREO}) {
                    try {
                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                        if (bufferSize >= 0) {
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, bufferSize);
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                return new AudioRecordPackage(recorder, bufferSize, rate, channelConfig, audioFormat);
                            } else {
                                recorder.release();
                            }
                        }
                    } catch (Exception e) {
                        // Try next combination of parameters
                    }
                }
            }
        }
        throw new IllegalStateException("no suitable audio configurations on this device.");
    }

    /**
     * The mean absolute sample value mapped to 10·log10(1 + mean): a mean of 99 gives 20, silence
     * gives 0, and a full-scale mean of 32767 gives about 45.2.
     */
    private static double calculateVolume(short[] audioData) {
        double sum = 0;
        for (short ad : audioData) {
            sum += Math.abs(ad);
        }
        sum = sum / audioData.length;
        sum = Math.log10(1 + sum) * 10;
        return sum;
    }

    /**
     * Holds the configuration chosen by createAudioRecord; run reads only audioRecord and
     * bufferSize.
     */
    private static class AudioRecordPackage {
        public int sampleRateInHz;
        public int bufferSize;
        public int audioFormat;
        public int channelConfig;
        public AudioRecord audioRecord;

        public AudioRecordPackage(AudioRecord audioRecord, int bufferSize, int sampleRateInHz, int channelConfig, int audioFormat) {
            this.audioRecord = audioRecord;
            this.bufferSize = bufferSize;
            this.sampleRateInHz = sampleRateInHz;
            this.channelConfig = channelConfig;
            this.audioFormat = audioFormat;
        }
    }
}
