/*
 * Runs as a started service that can hold several downloads at once. Each start command whose URL
 * is not already in progress hands a download to DownloadController, and that download's own
 * status listener updates its notification through notifyProgress and notifyDone.
 * mDownloadingCount is shared by onStartCommand, download and downloadEnded: download raises it,
 * and a complete or failed download lowers it. The service stops itself whenever the count is
 * zero. Each download's notification id is the hash of its URL, so its progress and final notices
 * replace one another in the same slot.
 */
package callara.client.android.petstar;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.thin.downloadmanager.DownloadStatusListener;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.controller.DownloadController;
import callara.client.android.utils.UriUtils;

import java.io.File;

/**
 * Downloads an APK through DownloadController into the download tmp dir and shows its progress in
 * a notification; once complete, the installer opens and the notification installs on tap.
 */
public class DLService extends Service {
    /**
     * Intent extra key: notificationForDLAPK writes the URL under it and onStartCommand reads it
     * back.
     */
    private static final String EXTRA_URL = "url";

    /** Number of downloads this service still waits for; it stops itself at zero. */
    private int mDownloadingCount;

    /**
     * Calling startService on a running instance delivers another onStartCommand, so several URLs
     * can be queued through the same service.
     */
    public static void notificationForDLAPK(Context context, String url) {
        context.startService(new Intent(context, DLService.class).putExtra(EXTRA_URL, url));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; returning null means no client can bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null URL, so nothing is downloaded and the zero-count check below
        // can stop the service.
        String url = intent != null ? intent.getStringExtra(EXTRA_URL) : null;
        // A URL DownloadController already knows keeps its own notification; a failed one is tried again.
        int status = DownloadController.getInstance().queryDownloadStatus(url);
        if (!TextUtils.isEmpty(url) && (status == -1 || status == DownloadController.STATUS_NOT_FOUND
                || status == DownloadController.STATUS_FAILED)) {
            download(url);
        }
        // Checked after download may have raised the count, so a command that started nothing
        // stops the service only when no other download is still running.
        if (mDownloadingCount == 0) {
            stopSelf();
        }
        // Not sticky: if the process is killed, the system does not restart the service, and an
        // interrupted download is not resumed by it.
        return START_NOT_STICKY;
    }

    private void download(String url) {
        Uri downloadUri = UriUtils.parseUri(url);
        // The saved file takes the URL's last path segment as its name, e.g. a path ending in
        // /files/app.apk saves as app.apk in the tmp dir; a URL with no segment falls back to the
        // default name.
        String name = downloadUri.getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = "download.apk";
        }
        final String title = name;
        // The same URL always maps to the same id, so each notice for this download overwrites the
        // previous one; the id is also the PendingIntent request code.
        final int notificationId = url.hashCode();
        Uri destinationUri = Uri.fromFile(new File(BaseApplication.app.getDownloadTmpDir(), name));
        // Raised before the request is handed over, so the downloadEnded call in either final
        // callback always has an increment to balance.
        mDownloadingCount++;
        notifyProgress(notificationId, title, 0);
        DownloadController.getInstance().download(downloadUri, destinationUri, new DownloadStatusListener() {
            // Starts at 0 to match the 0% notice posted before the download begins.
            private int mLastProgress;

            @Override
            public void onDownloadComplete(int id, Uri saveUri) {
                Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(saveUri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The finished notice carries the same install intent, so the installer can be
                // reopened later by tapping it; FLAG_UPDATE_CURRENT replaces any earlier intent
                // with this request code.
                notifyDone(notificationId, title, "下载完成,点击安装",
                        PendingIntent.getActivity(getApplicationContext(), notificationId, install,
                                PendingIntent.FLAG_UPDATE_CURRENT));
                // Started from a service context, which is why the intent carries
                // FLAG_ACTIVITY_NEW_TASK.
                startActivity(install);
                downloadEnded();
            }

            @Override
            public void onDownloadFailed(int id, Uri saveUri, int errorCode, String errorMessage) {
                notifyDone(notificationId, title, "下载失败", null);
                downloadEnded();
            }

            @Override
            public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
                // The notification is only rebuilt when the percentage changes.
                if (progress != mLastProgress) {
                    mLastProgress = progress;
                    notifyProgress(notificationId, title, progress);
                }
            }
        });
    }

    /**
     * Called once for each download that completes or fails; the last one to end stops the
     * service.
     */
    private void downloadEnded() {
        mDownloadingCount--;
        if (mDownloadingCount == 0) {
            stopSelf();
        }
    }

    /**
     * An ongoing notice cannot be swiped away while the download runs; the bar uses a 0-100 scale,
     * matching the percentage from onProgress.
     */
    private void notifyProgress(int notificationId, String title, int progress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText("正在下载 " + progress + "%")
                .setProgress(100, progress, false)
                .setOngoing(true);
        getNotificationManager().notify(notificationId, builder.build());
    }

    /**
     * Replaces the ongoing notice under the same id with one the user can dismiss; a null
     * contentIntent, as on failure, leaves the notice with no tap action.
     */
    private void notifyDone(int notificationId, String title, String text, PendingIntent contentIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        getNotificationManager().notify(notificationId, builder.build());
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}
