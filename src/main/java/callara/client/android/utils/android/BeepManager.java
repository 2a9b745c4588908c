/*
 * Plays a short, quiet sound on the notification stream and vibrates, each on demand. The first
 * call that asks for sound turns the asset descriptor into a prepared MediaPlayer and closes the
 * descriptor. Every later call reuses that player. If preparing fails, sound stays off for the
 * life of this object.
 */
package callara.client.android.utils.android;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import org.apache.commons.io.IOUtils;

/**
 * 播放提示音并震动（提示音取自构造时传入的文件，播放器在第一次播放时建立）
 */
public class BeepManager {
    /**
     * Applied to both channels, so the beep plays at a tenth of the full stream volume.
     */
    private static final float BEEP_VOLUME = 0.10f;
    private static final long VIBRATE_DURATION = 200L;

    private final Context mContext;
    private AssetFileDescriptor mFile;
    private MediaPlayer mMediaPlayer;

    public BeepManager(Context context, AssetFileDescriptor file) {
        mContext = context;
        mFile = file;
    }

    public synchronized void playBeepSoundAndVibrate(boolean playBeep, boolean vibrate) {
        if (playBeep && mFile != null) {
            mMediaPlayer = buildMediaPlayer(mFile);
            // Cleared whether or not the player was built, so a failed build is never retried.
            mFile = null;
        }
        if (playBeep && mMediaPlayer != null) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // Sound plays only in normal ringer mode. Silent and vibrate modes skip it, but they
            // still vibrate if asked.
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                // Rewinding lets a beep that has finished, or is still playing, restart from the
                // beginning.
                mMediaPlayer.seekTo(0);
                mMediaPlayer.start();
            }
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    private static MediaPlayer buildMediaPlayer(AssetFileDescriptor file) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            mediaPlayer.prepare();
            return mediaPlayer;
        } catch (Exception e) {
            mediaPlayer.release();
            return null;
        } finally {
            // The descriptor is closed on both the success path and the failure path.
            IOUtils.closeQuietly(file);
        }
    }
}
