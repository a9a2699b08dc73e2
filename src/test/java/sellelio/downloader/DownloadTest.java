/*
 * Runs downloads end to end. It opens a details screen through the quick search, taps a quality's
 * download button and answers the document picker with a content URI whose output stream the test
 * registers. It then runs DownloadService on the intent that the tap started and checks the bytes
 * written and the notification titles. Aborts are sent through DownloadBroadcastReceiver from
 * inside the registered stream's write, so they arrive while the copy is running on the same
 * thread.
 */
package sellelio.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import mediathek.MediathekServer;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Both fields are set anew before each test, right after the server starts.
     */
    Context context;
    NotificationManager notifications;

    @Before
    public void startServer() throws Exception {
        MediathekServer.start();
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The details screen of the first quick search result, once its download buttons show. */
    static Activity details(String query, int mediathek) {
        // Waits until the rows show "Download", that is until the stream URLs have loaded and
        // their buttons exist.
        Activity details = ListAndDetailsTest.details(query, mediathek);
        Ui.await(() -> ListAndDetailsTest.downloadRows(details).contains("Download"));
        return details;
    }

    /** Taps the download button of the given row and answers the document picker with fileUri. */
    static Intent download(Activity details, int row, Uri fileUri) {
        LinearLayout rows = details.findViewById(R.id.videodetails_container_downloads);
        // Row indexes follow the quality order of the download rows, Low first.
        rows.getChildAt(row).findViewById(R.id.videodetails_button_download).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(details).getNextStartedActivityForResult();
        // RESULT_OK with the file URI as data is what makes the details screen start the service;
        // a cancel starts nothing (see downloadButtonToFinishedFile).
        shadowOf(details).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(fileUri));
        // Lets the main looper handle the picker result before the started service is read.
        Ui.idle();
        // Returns null when no service was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static void runService(Intent intent) {
        // handleIntent runs the service's work on the test thread, so the download has finished,
        // failed or been aborted when this returns.
        Robolectric.buildIntentService(DownloadService.class, intent).handleIntent();
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications())
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        return titles;
    }

    /**
     * Reads the file straight from the server, to compare with what the service wrote or to show
     * that a copy stopped early.
     */
    static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    @Test
    public void downloadButtonToFinishedFile() throws Exception {
        Activity details = details("Tatort Nacht", 0);
        LinearLayout rows = details.findViewById(R.id.videodetails_container_downloads);
        rows.getChildAt(0).findViewById(R.id.videodetails_button_download).performClick();
        // Peeked so the picker intent can be checked, then taken with getNext below so the later
        // download() call reads its own picker request.
        Intent picker = shadowOf(details).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        assertEquals("Tatort: Die Berliner Nacht (Low).mp4", picker.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(details).getNextStartedActivityForResult();
        shadowOf(details).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // A canceled picker must start no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        Uri file = Uri.parse("content://documents/tatort.mp4");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(file, written);
        Intent service = download(details, 0, file);
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        assertEquals("Tatort: Die Berliner Nacht (Low)", service.getStringExtra("title"));
        assertEquals(file.toString(), service.getStringExtra("fileUri"));
        // Counts started downloads in the default preferences; after this single start it is 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("download_counter", 0));

        runService(service);
        // Byte-for-byte equal to the served file, so the copy is complete.
        assertArrayEquals(served(service.getStringExtra("url")), written.toByteArray());
        assertEquals(List.of("Download finished"), titles());
        // Tapping the finished notification must open the written file as video.
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(file, open.getData());
        assertEquals("video/*", open.getType());
        assertFalse(DownloadService.isDownloading());
    }

    @Test
    public void forbiddenMissingAndUnwritableFilesFail() {
        Activity details = details("Krieger", 1);
        Uri file = Uri.parse("content://documents/krieger.mp4");
        shadowOf(context.getContentResolver()).registerOutputStream(file, new ByteArrayOutputStream());
        // Each case uses Ui.idle before the next, so the previous result is handled before another
        // download starts.
        runService(download(details, 3, file));
        Ui.idle();
        runService(download(details(" Zeuge", 0), 2, file));
        Ui.idle();
        Uri readOnly = Uri.parse("content://documents/readonly.mp4");
        shadowOf(context.getContentResolver()).registerOutputStreamSupplier(readOnly, () -> {
            throw new SecurityException("read only");
        });
        runService(download(details, 0, readOnly));
        // Each failing case posts its own title. They are sorted before comparing, so the check
        // does not depend on the order in which they were posted.
        assertEquals(List.of("Download failed", "Download failed: access denied", "Download failed: the file may not be written"),
                titles().stream().sorted().collect(Collectors.toList()));
        assertFalse(DownloadService.isDownloading());
    }

    /** Taps the Abort action of the notification with that id; the tap arrives twice. */
    void abort(int notificationId) {
        Notification notification = shadowOf(notifications).getNotification(notificationId);
        assertEquals("Abort", notification.actions[0].title.toString());
        Intent tap = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // Two fresh receivers get the same intent; the expected titles show one "Download aborted"
        // per download, so the second delivery must change nothing.
        new DownloadBroadcastReceiver().onReceive(context, tap);
        new DownloadBroadcastReceiver().onReceive(context, tap);
    }

    @Test
    public void downloadWithoutALengthShowsItsAbortAction() throws Exception {
        // The server sends this video without a length; ids apart from the other tests' ids
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        Activity details = details("Schnee", 0);
        Uri file = Uri.parse("content://documents/schnee.mp4");
        // A one-element array, because the anonymous stream below must read the intent, which is
        // only known after download() returns.
        Intent[] service = new Intent[1];
        ByteArrayOutputStream written = new ByteArrayOutputStream() {
            @Override
            public synchronized void write(byte[] bytes, int offset, int length) {
                super.write(bytes, offset, length);
                // True only on the write that first takes the total past 4096 bytes. Example: 4000
                // bytes held, then a 200-byte write gives 4200 > 4096 and 4000 <= 4096, so it
                // aborts; later writes fail the second test.
                if (size() > 4096 && size() - length <= 4096)
                    abort(service[0].getIntExtra("notificationId", 0));
            }
        };
        shadowOf(context.getContentResolver()).registerOutputStream(file, written);
        service[0] = download(details, 0, file);
        runService(service[0]);
        // Fewer bytes than the server holds means the copy stopped after the abort.
        assertTrue(written.size() < served(service[0].getStringExtra("url")).length);
        assertEquals(List.of("Download aborted"), titles());
    }

    @Test
    public void abortStopsTheCopyAndADownloadDuringAnotherWaits() throws Exception {
        // This test's notification ids, taken from the clock, are apart from the other tests' ids
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        Activity details = details("Tatort Nacht", 0);
        Uri file = Uri.parse("content://documents/first.mp4"), second = Uri.parse("content://documents/second.mp4");
        ByteArrayOutputStream secondWritten = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(second, secondWritten);
        Intent[] services = new Intent[2];
        ByteArrayOutputStream written = new ByteArrayOutputStream() {
            @Override
            public synchronized void write(byte[] bytes, int offset, int length) {
                super.write(bytes, offset, length);
                // services[1] is null only until the first write past 4096 bytes, so the second
                // download and the abort happen once.
                if (services[1] == null && size() > 4096) {
                    // While the first download runs, the user starts a second one, then aborts the first
                    services[1] = download(details, 1, second);
                    abort(services[0].getIntExtra("notificationId", 0));
                }
            }
        };
        shadowOf(context.getContentResolver()).registerOutputStream(file, written);
        services[0] = download(details, 0, file);
        runService(services[0]);

        assertTrue(written.size() < served(services[0].getStringExtra("url")).length);
        // Starting a download while another runs shows this notice.
        assertEquals(details.getString(R.string.notice_active_download), Ui.awaitMessage());
        // The first copy ends as aborted; the second, still queued, shows as waiting.
        assertEquals(List.of("Download aborted", "Waiting to download"), titles().stream().sorted().collect(Collectors.toList()));

        // The waiting download is aborted before the service reaches it: it is skipped
        abort(services[1].getIntExtra("notificationId", 0));
        runService(services[1]);
        // Nothing is written for the skipped download, and its notification turns from waiting to
        // aborted.
        assertEquals(0, secondWritten.size());
        assertEquals(List.of("Download aborted", "Download aborted"), titles());
        assertFalse(DownloadService.isDownloading());
    }
}
