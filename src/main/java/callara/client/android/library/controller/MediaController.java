/*
 * Plays a voice clip from a local file or an HTTP address. Remote clips are downloaded once into a
 * cache directory, under a name made from an MD5 of the address, and the cached copy is reused
 * afterwards. playVoice stops current playback, tries the local file and falls back to the second
 * uri. For an http uri it either plays the cached .mp3 or has DownloadController fetch a .tmp
 * file, which is renamed when the download completes. Progress, download failure and caught
 * exceptions are reported through the player's listener when one is set.
 */
package callara.client.android.library.controller;

import android.content.Context;
import android.net.Uri;

import com.thin.downloadmanager.DownloadStatusListener;

import callara.client.android.audio.AudioPlayer;
import callara.client.android.library.BaseApplication;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.java.MD5;

import java.io.File;

public class MediaController extends BaseControllers {

    private MediaController() {
    }

    /**
     * Lazy holder idiom: INSTANCE is built on the first getInstance call, and JVM class
     * initialization makes that happen exactly once.
     */
    public static MediaController getInstance() {
        return MediaController.SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final MediaController INSTANCE = new MediaController();
    }

    public void playVoice(final AudioPlayer audioPlayer, final Context context, Uri downloadUri, Uri playDataUri) {
        try {
            // Stopping first means each call replaces whatever clip is playing, even when the new
            // clip still has to be downloaded.
            audioPlayer.stopPlaying();
            if (downloadUri != null) {
                if ("file".equals(downloadUri.getScheme())) {
                    File file = new File(downloadUri.getPath());
                    if (file.exists()) {
                        audioPlayer.startPlaying(context, downloadUri);
                        return;
                    }
                    // Local file is missing, fall back to the backup uri
                    downloadUri = playDataUri;
                }
                // Reached with the original uri when it is not a file uri, or with playDataUri
                // after a missing file. Only the exact scheme "http" leads to playback here; any
                // other scheme returns without playing or calling the listener.
                if ("http".equals(downloadUri.getScheme())) {
                    // The same address always hashes to the same name. For example, a second call
                    // for one URL finds the .mp3 left by the first download and plays it with no
                    // network request.
                    final Uri destinationUri = makeMp3UriByUri(downloadUri);
                    File destinationFile = new File(destinationUri.getPath());
                    if (destinationFile.exists()) {
                        audioPlayer.startPlaying(context.getApplicationContext(), destinationUri);
                    } else {
                        if (audioPlayer.getOnAudioPlayerListener() != null) {
                            // Total 100, downloaded 0 and progress 0 let the listener show a
                            // download at zero before the first real progress callback arrives.
                            audioPlayer.getOnAudioPlayerListener().onProgress(100L, 0L, 0);
                        }
                        // Downloading to a .tmp name and renaming on completion means the .mp3
                        // existence check above only finds files whose download finished.
                        final Uri destinationTmpUri = makeMp3TmpUriByUri(downloadUri);
                        DownloadController.getInstance().download(downloadUri, destinationTmpUri, new DownloadStatusListener() {

                            @Override
                            public void onDownloadComplete(int downloadId, Uri saveUri) {
                                LogUtils.d("demo", "saveUri.getPath() renameTo " + destinationUri.getPath());
                                File file = new File(saveUri.getPath());
                                // If the rename fails, the clip is neither played nor reported to
                                // the listener.
                                if (file.renameTo(new File(destinationUri.getPath()))) {
                                    audioPlayer.startPlaying(context.getApplicationContext(), destinationUri);
                                }
                            }

                            @Override
                            public void onDownloadFailed(int id, Uri saveUri, int errorCode, String errorMessage) {
                                if (audioPlayer.getOnAudioPlayerListener() != null) {
                                    audioPlayer.getOnAudioPlayerListener().onStopPlay();
                                }
                            }

                            @Override
                            public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
                                if (audioPlayer.getOnAudioPlayerListener() != null) {
                                    audioPlayer.getOnAudioPlayerListener().onProgress(totalBytes, downloadedBytes,
                                            progress);
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception exception) {
            // Any exception thrown while choosing the source or starting playback or the download
            // is reported as onStopPlay.
            if (audioPlayer.getOnAudioPlayerListener() != null) {
                audioPlayer.getOnAudioPlayerListener().onStopPlay();
            }
        }
    }

    /**
     * Both helpers place files in the application's voice cache tmp directory, so a clip's .mp3
     * and .tmp names differ only by extension.
     */
    public static Uri makeMp3UriByUri(Uri uri) {
        return Uri.fromFile(new File(BaseApplication.app.getHttpVoiceCacheTmpDir(), MD5.md5(uri.toString()) + ".mp3"));
    }

    public static Uri makeMp3TmpUriByUri(Uri uri) {
        return Uri.fromFile(new File(BaseApplication.app.getHttpVoiceCacheTmpDir(), MD5.md5(uri.toString()) + ".tmp"));
    }
}
