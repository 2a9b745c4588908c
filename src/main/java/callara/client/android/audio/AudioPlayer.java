/*
 * Plays one local audio file at a time through a single MediaPlayer and reports start, per-second
 * position, completion and stop to one optional listener. startPlaying first tears down any
 * current player through stopPlaying. It then maps the URI to an existing .mp3 file, where a .tmp
 * path is swapped for the .mp3 next to it with the same base name, and creates and starts a new
 * player. mPlayingUri holds the URI string of the current file and is cleared on stop, completion,
 * error or any failure. callTimeChange keeps posting position ticks on the main-thread executor
 * while the same player instance stays current.
 */
package callara.client.android.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import callara.client.android.utils.Helper;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.io.File;

public class AudioPlayer {
    private MediaPlayer mMediaPlayer;
    private String mPlayingUri;

    private OnAudioPlayerListener mOnAudioPlayerListener;

    public interface OnAudioPlayerListener {
        void onProgress(long percent, long second, int lastSecond);

        void onTimerChange(long percent);

        void onStartPlay();

        void onPlayComplete();

        void onStopPlay();
    }

    /**
     * Failures never escape as exceptions; they all end in onStopPlay. Because stopPlaying runs
     * first and also fires onStopPlay, a listener gets onStopPlay before onStartPlay on every
     * call.
     */
    public void startPlaying(Context context, Uri playFileUri) {
        Uri newpPlayFileUri = null;
        try {
            stopPlaying();
            if ("file".equals(playFileUri.getScheme())) {
                File file = new File(playFileUri.getPath());
                if (file.exists()) {
                    if ("mp3".equals(Helper.getFileExtension(file.getName()).toLowerCase())) {
                        newpPlayFileUri = playFileUri;
                    } else if ("tmp".equals(Helper.getFileExtension(file.getName()).toLowerCase())) {
                        file = new File(file.getParentFile(), Helper.getFileNameNoExtension(file.getName()) + ".mp3");
                        if (file.exists()) {
                            newpPlayFileUri = Uri.fromFile(file);
                        }
                    }
                }
            }

            // Non-file schemes, missing files and any other extension all leave the URI null and
            // are reported through the catch block.
            if(newpPlayFileUri == null) {
                throw new IllegalStateException();
            }
            mPlayingUri = newpPlayFileUri.toString();
            // MediaPlayer.create returns an already prepared player, or null if creation fails; a
            // null here throws on the next line and is handled by the catch block.
            mMediaPlayer = MediaPlayer.create(context, newpPlayFileUri);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mPlayingUri = null;
                    if (mOnAudioPlayerListener != null) {
                        mOnAudioPlayerListener.onPlayComplete();
                    }
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // Returning false makes MediaPlayer also invoke the completion listener, so
                    // onPlayComplete follows onStopPlay after an error.
                    mPlayingUri = null;
                    if (mOnAudioPlayerListener != null) {
                        mOnAudioPlayerListener.onStopPlay();
                    }
                    return false;
                }
            });

            mMediaPlayer.start();
            if (mOnAudioPlayerListener != null) {
                mOnAudioPlayerListener.onStartPlay();
            }
            // Each call schedules a tick that reschedules itself every second while this player
            // remains the current one; it ends once playback stops or another player replaces it.
            callTimeChange();
        } catch (Exception e) {
            mPlayingUri = null;
            if (mOnAudioPlayerListener != null) {
                mOnAudioPlayerListener.onStopPlay();
            }
        }
    }

    /**
     * Fires onStopPlay even when nothing is playing; clearing mMediaPlayer is what makes any
     * pending tick from callTimeChange return without rescheduling.
     */
    public void stopPlaying() {
        mPlayingUri = null;
        if (mOnAudioPlayerListener != null) {
            mOnAudioPlayerListener.onStopPlay();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * False when no player exists, such as after stopPlaying or a failed start.
     */
    public boolean isPlaying() {
        return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
    }

    /**
     * The URI string of the file being played, or null when nothing is playing.
     */
    public String getPlayingUri() {
        return mPlayingUri;
    }

    public void setOnAudioPlayerListener(OnAudioPlayerListener onAudioPlayerListener) {
        mOnAudioPlayerListener = onAudioPlayerListener;
    }

    public OnAudioPlayerListener getOnAudioPlayerListener() {
        return mOnAudioPlayerListener;
    }

    /**
     * The player is captured at scheduling time, so a tick for a released or replaced player
     * returns quietly; the value passed on is the position in milliseconds.
     */
    private void callTimeChange() {
        final MediaPlayer player = mMediaPlayer;
        MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
            @Override
            public void run() {
                if (player == null || mMediaPlayer != player) {
                    return;
                }
                if (mOnAudioPlayerListener != null && mMediaPlayer != null) {
                    mOnAudioPlayerListener.onTimerChange(mMediaPlayer.getCurrentPosition());
                }
                callTimeChange();
            }
        }, 1000);
    }

}
