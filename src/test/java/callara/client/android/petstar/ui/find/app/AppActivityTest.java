/*
 * Checks app downloads from the find tab's app list. A tap on the recommended app queues it and
 * starts DLService, which the test runs by hand with the captured intent. The end is read from the
 * notification keyed by the URL's hash code: on success it offers the installer, which opens an
 * apk view intent on a non-empty file. The second test points the catalogue entry at a file the
 * server lacks, sees the failure, adds the file and taps again to see a success. It restores the
 * catalogue URL in a finally block.
 */
package callara.client.android.petstar.ui.find.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import callara.client.android.library.bean.AppBean;
import callara.client.android.petstar.DLService;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.find.FindStage;
import callara.client.android.standin.State;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /** Taps the recommended app and runs the download service the tap starts. */
    private static void download(ListView list) {
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the main screen's message service
        // Taps the row whose item is an AppBean, skipping the list's footer.
        Stage.tapRow(list, row -> row instanceof AppBean);
        assertEquals("加入下载队列,马上开始下载", ShadowToast.getTextOfLatestToast());
        // Robolectric records started services without running them, so the intent is taken and
        // DLService is built and started with it by hand, with flags 0 and start id 1.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DLService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(DLService.class, start).create().startCommand(0, 1);
    }

    /** The text of the download's notification, once it is done. */
    private static String finished(String url) throws Exception {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Stage.until(() -> {
            // Download notifications use the URL's hash code as their id; the download has ended,
            // failed or done, once the notification exists and is no longer ongoing.
            Notification done = shadowOf(notifications).getNotification(url.hashCode());
            return done != null && !shadowOf(done).isOngoing();
        });
        return shadowOf(shadowOf(notifications).getNotification(url.hashCode())).getContentText().toString();
    }

    private static ListView apps(String mobile) throws Exception {
        AppActivity apps = FindStage.open(mobile, R.id.app_layout, AppActivity.class);
        ListView list = (ListView) apps.findViewById(R.id.recycler_view);
        Stage.until(() -> list.getAdapter().getCount() == 2); // the app and the footer
        return list;
    }

    @Test
    public void downloadsARecommendedAppAndOpensTheInstaller() throws Exception {
        ListView list = apps("13800080071");
        // Item 0 is the app row; its URL is the key of the notification that finished() waits for.
        String url = ((AppBean) list.getAdapter().getItem(0)).url;
        download(list);
        assertEquals("下载完成,点击安装", finished(url));
        // A finished download starts the installer: a view intent with the apk MIME type on the
        // downloaded file, which must not be empty.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() > 0);
    }

    @Test
    public void aFailedDownloadIsTriedAgainOnTheNextTap() throws Exception {
        State state = Stage.servers().state;
        AppBean app = state.catalogue.apps.get(0);
        String catalogueUrl = app.url;
        // Points the app at a file the server does not hold yet, so the first download fails; the
        // catalogue URL is put back in the finally block.
        app.url = state.base + "/files/later.apk";
        try {
            ListView list = apps("13800080072");
            download(list);
            assertEquals("下载失败", finished(app.url));
            // The file is added under the state's lock, like other writes to the server state.
            synchronized (state) {
                state.files.put("later.apk", new byte[] {0x50, 0x4B, 0x05, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            }
            // A second tap on the same app must download again and not keep the earlier failure.
            download(list);
            assertEquals("下载完成,点击安装", finished(app.url));
        } finally {
            app.url = catalogueUrl;
        }
    }
}
